/*
 * Lets the user choose an address by panning an AMap map or by picking a saved entry, then stores
 * it. The map opens at the location held in PersonalPreference. Each finished camera move except
 * the first animation starts an asynchronous reverse geocode, and its result fills addressName and
 * the marker text. Saved addresses are loaded from CommonAddressDB on an AsyncTask, and the list
 * switches between single choice for picking and multiple choice for deleting. On submit, the
 * current coordinates and addressName, plus any typed detail, go to preferences and the database.
 */
package com.dormeno.client.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dormeno.client.R;
import com.dormeno.client.app.adapter.AddressAdapter;
import com.dormeno.client.db.CommonAddressDB;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.types.CommonAddress;
import com.dormeno.client.utils.MD5;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddressModifyActivity extends BaseActivity implements View.OnClickListener,
        AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, GeocodeSearch.OnGeocodeSearchListener {
    private EditText detailedAddressEdittext;
    private Button deleteAddrBt;
    private MapView mapView;
    private AMap aMap;

    /**
     * Set when onMapLoaded starts its camera animation, so the first onCameraChangeFinish, which
     * that animation causes, does not geocode again; it is cleared there.
     */
    private boolean isMapLoaded = false;
    private GeocodeSearch geocoderSearch;

    private String area = "";
    private CameraPosition myCameraPosition;

    //位置信息相关
    private double latitude;
    /**
     * These coordinates are updated from the preference, a list pick or a camera move, and
     * whichever came last is what submitAdd saves.
     */
    private double longitude;
    /**
     * Replaced by a reverse geocode, a list pick or the cached preference address, whichever
     * happens last.
     */
    private String addressName = "";//地址

    private TextView locationMarkerAddr;
    private CommonAddressDB db;
    private ListView addressList;
    /**
     * false means the list is in single-choice pick mode; true means it is in multiple-choice
     * delete mode.
     */
    private boolean isDeleteState = false;
    private AddressAdapter addressAdapter;
    private CommonAddress curAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_modify_layout);

        ImageView backView = (ImageView) findViewById(R.id.back_icon);
        backView.setOnClickListener(this);
        Button addressModifyBtn = (Button) this.findViewById(R.id.addressModify_btn);
        addressModifyBtn.setOnClickListener(this);
        //获得数据库连接
        db = new CommonAddressDB(this);
        deleteAddrBt = (Button) findViewById(R.id.deleteAddrBt);
        deleteAddrBt.setOnClickListener(this);
        locationMarkerAddr = (TextView) findViewById(R.id.locationmarkeraddr);
        detailedAddressEdittext = (EditText) findViewById(R.id.detailedAddress_edittext);
        addressList = (ListView) findViewById(R.id.addressList);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In delete mode a tap only toggles the row's check and leaves the chosen location
                // unchanged.
                if (!isDeleteState) {
                    curAddr = addressAdapter.getItem(position);
                    latitude = curAddr.latitude;
                    longitude = curAddr.longitude;
                    addressName = curAddr.address;
                }
            }
        });
        addressList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        addressAdapter = new AddressAdapter(this);
        addressList.setAdapter(addressAdapter);
        // The list fills asynchronously while the map is being set up.
        loadAllAddress();

        mapView = (MapView) findViewById(R.id.map);
        // The MapView gets onCreate with the saved state before getMap; the lifecycle methods
        // below forward each activity event to it.
        mapView.onCreate(savedInstanceState);
        //初始化地图控制器对象
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }

        // getAddress sends its queries through this object, and the results arrive in
        // onRegeocodeSearched.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);


    }

    private void loadAllAddress() {
        AsyncTask<String, Integer, List<CommonAddress>> task = new AsyncTask<String, Integer, List<CommonAddress>>() {

            @Override
            protected List<CommonAddress> doInBackground(String... params) {
                return db.getAllCommonAddress();
            }


            @Override
            protected void onPostExecute(List<CommonAddress> result) {
                // A null or empty result leaves the adapter untouched.
                if (result == null || result.size() == 0)
                    return;
                addressAdapter.setData(result);
                addressAdapter.notifyDataSetChanged();
            }
        };
        task.execute();

    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        //隐藏缩放按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(false);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnCameraChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Paired with MobclickAgent.onPause below to bound the analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.dormeno.client.R.id.back_icon:
                finish();
                break;
            case com.dormeno.client.R.id.addressModify_btn:
                submitAdd();
                break;
            case com.dormeno.client.R.id.deleteAddrBt:
                deleteAddr();
                break;
            default:
                break;
        }

    }

    /**
     * Works as a two-press toggle: the first press switches the list to multiple choice, and the
     * second deletes the checked rows and returns to single choice.
     */
    private void deleteAddr() {
        if (isDeleteState) {
            // Read here on the UI thread; the checked positions include rows scrolled off the screen.
            final List<CommonAddress> checked = new ArrayList<CommonAddress>();
            SparseBooleanArray positions = addressList.getCheckedItemPositions();
            // The array can hold false entries for rows checked and then unchecked, so only true
            // values are taken.
            for (int i = 0; i < positions.size(); i++) {
                if (positions.valueAt(i)) {
                    checked.add(addressAdapter.getItem(positions.keyAt(i)));
                }
            }
            AsyncTask<String, Integer, List<CommonAddress>> task = new AsyncTask<String, Integer, List<CommonAddress>>() {

                @Override
                protected List<CommonAddress> doInBackground(String... params) {
                    // Deletes by id on the background thread, then re-reads the table so the list
                    // shows what remains.
                    for (CommonAddress address : checked) {
                        db.deleteCommonAddress(address.id);
                    }
                    return db.getAllCommonAddress();
                }


                @Override
                protected void onPostExecute(List<CommonAddress> result) {
                    // An empty result still refreshes: the last address may just have been deleted.
                    if (result == null)
                        return;
                    deleteAddrBt.setText(R.string.deletebtText);
                    addressList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    addressList.clearChoices();
                    addressAdapter.setData(result);
                    addressAdapter.notifyDataSetChanged();
                }
            };
            task.execute();

        } else {
            // Clears any leftover pick so that no row starts checked in delete mode.
            addressList.clearChoices();
            deleteAddrBt.setText(R.string.deleteAddrOverStr);
            addressList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            addressAdapter.notifyDataSetChanged();
        }
        // Flipped at once, not when the background deletion completes.
        isDeleteState = !isDeleteState;
    }

    /**
     * 提交地址添加数据
     */
    private void submitAdd() {

        String temp = detailedAddressEdittext.getText().toString();
        if (temp != null && !temp.equals("")) {
            // The detail is appended with no separator, e.g. "A Road" plus "Room 5" gives "A
            // RoadRoom 5".
            addressName = addressName + temp;
        }

        PersonalPreference prf = PersonalPreference.getInstance(this);
        if (addressName != null && !addressName.trim().equals("")) {
            // The key is the MD5 of "latitude:longitude" in Java's double formatting, the same
            // form onMapLoaded uses, so the saved name is found again for identical coordinates.
            String addrKey = MD5.hexdigest32(latitude + ":" + longitude);
            prf.setLocationAddr(addrKey, addressName);
            prf.setLastModifyAddrLatitude(latitude);
            prf.setLastModifyAddrLongitude(longitude);
            CommonAddress address = new CommonAddress();
            address.address = addressName;
            address.latitude = latitude;
            address.longitude = longitude;
            address.logdate = new Date();
            db.insertCommonAddress(address);
        }

        // A blank addressName saves nothing, but the activity still closes.
        finish();
    }


    @Override
    public void onMapLoaded() {

        PersonalPreference prf = PersonalPreference.getInstance(this);
        latitude = prf.getLatitude();
        longitude = prf.getLongitude();

        // Coordinates 0,0 are taken to mean no saved location, so the map stays where it opened
        // and nothing is geocoded.
        if (latitude == 0 && longitude == 0) {

        } else {
            // Zoom 10, animated over 1000 ms; isMapLoaded is set first so the camera-finish
            // callback this animation causes is skipped.
            myCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 10);
            isMapLoaded = true;
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(myCameraPosition), 1000, null);

            String addrKey = MD5.hexdigest32(latitude + ":" + longitude);
            String locationAddr = prf.getLocationAddr(addrKey);

            // A cached name for these exact coordinates avoids a network reverse geocode.
            if (locationAddr == null || locationAddr.equals("")) {
                getAddress(new LatLonPoint(latitude, longitude));
            } else {
                locationMarkerAddr.setText(locationAddr);
                addressName = locationAddr;
            }
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The marker text hides while the camera moves and reappears in onCameraChangeFinish.
        locationMarkerAddr.setVisibility(View.GONE);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        locationMarkerAddr.setVisibility(View.VISIBLE);
        // Only moves after the first animation take the camera target as the new location.
        if (isMapLoaded) {
            isMapLoaded = false;
        } else {
            latitude = cameraPosition.target.latitude;
            longitude = cameraPosition.target.longitude;
            getAddress(new LatLonPoint(latitude, longitude));
        }

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only rCode 0 is accepted; on failure or an empty result, the marker shows the previous
        // addressName unchanged.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                addressName = result.getRegeocodeAddress().getFormatAddress();
                area = result.getRegeocodeAddress().getDistrict();
            }
        }
        locationMarkerAddr.setText(addressName);
    }

    public void getAddress(final LatLonPoint latLonPoint) {
        // 100 is the search radius and AMAP the coordinate system of the point; the answer comes
        // back through onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

}
