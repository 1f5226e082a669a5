/*
 * Shows workers near the user's position either as a pull-to-refresh list or as markers on an AMap
 * map, and two buttons switch between the views. A network-only location fix, or a new category
 * from refreshCatagoryData, runs LoadDataTask for page 1; that task fills the adapter and redraws
 * the markers from it. Scrolling to the end of the list runs LoadMoreDataTask for later pages. A
 * camera move made by the user runs LoadCameraChangeDataTask, which only redraws markers. Each
 * request reads the latitude and longitude stored in PersonalPreference, and each marker's title
 * holds the worker id that links it to its WorkerInfo.
 */
package com.dormeno.client.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.app.MainActivity;
import com.dormeno.client.app.WorkerInfoActivity;
import com.dormeno.client.app.adapter.NearAdapter;
import com.dormeno.client.cache.ImageFetcher;
import com.dormeno.client.cache.ImageWorker;
import com.dormeno.client.cache.Utils;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.http.WebUtil;
import com.dormeno.client.types.AllWorkerInfo;
import com.dormeno.client.types.Category;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.Constants;
import com.dormeno.client.utils.DateUtils;
import com.dormeno.client.utils.ScalingUtilities;
import com.dormeno.client.view.CustomToast;
import com.dormeno.client.view.LineIconView;
import com.dormeno.client.view.pullrefresyview.LoadingLayout;
import com.dormeno.client.view.pullrefresyview.PullToRefreshBase;
import com.dormeno.client.view.pullrefresyview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own location source, location listener and map callback target, so setUpMap
 * only has to register this.
 */
public class NearFragment extends Fragment implements View.OnClickListener, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener,
        AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.InfoWindowAdapter {
    private PullToRefreshListView mPullRefreshListView = null;
    private ListView mList = null;
    private RelativeLayout mFooterLayout = null;
    private NearAdapter nearAdapter = null;
    /**
     * Number of the last page received; loadInitData sets it to 1 and LoadMoreDataTask raises it
     * after each page that arrives.
     */
    private int pageNo;
    /**
     * Once set, the scroll listener stops asking for more pages until loadInitData clears it
     * again.
     */
    private boolean isNoMoreData = false;
    /**
     * True until the first time a load-more answer shows the list is complete;
     * LoadMoreDataTask.onPostExecute shows how it works with isNoMoreData.
     */
    private boolean isFirstNoMoreData = true;
    /**
     * Keeps the scroll listener to one LoadMoreDataTask at a time; it is set in onPreExecute and
     * cleared in onPostExecute.
     */
    private boolean isLoadingNextPage = false;
    /**
     * False after code moves the camera, so onCameraChangeFinish skips one reload; true while
     * moves are taken as the user's.
     */
    private boolean manualMoveMap = false;
    /**
     * Whether the first location-driven load has run for the current view.
     */
    private boolean exeLoaded = false;
    /**
     * Whether the running LoadDataTask came from a pull-down. This swaps the full-screen progress
     * bar for the pull header and also blocks load-more.
     */
    private boolean isRefresh = false;
    private RelativeLayout mNearView;

    private AMap aMap;
    private MapView mapView;
    private ImageView mapLocationBt;
    private LocationManagerProxy mAMapLocationManager;
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Markers now on the map; clearMarker destroys every one of them before each redraw.
     */
    private List<Marker> listMarker;
    private CameraPosition myCameraPosition;
    private Category category;
    /**
     * WorkerInfo keyed by worker id, the same id each marker carries as its title. Workers that
     * share an id share one entry, the last one drawn.
     */
    private Map<String, WorkerInfo> listMarkerWorkerInfo;
    private Button btMap;
    private Button btList;
    private RelativeLayout mapLayout;
    /**
     * Placeholder bitmap handed to the image loader while an info window head shot loads.
     */
    protected Bitmap defaultBm = null;

    private RelativeLayout listviewLayout;
    private LoadDataTask loadDataTask;
    private LoadCameraChangeDataTask loadCameraDataTask;
    /**
     * Map centre from the last finished camera move; LoadCameraChangeDataTask queries around it.
     */
    private LatLng cameraTaget;

    private TextView tip;
    private TextView noNetTextView;
    private ProgressBar imageProgress;

    private BroadcastReceiver receiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of these broadcasts only triggers a re-check: hideNoNetTextView hides the label
        // when connected and never shows it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideNoNetTextView();
            }
        };
        getActivity().registerReceiver(receiver, intentFilter);

        // The first category from the application is the default. With none, every request falls
        // back to category id 1.
        List<Category> tmpCategory = Gongli7Application.getInstance().getCategories();
        if (tmpCategory != null && tmpCategory.size() > 0) {
            category = Gongli7Application.getInstance().getCategories().get(0);
        }
        pageNo = 1;
        listMarker = new ArrayList<Marker>();
        listMarkerWorkerInfo = new HashMap<String, WorkerInfo>();
        defaultBm = Utils.initDefaultBitmap(R.drawable.info_icon_default);
    }

    /**
     * Bound to the main looper because the background tasks post failures here and the toast has
     * to be made on the UI thread. Message 1000 carries the exception message as obj.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
            case 1000:
                // A request may fail after the fragment has left its activity.
                if (getActivity() != null) {
                    CustomToast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
                }
                break;
            }

        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mNearView = (RelativeLayout) inflater.inflate(R.layout.near_flagment, container, false);
        initView(savedInstanceState);
        return mNearView;
    }

    private void initView(Bundle savedInstanceState) {
        // Cleared so the first location fix after the view is created triggers a load, even if the
        // position equals the stored one.
        exeLoaded = false;
        noNetTextView = (TextView) mNearView.findViewById(R.id.noNetTextView);
        noNetTextView.setOnClickListener(this);
        imageProgress = (ProgressBar) mNearView.findViewById(R.id.image_progress_bar);
        btList = (Button) mNearView.findViewById(R.id.catagory_bt_left);
        btList.setOnClickListener(this);
        btMap = (Button) mNearView.findViewById(R.id.catagory_bt_right);
        btMap.setOnClickListener(this);
        btList.setBackgroundResource(R.drawable.catagory_bt_left_on);

        mapView = (MapView) mNearView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        // aMap stays in the field when the view is recreated, so setUpMap runs only for the first
        // view this fragment builds.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }

        mapLocationBt = (ImageView) mNearView.findViewById(R.id.map_location_bt);
        mapLocationBt.setOnClickListener(this);

        ImageView icon = (ImageView) mNearView.findViewById(R.id.catagory_icon);
        icon.setOnClickListener(this);

        listviewLayout = (RelativeLayout) mNearView.findViewById(R.id.listviewLayout);
        mapLayout = (RelativeLayout) mNearView.findViewById(R.id.mapLayout);
        mPullRefreshListView = (PullToRefreshListView) mNearView.findViewById(R.id.near_pull_refresh_list);

        mList = mPullRefreshListView.getRefreshableView();
        mList.setCacheColorHint(Color.TRANSPARENT);
        mList.setScrollingCacheEnabled(false);
        mList.setDivider(getResources().getDrawable(R.drawable.transparentColor));
        mList.setDividerHeight(0);

        // The header shows the tip that LoadDataTask sets (category name and worker count). It
        // takes list position 0, which the click and scroll handlers offset by.
        TextView headerView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tip_layout, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        mList.addHeaderView(headerView);
        tip = (TextView) headerView.findViewById(R.id.tip);

        // A loading row that LoadMoreDataTask shows only while it fetches a page.
        mFooterLayout = (RelativeLayout) LayoutInflater.from(mNearView.getContext()).inflate(R.layout.pull_to_refresh_footer, null);
        mFooterLayout.setVisibility(View.GONE);
        mList.addFooterView(mFooterLayout);
        mList.setFooterDividersEnabled(true);

        nearAdapter = new NearAdapter(getActivity());
        mList.setAdapter(nearAdapter);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh() {
                // Stamps the pull header with the refresh time, then reloads page 1 in refresh
                // mode, which keeps the list on screen.
                LoadingLayout header = mPullRefreshListView.getHeadLayout();
                header.setPullTimeLable(getActivity().getString(R.string.refreshUpdate) + DateUtils.dateFormat(new Date()));
                isFirstNoMoreData = true;
                isNoMoreData = false;
                loadInitData(true);
            }

            @Override
            public void onPullUpToRefresh() {

            }

        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header rows. With one header, position 1 is adapter item 0,
                // and a tap on the header gives -1 and is ignored.
                int headerViewCount = mList.getHeaderViewsCount();
                int newPosition = position - headerViewCount;
                if (newPosition >= 0) {
                    Intent intent = new Intent(getActivity(), WorkerInfoActivity.class);
                    intent.putExtra("worker", nearAdapter.getItem(newPosition));
                    intent.putExtra("from", 1);
                    getActivity().startActivity(intent);
                }
            }
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load-more fires on a scroll state change when the footer is the last visible
                // row. With 20 items, one header and one footer, the footer sits at 21 = 20 - 1 +
                // 1 + 1. It is skipped during a pull refresh, while a page is loading, or after
                // the end was reached.
                int position = mList.getLastVisiblePosition();
                if (nearAdapter != null && !isRefresh && !isNoMoreData && !isLoadingNextPage && position == nearAdapter.getCount() - 1 + mList.getHeaderViewsCount() + mList.getFooterViewsCount()) {

                    PersonalPreference prf = PersonalPreference.getInstance(getActivity());
                    double latitude = prf.getLatitude();
                    double longitude = prf.getLongitude();
                    // Paging reads the stored position, not the map camera, so extra pages match
                    // the list's page 1.
                    int catId = 1;
                    if (category != null) {
                        catId = category.catId;
                    }
                    new LoadMoreDataTask().execute(new String[] { latitude + "", longitude + "", catId + "" });
                }

                // Image loading pauses during a fling and resumes on any other scroll state.
                if (scrollState == SCROLL_STATE_FLING) {
                    ImageFetcher.getInstance().setPauseWork(true);
                } else {
                    ImageFetcher.getInstance().setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Hidden until the first LoadDataTask finishes and shows it.
        mPullRefreshListView.setVisibility(View.INVISIBLE);

        if (!WebUtil.isConnected()) {
            noNetTextView.setVisibility(View.VISIBLE);
        }

    }

    private void hideNoNetTextView() {
        // The label is only hidden here; initView is the one place that shows it.
        if (WebUtil.isConnected()) {
            if (noNetTextView.getVisibility() == View.VISIBLE) {
                noNetTextView.setVisibility(View.GONE);
            }
        }
    }

    // 设置一些amap的属性
    private void setUpMap() {
        // The accuracy circle and its outline are transparent, so only the location icon shows.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeWidth(5f);

        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationRotateAngle(180);
        // With this fragment as the location source, the map calls activate to start updates once
        // the location layer is enabled below.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnCameraChangeListener(this);
    }

    private void addMarkersToMap(List<WorkerInfo> list) {
        // Replaces every marker, so the map never mixes markers from two result sets.
        clearMarker();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            drawMarkers(list.get(i));
        }
    }

    public void clearMarker() {
        int size = listMarker.size();
        for (int i = 0; i < size; i++) {
            listMarker.get(i).destroy();
        }
        listMarker.clear();
        listMarkerWorkerInfo.clear();
    }

    public void drawMarkers(WorkerInfo worker) {
        // A worker at latitude 0 is taken as having no position and gets no marker, so there can
        // be fewer markers than list items.
        if (worker.lat != 0) {
            LatLng latlng = new LatLng(worker.lat, worker.lon);
            // The title holds the worker id rather than display text; getInfoContents builds the
            // visible window from that id.
            Marker marker = aMap.addMarker(new MarkerOptions().position(latlng).title(worker.workerId).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_worker))
                    .perspective(true).draggable(true));
            listMarker.add(marker);
            listMarkerWorkerInfo.put(worker.workerId, worker);
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();
        // The MapView follows the fragment only through these forwarded lifecycle calls.
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

    }

    /**
     * 方法必须重写
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field is nulled after unregistering so the receiver is unregistered only once.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.noNetTextView:
            WebUtil.openWirelessSettings(getActivity());
            break;
        case R.id.catagory_icon:
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                MainActivity ma = (MainActivity) getActivity();
                ma.toggle();
            }
            break;

        // Left button: the list view. Returning to it re-checks the network label, because
        // broadcasts only hide it.
        case R.id.catagory_bt_left:
            btList.setBackgroundResource(R.drawable.catagory_bt_left_on);
            btMap.setBackgroundResource(R.drawable.catagory_bt_right);

            listviewLayout.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.GONE);
            hideNoNetTextView();
            break;
        // Right button: the map view. The list layout is hidden, but its data and any running
        // tasks stay as they are.
        case R.id.catagory_bt_right:
            btList.setBackgroundResource(R.drawable.catagory_bt_left);
            btMap.setBackgroundResource(R.drawable.catagory_bt_right_on);
            mapLayout.setVisibility(View.VISIBLE);
            listviewLayout.setVisibility(View.GONE);
            break;
        case R.id.map_location_bt:
            // myCameraPosition stays null until onMapLoaded or a location fix sets it; before then
            // the button does nothing. The move back takes 1000 ms.
            if (myCameraPosition != null) {
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(myCameraPosition), 1000, null);
            }
            break;

        default:
            break;
        }
    }

    /**
     * The android.location callbacks are unused; updates arrive through the AMapLocation overload
     * below.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // After deactivate clears mListener, a late update is dropped here.
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);// 显示系统定位标志
            // 更换定位后，获取最近的工匠
            String city = aLocation.getDistrict();
            System.out.println(aLocation.getDistrict());
            PersonalPreference.getInstance(getActivity()).setUserCity(city);

            // The compared position is the map's location layer after the fix was passed to it,
            // not the raw fix.
            double latitude = aMap.getMyLocation().getLatitude();
            double latitudeRef = PersonalPreference.getInstance(getActivity()).getLatitude();
            double longitude = aMap.getMyLocation().getLongitude();
            double longitudeRef = PersonalPreference.getInstance(getActivity()).getLongitude();
            float bearing = aMap.getCameraPosition().bearing;
            aMap.setMyLocationRotateAngle(bearing);
            myCameraPosition = aMap.getCameraPosition();

            // Reloads on the first fix of this view or whenever the position differs from the
            // stored one, and stores the new position first so loadInitData sends it.
            if (!exeLoaded || latitude != latitudeRef || longitude != longitudeRef) {
                PersonalPreference.getInstance(getActivity()).setLatitude(latitude);
                PersonalPreference.getInstance(getActivity()).setLongitude(longitude);
                exeLoaded = true;
                loadInitData(false);
            }
            // Updates stop after one fix, so the list follows one position per activation rather
            // than tracking movement.
            deactivate();
        }
    }

    private void loadInitData(boolean isRefresh) {
        // A running page-1 load is cancelled so its onPostExecute cannot overwrite the newer
        // result.
        if (loadDataTask != null && loadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadDataTask.cancel(true);
        }
        this.isRefresh = isRefresh;
        // A new page 1 starts paging over, for a refresh as for a new category or position.
        pageNo = 1;
        isFirstNoMoreData = true;
        isNoMoreData = false;
        PersonalPreference prf = PersonalPreference.getInstance(getActivity());
        double latitude = prf.getLatitude();
        double longitude = prf.getLongitude();

        loadDataTask = new LoadDataTask();
        int catId = 1;
        if (category != null) {
            catId = category.catId;
        }
        // The page argument is always 1 here; later pages go through LoadMoreDataTask.
        loadDataTask.execute(new String[] { latitude + "", longitude + "", catId + "", "" + 1 });
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // One manager per activation: deactivate destroys it and nulls the field, so a later
        // activate builds a new one.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
            // 纯网络定位：间隔3000毫秒，距离10米
            mAMapLocationManager.setGpsEnable(false);
            try {
                // A failure here is only printed, which leaves the map without a fix and the list
                // not loaded by location.
                mAMapLocationManager.requestLocationUpdates("lbs", 3000, 10, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;

    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated for each info window and filled by render.
        View infoWindow = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
        render(marker, infoWindow);
        return infoWindow;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null leaves the window frame to the map, which then asks getInfoContents for
        // the contents.
        return null;
    }

    public void render(Marker marker, View convertView) {
        // The title is the worker id set in drawMarkers, which is the key into
        // listMarkerWorkerInfo.
        String workerId = marker.getTitle();
        final WorkerInfo hInfoObj = listMarkerWorkerInfo.get(workerId);
        ImageView infoIcon = ((ImageView) convertView.findViewById(R.id.custome_info_icon));
        LineIconView signIconView = (LineIconView) convertView.findViewById(R.id.custome_user_sign_list);
        TextView infoName = ((TextView) convertView.findViewById(R.id.custome_info_name));
        TextView infoAge = ((TextView) convertView.findViewById(R.id.custome_info_age));
        TextView infoSex = ((TextView) convertView.findViewById(R.id.custome_info_sex));
        ImageView infoIconRz = (ImageView) convertView.findViewById(R.id.custome_info_icon_rz);

        infoName.setText(hInfoObj.workerName);
        infoSex.setText(hInfoObj.sex);
        infoAge.setText(hInfoObj.age + "岁");

        // Certification icons show only when the worker has at least one. With certifications,
        // NearAdapter.getIconList also receives the badge view; otherwise the icon row and the
        // badge are both hidden.
        if (hInfoObj.workerCertifications != null && hInfoObj.workerCertifications.size() > 0) {
            signIconView.setVisibility(View.VISIBLE);
            signIconView.setListData(NearAdapter.getIconList(hInfoObj.workerCertifications, infoIconRz));
            signIconView.notifyDataSetChanged();
        } else {
            signIconView.setVisibility(View.INVISIBLE);
            infoIconRz.setVisibility(View.INVISIBLE);
        }

        // A head shot that is null, empty or the literal string "null" counts as missing, and the
        // default icon is set directly.
        if (hInfoObj.headshot != null && !hInfoObj.headshot.equals("") && !hInfoObj.headshot.equals("null")) {
            String headShotUrl = Constants.HEADSHOT_URL + hInfoObj.headshot;
            ImageFetcher.getInstance().loadImage(headShotUrl, infoIcon, new ImageWorker.SimpleProcessCallback() {

                @Override
                public Bitmap resizerBitmap(Bitmap bitmap) {
                    // The downloaded head shot is rounded with a radius of 90 before it is shown.
                    bitmap = ScalingUtilities.getRoundedCornerBitmap(bitmap, 90);
                    return bitmap;
                }
            }, defaultBm);
        } else {
            infoIcon.setImageResource(R.drawable.info_icon_default);
        }
    }

    @Override
    public void onMapLoaded() {
        PersonalPreference prf = PersonalPreference.getInstance(getActivity());
        double latitude = prf.getLatitude();
        double longitude = prf.getLongitude();
        // A stored position of exactly 0,0 counts as no position, and the camera stays where it
        // is.
        if (latitude != 0 || longitude != 0) {
            // Zoom 13 around the stored position; the marker button later returns to this same
            // camera position.
            myCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 13);
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(myCameraPosition), 1000, null);
            addMarkersToMap(nearAdapter.getData());
            // Cleared so the camera move this animation ends with does not start a camera reload.
            manualMoveMap = false;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String workerId = marker.getTitle();
        final WorkerInfo hInfoObj = listMarkerWorkerInfo.get(workerId);
        Intent intent = new Intent(getActivity(), WorkerInfoActivity.class);
        intent.putExtra("worker", hInfoObj);
        intent.putExtra("from", 1);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker handling. Clearing manualMoveMap makes
        // the next finished camera move skip its reload.
        manualMoveMap = false;
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Every finished move records the target, but only moves made while manualMoveMap is true
        // reload. A skipped move sets the flag, so exactly one move is ignored each time code
        // clears it.
        cameraTaget = cameraPosition.target;
        if (manualMoveMap) {
            loadCameraChangeData();
        } else {
            manualMoveMap = true;
        }
    }

    /**
     * Always asks for page 1 around the camera centre; the result replaces the markers but leaves
     * the list alone.
     */
    private void loadCameraChangeData() {
        // As with loadInitData, only the newest camera request reaches onPostExecute.
        if (loadCameraDataTask != null && loadCameraDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadCameraDataTask.cancel(true);
        }

        loadCameraDataTask = new LoadCameraChangeDataTask();
        int catId = 1;
        if (category != null) {
            catId = category.catId;
        }
        loadCameraDataTask.execute(new String[] { cameraTaget.latitude + "", cameraTaget.longitude + "", catId + "" });
    }

    /**
     * Fetches the page after pageNo and appends it to the list, with the footer row shown while it
     * runs.
     */
    private class LoadMoreDataTask extends AsyncTask<String, Integer, AllWorkerInfo> {

        @Override
        protected void onPreExecute() {
            mFooterLayout.setVisibility(View.VISIBLE);
            isLoadingNextPage = true;
            super.onPreExecute();
        }

        @Override
        protected AllWorkerInfo doInBackground(String... params) {
            if (params != null && params.length >= 3) {
                // Page 1 comes from loadInitData, which resets pageNo, so the first load-more
                // asks for page 2. pageNo counts a page only once it has come, so a page that
                // failed is asked for again.
                String latitude = params[0];
                String longitude = params[1];
                String catId = params[2];
                String pageNoStr = (pageNo + 1) + "";

                try {
                    AllWorkerInfo workerInfos = Gongli7HttpApiV1.getWorkerList(catId, latitude, longitude, pageNoStr, getActivity());
                    // Runs on the background thread, only after the request returned without an
                    // exception.
                    pageNo++;
                    return workerInfos;
                } catch (GongliException e) {
                    // Failures go to mHandler as a toast, and null is returned so onPostExecute
                    // adds nothing.
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1000;
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AllWorkerInfo allWorkerInfo) {
            mFooterLayout.setVisibility(View.GONE);
            if (allWorkerInfo != null) {
                // The end is handled in two stages. Say workerCount is 45 with pages of 20: page 3
                // brings 5 and the list reaches 45, so that page is still appended and
                // isFirstNoMoreData is cleared. The next scroll to the end fetches page 4; its
                // entries are not appended, isNoMoreData is set and the last-worker toast shows.
                if (isFirstNoMoreData) {
                    nearAdapter.getData().addAll(allWorkerInfo.workerInfos);
                    nearAdapter.notifyDataSetChanged();
                }
                // The list counts as complete when it holds at least the server's workerCount, or
                // when the page had fewer than 20 entries.
                if (nearAdapter.getData().size() >= allWorkerInfo.workerCount || allWorkerInfo.workerInfos.size() < 20) {
                    if (isFirstNoMoreData) {
                        isFirstNoMoreData = false;
                    } else {
                        isNoMoreData = true;
                        // The answer may come after the fragment has left its activity.
                        if (getActivity() != null) {
                            CustomToast.makeText(getActivity(), R.string.last_worker, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Also cleared after a failure, so the next scroll to the end tries the same page
            // again.
            isLoadingNextPage = false;
        }
    }

    /**
     * Loads workers around the camera centre for the map only; the list and paging state are
     * untouched.
     */
    private class LoadCameraChangeDataTask extends AsyncTask<String, Integer, List<WorkerInfo>> {

        @Override
        protected List<WorkerInfo> doInBackground(String... params) {
            if (params != null && params.length >= 3) {
                String latitude = params[0];
                String longitude = params[1];
                String catId = params[2];

                try {
                    AllWorkerInfo allWorkerInfo = Gongli7HttpApiV1.getWorkerList(catId, latitude, longitude, "1", getActivity());
                    if (allWorkerInfo != null) {
                        return allWorkerInfo.workerInfos;
                    }
                } catch (GongliException e) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1000;
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<WorkerInfo> result) {
            // A failed request returns null and keeps the current markers.
            if (result != null) {
                addMarkersToMap(result);
            }
        }
    }

    /**
     * Loads page 1 and replaces the list and the markers with it. The progress display depends on
     * isRefresh.
     */
    private class LoadDataTask extends AsyncTask<String, Integer, AllWorkerInfo> {

        @Override
        protected void onPreExecute() {
            // A first or category load hides the list behind the progress bar; a pull refresh
            // keeps the list and uses the pull header.
            if (!isRefresh) {
                imageProgress.setVisibility(View.VISIBLE);
                mPullRefreshListView.setVisibility(View.GONE);
            }
            super.onPreExecute();
        }

        @Override
        protected AllWorkerInfo doInBackground(String... params) {
            if (params != null && params.length >= 4) {
                String latitude = params[0];
                String longitude = params[1];
                String catId = params[2];
                // This local shadows the pageNo field, which this task never changes.
                String pageNo = params[3];

                try {
                    return Gongli7HttpApiV1.getWorkerList(catId, latitude, longitude, pageNo, getActivity());
                } catch (GongliException e) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1000;
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AllWorkerInfo allWorkerInfo) {
            if (!isRefresh) {
                imageProgress.setVisibility(View.GONE);
                mPullRefreshListView.setVisibility(View.VISIBLE);
            } else {
                if (mPullRefreshListView != null) {
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                }
                // Clearing isRefresh here lets load-more run again after a pull refresh.
                isRefresh = false;
            }

            if (allWorkerInfo != null) {
                // Replaces the adapter data instead of appending, since this is always page 1.
                nearAdapter.setData(allWorkerInfo.workerInfos);
                nearAdapter.notifyDataSetChanged();

                if (category != null && allWorkerInfo != null && getActivity() != null) {
                    // The tip is set only when a category is chosen and the fragment is still
                    // attached.
                    String strTip = String.format(getActivity().getString(R.string.nearTipFormat), category.catName, allWorkerInfo.workerCount);
                    tip.setText(strTip);
                }

                // The markers are redrawn from the adapter data, so the map matches the list's
                // first page.
                addMarkersToMap(nearAdapter.getData());
            }
        }
    }

    /**
     * Entry point for a category change: reloads page 1 with the full-screen progress bar, at the
     * stored position.
     */
    public void refreshCatagoryData(Category category) {
        this.category = category;
        loadInitData(false);
    }

}
