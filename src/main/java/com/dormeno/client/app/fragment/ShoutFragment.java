/*
 * Builds the screen where a user composes and submits a service request by picking a category, a
 * visit time and an address, and adding free text. onResume reads stored coordinates and looks up
 * a cached address under an MD5 key of "lat:lon". On a cache miss it starts a reverse geocode, and
 * onRegeocodeSearched caches and shows the result. Submitting validates the fields, then an
 * AsyncTask resolves the city id, posts the form and, on success, signals the parent MainFragment
 * and clears the time and text. latitude, longitude and addrKey are set in onResume and read later
 * by the geocode callback and the submit task.
 */
package com.dormeno.client.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.AddressModifyActivity;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.db.ShoutInfoDB;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.Category;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.utils.DialogUtils;
import com.dormeno.client.utils.MD5;
import com.dormeno.client.view.CustomToast;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShoutFragment extends Fragment implements GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener {
    private ScrollView mView;
    private TextView txServiceAddrChoice;
    TextView serviceTypeChoice;
    TextView doorTimeChoice;
    Button shoutBt;
    private EditText otherRequirementsEt;
    private ProgressDialog progressDialog;
    /**
     * Created in onActivityCreated, which the fragment lifecycle runs before onResume, so it
     * already exists when onResume calls getAddress.
     */
    private GeocodeSearch geocoderSearch;
    /**
     * Degrees taken from preferences in onResume; the submit task sends them multiplied by 10000
     * and truncated to int.
     */
    private double latitude;
    private double longitude;
    /**
     * Cache key for the address text; onRegeocodeSearched stores under whatever key is current
     * when the callback arrives.
     */
    private String addrKey; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = (ScrollView) inflater.inflate(R.layout.shout_flagment, container, false);
        initView();
        return mView;
    }
    
    private void initView() {
        serviceTypeChoice = (TextView) mView.findViewById(R.id.serviceTypeChoice);
        serviceTypeChoice.setOnClickListener(this);
        doorTimeChoice = (TextView) mView.findViewById(R.id.doorTimeChoice);
        doorTimeChoice.setOnClickListener(this);
        Button modifyAddrBt = (Button) mView.findViewById(R.id.modifyAddrBt);
        modifyAddrBt.setOnClickListener(this);
        shoutBt = (Button) mView.findViewById(R.id.shoutBt);
        shoutBt.setOnClickListener(this);
        txServiceAddrChoice = (TextView) mView.findViewById(R.id.txServiceAddrChoice);
        otherRequirementsEt = (EditText) mView.findViewById(R.id.otherRequirementsEt);
        otherRequirementsEt.setOnEditorActionListener(editorActionListener);
        // Resets the stored category index to 0 so it matches the first category shown as the
        // default below; showServiceTypeDialog later reads this index back.
        PersonalPreference.getInstance(getActivity()).setServiceType(0);
        List<Category> list = Gongli7Application.getInstance().getCategories();
        // With a null or empty list the field keeps no tag, and the submit task's
        // getTag().toString() then fails into the generic catch, which shows the system error
        // text.
        if(list != null && list.size() > 0) {
            Category defaultCategory = list.get(0);
            serviceTypeChoice.setText(defaultCategory.catName);
            serviceTypeChoice.setTag(defaultCategory.catId);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //服务地址转换
        Context mContext = getActivity();
        geocoderSearch = new GeocodeSearch(mContext);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        PersonalPreference prf = PersonalPreference.getInstance(getActivity());
        // The last manually edited address is tried first; the device location is only the
        // fallback.
        this.latitude = prf.getLastModifyAddrLatitude();
        this.longitude = prf.getLastModifyAddrLongitude();
        // For example, latitude 39.9 and longitude 116.4 give the string "39.9:116.4", whose hex
        // MD5 is the key.
        addrKey = MD5.hexdigest32(latitude + ":" + longitude);
        String locationAddr = prf.getLocationAddr(addrKey);
        if(locationAddr == null || locationAddr.equals("")) {
            this.latitude = prf.getLatitude();
            this.longitude = prf.getLongitude();
            // Both coordinates at exactly 0.0 are treated as no known location, and the address
            // text is left unchanged.
            if(latitude == 0.0 && longitude == 0.0) {
                return;
            } else {
                addrKey = MD5.hexdigest32(latitude + ":" + longitude);
                locationAddr = prf.getLocationAddr(addrKey);
                if(locationAddr == null || locationAddr.equals("")) {
                    // Asynchronous: the address text is filled in later by onRegeocodeSearched,
                    // not here.
                    getAddress(new LatLonPoint(latitude, longitude));
                }else {
                    txServiceAddrChoice.setText(locationAddr);
                }
            }
        }else {
            txServiceAddrChoice.setText(locationAddr);
        }
        
    }
    
    /**
     * Pressing Done in the requirements field goes through shoutBt.performClick, so it gets the
     * same validation as a tap; returning true consumes every editor action, including ones it
     * ignores.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    if(v.getId() == R.id.otherRequirementsEt) {
                        shoutBt.performClick();
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
        };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.serviceTypeChoice:
                showServiceTypeDialog();
                break;

            case R.id.doorTimeChoice:
                // The display text goes into the view and the machine value into its tag; the tag
                // is what the submit task sends as serviceDate.
                DateUtils.showDateTimePicker(getActivity(), new DateUtils.OnTimeDialogListener(){

                    @Override
                    public void onOk(String textTime, String timeValue) {
                        doorTimeChoice.setText(textTime);
                        doorTimeChoice.setTag(timeValue);
                    }},true);
                break;
                
            case R.id.modifyAddrBt:
                startAddressModifyActivity();
                break;
                
            case R.id.shoutBt:
                addShoutInfo();
                break;
        }
    }
    
    private void addShoutInfo() {
        // Only the visible time and address text are checked; the category is not validated here.
        if(doorTimeChoice.getText().toString().equals("") || txServiceAddrChoice.getText().toString().equals("")) {
            CustomToast.makeText(getActivity(), R.string.publishShoutInfoNoTimeOrAddressTip, Toast.LENGTH_LONG).show();
        }else {
            requestHttpAddRequest();
        }
    }
    
    private void requestHttpAddRequest() {
        
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                // Indeterminate and not cancelable, so the user cannot interact until
                // onPostExecute dismisses it.
                progressDialog = ProgressDialog.show(
                        getActivity(), 
                        getString(R.string.waitTitle), 
                        getString(R.string.waitMsgtip),
                        true, false);
            }
            
            @Override
            protected String doInBackground(String... params) {
                // An empty message means success to onPostExecute; a null server reply also leaves
                // it empty and is therefore treated as success.
                String message = "";
                try {
                    PersonalPreference pf = PersonalPreference.getInstance(getActivity());
                    String userMobile = pf.getUserMobile();
                    String city = pf.getUserCity();
                    // May make its own network call; this is acceptable only because it runs on
                    // the background thread.
                    String locationId = requestHttpLocationId(city);
                    Map<String, String> map = new HashMap<String, String>();
                    //服务时间
                    map.put("serviceDate", doorTimeChoice.getTag().toString());
                    //服务地址
                    map.put("addressDetail", txServiceAddrChoice.getText().toString());
                    //服务类型id
                    map.put("catId", serviceTypeChoice.getTag().toString());
                    //纬度
                    map.put("lat", "" + new Double(latitude * 10000).intValue());
                    //经度
                    map.put("lon", "" + new Double(longitude * 10000).intValue());
                    //城市id
                    map.put("locationId", locationId);
                    //描述信息
                    map.put("description", otherRequirementsEt.getText().toString());
                    //用户id
                    map.put("userId", pf.getUserId());
                    map.put("mobile", userMobile);
                    String resultStr = WebUtil.getString(Constants.ADD_REQUEST_URL, map, getActivity());
                    if(resultStr != null) {
                        // The reply is expected as {"rs":{"ok":...,"msg":...}}; a missing key
                        // throws and lands in the generic catch.
                        JSONObject jsonResult = new JSONObject(resultStr).getJSONObject("rs");
                        int result = jsonResult.getInt("ok");
                        if(result == 1) {
                            // Flags application-wide state so that other screens reload their
                            // response data.
                            Gongli7Application.getInstance().setNeedLoadResponse(true);
                        }else {
                            message = CommUtil.trimNull(jsonResult.getString("msg"));
                        }
                    }
                } catch(GongliException e) {
                    // The message of a GongliException is shown to the user as it is; any other
                    // exception maps to the generic system error string.
                    message = e.getMessage();    
                } catch(Exception e) {
                    e.printStackTrace();
                    message = getActivity().getString(R.string.system_error);
                }
                return message;
            }
            
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                if(result != null && !result.equals("")) {
                    CustomToast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                }else {
                    //提交成功，返回首页，清空页面数据
                    CustomToast.makeText(getActivity(), R.string.publishShoutInfoSuccessDlgTip, Toast.LENGTH_LONG).show();
                    // Requires this fragment to be a child of MainFragment; after 2000 ms it sends
                    // message what=1 to that fragment's handler.
                    MainFragment f = (MainFragment)getParentFragment();
                    f.mHandler.sendEmptyMessageDelayed(1, 2000);
                    // Clearing the time means the next submit fails validation until a new time is
                    // picked; the address and category are kept.
                    doorTimeChoice.setText("");
                    doorTimeChoice.setTag(null);
                    otherRequirementsEt.setText("");
                }
            }
        
        }.execute();
    }

    /**
     * Resolves the city id from the per-city cache in preferences, otherwise from the server, and
     * otherwise from a fixed default. Exceptions are swallowed, so callers always receive a
     * non-empty id.
     */
    private String requestHttpLocationId(String city) {
        String locationId = "";
        PersonalPreference pf = PersonalPreference.getInstance(getActivity());
        Map<String, String> map = new HashMap<String, String>();
        try {
            if(city == null || city.equals("")) {
            }else {
                locationId = pf.getCityLocationId(city);
                if(locationId == null || locationId.equals("")) {
                    map.put("locationName", city);
                    String locationIdResult = WebUtil.getString(Constants.LOCATION_URL, map, getActivity());
                    if(locationIdResult != null) {
                        JSONObject jsonObject = new JSONObject(locationIdResult);
                        JSONObject jsonResult = jsonObject.getJSONObject("rs");
                        int result = jsonResult.getInt("ok");
                        if(result == 1) {
                            // The location object is read from the top level of the reply, beside
                            // "rs" rather than inside it.
                            JSONObject jsonLocation = jsonObject.getJSONObject("location");
                            if(jsonLocation != null) {
                                locationId = jsonLocation.getString("locationId");
                                if(locationId != null && !locationId.equals("")) {
                                    // Caching the id per city lets later submits skip the network
                                    // lookup.
                                    pf.setCityLocationId(city, locationId);
                                }
                            }
                        }
                    }
                }
                
            }
        }catch (Exception e) {
        }
        // fall back to the default city id
        if(locationId == null || locationId.equals("")) {
            // An empty city, a failed lookup or an empty id from the server all end up here.
            locationId = "110100";
        }
        return locationId;
    }

    /**
     * Builds a local ShoutInfo from the current field values and returns whatever insertShoutInfo
     * reports; both response counts start at zero.
     */
    private boolean addShoutInfoDb(String requestId, String userMobile) {
        ShoutInfoDB db = new ShoutInfoDB(getActivity());
        ShoutInfo obj = new ShoutInfo();
        obj.requestId = requestId;
        obj.serviceType = PersonalPreference.getInstance(getActivity()).getServiceType();
        obj.serviceAddr = txServiceAddrChoice.getText().toString();
        try {
            // Parses the visible time text, not the tag; on a ParseException serviceTime stays at
            // its default and the insert still proceeds.
            obj.serviceTime = DateUtils.parse(doorTimeChoice.getText().toString()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        obj.otherRequired = otherRequirementsEt.getText().toString();
        obj.logdate = new Date();
        obj.newResponseCount = 0;
        obj.responseCount = 0;
        return db.insertShoutInfo(obj);
    }

    /**
     * Builds parallel name and id arrays from the cached categories. On dismiss it reads the index
     * stored in preferences and shows that entry, so closing without a new choice reapplies the
     * previous index.
     */
    private void showServiceTypeDialog() {
        List<Category> list = Gongli7Application.getInstance().getCategories();
        if(list == null || list.size() == 0) {
            return;
        }
        int size = list.size();
        final String items[] = new String[size];
        final int itemValues[] = new int[size];
        for(int i=0; i<size; i++) {
            items[i] = list.get(i).catName;
            itemValues[i] = list.get(i).catId;
        }
        DialogUtils.showServiceTypeDialog(getActivity(), items, itemValues).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int position = PersonalPreference.getInstance(getActivity()).getServiceType();
                serviceTypeChoice.setText(items[position]);
                serviceTypeChoice.setTag(itemValues[position]);
            }
        });
    }
    
    /**
     * The address is edited in another activity; returning here runs onResume, which reloads the
     * coordinates and the address.
     */
    private void startAddressModifyActivity() {
        Intent intent = new Intent(getActivity(), AddressModifyActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        String addressName = "";
        // A result code of 0 counts as success; any other code or an empty result sets the text to
        // "", which then blocks submission in addShoutInfo.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                addressName = result.getRegeocodeAddress().getFormatAddress();
                // Caching under addrKey lets the next onResume show the address without geocoding
                // again.
                PersonalPreference.getInstance(getActivity()).setLocationAddr(addrKey, addressName);
            }
        } 
        txServiceAddrChoice.setText(addressName);
    }
    
    public void getAddress(final LatLonPoint latLonPoint) {
        // Uses a 100 radius and the AMAP coordinate type; the result arrives asynchronously in
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100F,
                GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }
}
