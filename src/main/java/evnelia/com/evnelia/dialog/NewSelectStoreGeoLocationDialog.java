/*
 * Shows the stores that serve a chosen point and lets the user change that point. The dialog
 * geocodes the point into a title, loads branches around it on a background task and splits them
 * into open and closed lists, each shown in its own RecyclerView. A popup offers three choices:
 * the device's GPS fix, the last searched point, or a new point picked on a map activity. Each
 * choice updates latitude and longitude and reloads through changeLocation. A name search and the
 * public updateBranches replace the shown lists without moving the point. Every lookup creates
 * mProgressBar, and its result handlers cancel it; a static list holds the created instances.
 */
package evnelia.com.evnelia.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.evnelia.util.Constants;
import com.google.android.gms.maps.model.LatLng;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.NewSelectStoreAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.object.GridSpacingItemDecoration;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Values given to the non-default constructors live only in fields, not in fragment arguments. A
 * copy that Android recreates through the empty constructor starts with latLng null, 0,0 as its
 * point and an empty city and area.
 */
@SuppressLint("ValidFragment")
public class NewSelectStoreGeoLocationDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Request code for the location permission asked before a new address is picked on the map.
     * onRequestPermissionsResult uses it to resume through getLocationNewAddress.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 4;
    /**
     * Request code for the location permission asked before switching to the device location. It
     * is resumed through getDeviceLocation.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Request code for the map picker. onActivityResult accepts a result only with this code.
     */
    public static final int PLACE_PICKER_CITYPOLEGON = 3;

    /**
     * Shared by every instance. onCreate adds each dialog, and onDetach and onDestroy remove it
     * again; a second remove of the same dialog does nothing.
     */
    private static List<NewSelectStoreGeoLocationDialog> instances = new ArrayList<NewSelectStoreGeoLocationDialog>();

    private ImageView imgBack;
    private TextView tvSearchAgain;
    private RecyclerView listView, listView2;
    private NewSelectStoreAdapter adapter;
    private NewSelectStoreAdapter adapter2;
    private LinearLayout lnNoStores, lnGeoLocation;
    private TextView tvNoStore;
    private LinearLayout lnBasket;
    private TextView tvAmountBasket;
    private TextView tvBasket;
    private ProgressDialog mProgressBar;
    /**
     * Gains every branch that getbranch receives and is never deduplicated. In this class only its
     * size is read, to tell whether anything has loaded yet.
     */
    private Collection<Branch> branchesAll = new LinkedList<Branch>();
    /**
     * The set handed to FiltersCuisinesDialog. Only location lookups rebuild it (getbranch with
     * saveAll true), so a name search or updateBranches leaves it holding the last location
     * result.
     */
    private Collection<Branch> branchesFilters = new LinkedList<Branch>();
    /**
     * Source collections for the two adapters. Branches are sorted into them by
     * Util.checkBranchOpen.
     */
    private Collection<Branch> branchesOpen = new LinkedList<Branch>();
    private Collection<Branch> branchesClosed = new LinkedList<Branch>();
    private TextView tvTitle;
    private NestedScrollView scrStore;
    private EditText edtSearch;
    private ImageView imgFilters, imgSearch;
    private String strCity = "";
    private String strArea = "";
    private ProgressBar proBar;
    private MainActivity activity;
    private FrameLayout frTitle;

    private ImageView imgCurrentLocCheck, imgLastSearchCheck;

    /**
     * Set to true wherever the permission turns out to be granted, and reset at the start of each
     * permission result.
     */
    private boolean mLocationPermissionGranted = false;
    /**
     * The "last searched" point: set by the LatLng constructor and replaced by each map pick. GPS
     * fixes write only latitude and longitude, so this stays available to go back to.
     */
    private LatLng latLng;
    /**
     * The point that getBranches(false) queries and the title describes. The constructors, the
     * popup rows, the map result and the GPS fix all write it.
     */
    private double latitude, longitude;
    /**
     * Passed unchanged, with strCity and strArea, into every NewSelectStoreAdapter the dialog
     * builds.
     */
    private String postCodeSearch;
    private TextView tvLastAddress, tvOpen, tvClose;
    private LinearLayout lnSearchBar, dimLayout;

    public NewSelectStoreGeoLocationDialog() {
    }

    /**
     * Keeps latLng as the "last searched" point, so the last-searched row of the location popup
     * can return to it after the user switches to the device location. A point picked on the map
     * replaces it.
     */
    public NewSelectStoreGeoLocationDialog(LatLng latLng) {
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    /**
     * This constructor leaves latLng null and latitude and longitude at 0.0, so the first lookup
     * queries the point 0,0 and "last searched" has no point to go back to.
     */
    public NewSelectStoreGeoLocationDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    /**
     * setStyle must run before the dialog window is created, which is why it sits in onCreate. The
     * instance is registered in the shared list at the same point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    /**
     * getDialog() returns null when the fragment is shown embedded rather than as a dialog, so the
     * fade animation is only set when a window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(
                    R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast fails. Its company and orderItems fields
        // are read throughout the class.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_new_select_store_geo_location, container, false);

        init(view);

        // Short delay before the first branch lookup
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Runs once the 300 ms countdown ends; the 1000 ms tick interval is longer than
                // the whole countdown, so onTick has no work to do. Passing false makes the lookup
                // show its own progress dialog.
                getBranches(false);
            }
        }.start();
        return view;
    }

    /**
     * Adds the branches to branchesAll and sorts each one into branchesOpen or branchesClosed by
     * Util.checkBranchOpen. The contains checks skip a branch that is already in the list, using
     * Branch.equals. With saveAll set, branchesFilters is rebuilt from the current open and closed
     * lists. An empty collection changes nothing.
     */
    private void getbranch(Collection<Branch> branches, boolean saveAll) {
        if (branches.size() > 0) {
            // Unlike the open and closed lists, branchesAll takes the batch without a contains
            // check.
            branchesAll.addAll(branches);
            for (Branch branch : branches) {
                if (Util.checkBranchOpen(branch)) {
                    if (!branchesOpen.contains(branch))
                        branchesOpen.add(branch);
                } else {
                    if (!branchesClosed.contains(branch))
                        branchesClosed.add(branch);
                }
            }
            if (saveAll) {
                branchesFilters.clear();
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        scrStore = (NestedScrollView) view.findViewById(R.id.scr_store);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvOpen = (TextView) view.findViewById(R.id.tv_open);
        tvClose = (TextView) view.findViewById(R.id.tv_close);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView2 = (RecyclerView) view.findViewById(R.id.list_view2);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);
        lnSearchBar = (LinearLayout) view.findViewById(R.id.search_bar);
        dimLayout = (LinearLayout) view.findViewById(R.id.bac_dim_layout);
        lnGeoLocation = (LinearLayout) view.findViewById(R.id.ln_geo_location);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);
        edtSearch = (EditText) view.findViewById(R.id.edt_search);
        imgFilters = (ImageView) view.findViewById(R.id.img_filters);
        imgSearch = (ImageView) view.findViewById(R.id.img_search);
        proBar = (ProgressBar) view.findViewById(R.id.pro_bar);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        // The lists sit inside scrStore, a NestedScrollView. Turning off their own nested
        // scrolling lets the outer view scroll both sections together.
        listView.setNestedScrollingEnabled(false);
        listView2.setNestedScrollingEnabled(false);


        if ("TENANT A".equals("TENANT B")) {
            Util.overrideFonts(activity, view);
        }
        if ("TENANT A".equals("TENANT C")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("TENANT A".equals("TENANT D")) {
            Util.overrideFontsBaskerville(activity, view);
        }
        if ("TENANT A".equals("TENANT E") || "TENANT A".equals("TENANT F") ||
                "TENANT A".equals("TENANT B")) {
            lnSearchBar.setVisibility(View.GONE);
        }

        // Grocery portal companies get no cuisine filter button.
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        if ("TENANT A".equals("TENANT G") ||
                "TENANT A".equals("TENANT E") ||
                "TENANT A".equals("TENANT H") ||
                "TENANT A".equals("TENANT I") ||
                "TENANT A".equals("TENANT J") ||
                "TENANT A".equals("TENANT K") ||
                "TENANT A".equals("TENANT L") ||
                "TENANT A".equals("TENANT M") ||
                "TENANT A".equals("TENANT N")) {
        } else {
            fab.setVisibility(View.GONE);
        }

        // Opens the Zopim chat screen from the floating button.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent navigation = new Intent(activity, ZopimChatActivity.class);
                startActivity(navigation);
            }
        });

        tvTitle.setText(getCompleteAddressString(latitude, longitude));

        // A single popup per view, shared by the row listeners below. The final false makes it
        // non-focusable.
        View popupView = getLayoutInflater().inflate(R.layout.popup_geolocation, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);

        tvLastAddress = (TextView) popupView.findViewById(R.id.tv_last_address);
        // At start the "last searched" row shows the same address as the title.
        tvLastAddress.setText(getCompleteAddressString(latitude, longitude));

        imgCurrentLocCheck = (ImageView) popupView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck = (ImageView) popupView.findViewById(R.id.img_last_search_check);

        LinearLayout lnCurrentLoc = (LinearLayout) popupView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched = (LinearLayout) popupView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress = (LinearLayout) popupView.findViewById(R.id.ln_new_address);

        lnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Only reacts when the device location is not already selected, so tapping the row
                // again does not query a second time.
                if (imgCurrentLocCheck.getVisibility() == View.GONE) {
                    getLocationPermission();
                }
            }
        });
        lnLastSearched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Goes back to the point given to the constructor or last picked on the map. latLng
                // is null when the dialog was built from a postcode, or through the empty
                // constructor, and nothing was picked: then there is none.
                if (latLng == null) {
                    return;
                }
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
                // The title is refreshed on every tap, but the marks are switched and branches
                // reloaded only when "last searched" was not already selected.
                if (imgLastSearchCheck.getVisibility() == View.GONE) {
                    imgCurrentLocCheck.setVisibility(View.GONE);
                    imgLastSearchCheck.setVisibility(View.VISIBLE);
                    changeLocation();
                }
            }
        });
        lnNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                getPermissionNewAddress();
            }
        });

        // Toggles the popup. dimLayout is shown with it and hidden on every path that dismisses
        // it, including the three row listeners.
        lnGeoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    dimLayout.setVisibility(View.GONE);
                } else {
                    popupWindow.showAsDropDown(v);
                    dimLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        // Consumes only the keyboard's search action. Any other action returns false and keeps its
        // default handling.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length() > 0)
                        getBranches(edtSearch.getText().toString());
                    else
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reverse-geocodes one point into a single-line address. The call to getFromLocation asks for
     * at most one match. Any exception, including get(0) on an empty result list, is caught and
     * yields an empty string.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex is inclusive, hence <=. It is -1 for an address with no
                // lines, so the loop adds nothing.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The lines are joined and then their newlines removed, so they run together with no
        // separator. For example, lines "1 High St" and "Leeds" become "1 High StLeeds".
        return strAdd.replace("\n","");
    }

    //Add new address

    private void getPermissionNewAddress() {
        // First step of the new-address flow. If permission is missing, the flow resumes under
        // request code 4 in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }

    /**
     * Picks the map's starting point: the GPS fix when one is available, otherwise the first
     * company branch, via findBranchesByCompanyId.
     */
    private void getLocationNewAddress() {

        GPSTracker gps = new GPSTracker(activity);

        // check GPS enabled
        if (!gps.canGetLocation()) {
            //could not get location
            findBranchesByCompanyId();
        } else {
            LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
            openMapPicker(latLng);
        }
    }

    /**
     * Fallback start point for the map picker when GPS gives no fix. It fetches all company
     * branches and opens the picker on the first one.
     */
    private void findBranchesByCompanyId() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<Branch>> findBranchesTask = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranchesByCompanyId(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> response) {
                if (response != null) {
                    if (response.size() > 0) {
                        mProgressBar.cancel();

                        // The first element in the response's iteration order is taken.
                        final Branch branch = ((Branch) response.toArray()[0]);
                        LatLng branchLatLng = null;
                        // Coordinates arrive as strings. Empty ones leave branchLatLng null, so
                        // the picker is opened with a null LATLNG extra; otherwise, for example,
                        // "53.8" parses to 53.8.
                        if (!branch.getLatitude().equals("") && !branch.getLongitude().equals("")) {
                            branchLatLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        }
                        openMapPicker(branchLatLng);
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        };
        findBranchesTask.execute();
    }

    /**
     * Launched from the fragment, so the result returns to this fragment's onActivityResult with
     * request code 3. TYPE carries the company type.
     */
    private void openMapPicker(LatLng latLng) {
        Intent placePicerActivity = new Intent(activity, SearchPlaceOnMapActivity.class);
        placePicerActivity.putExtra("LATLNG", latLng);
        placePicerActivity.putExtra("TYPE", activity.company.getCompanyType());

        startActivityForResult(placePicerActivity, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code changes nothing.
        if (requestCode == PLACE_PICKER_CITYPOLEGON && resultCode == Activity.RESULT_OK) {
            // The picked point arrives as the "DATA" parcelable and replaces latLng, the "last
            // searched" point.
            latLng = data.getParcelableExtra("DATA");
            latitude = latLng.latitude;
            longitude = latLng.longitude;
            tvTitle.setText(getCompleteAddressString(latitude, longitude));
            // The picked point becomes the new "last searched" entry in the popup, and the point
            // that its row returns to.
            tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
            imgCurrentLocCheck.setVisibility(View.GONE);
            imgLastSearchCheck.setVisibility(View.VISIBLE);
            changeLocation();
        }
    }

    /**
     * Clears the open, closed and all lists and both adapters, then loads branches again around
     * the current latitude and longitude. branchesFilters is rebuilt by getbranch from the new batch.
     */
    private void changeLocation() {
        branchesOpen = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        branchesAll = new LinkedList<Branch>();

        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        // Detaching the adapters empties both lists on screen while the new lookup runs.
        listView.setAdapter(null);
        listView2.setAdapter(null);

        getBranches(false);
    }

    /**
     * Entry point of the "current location" row. If permission is missing, the flow resumes under
     * request code 1.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The requests go through ActivityCompat with the host activity, so the result reaches that
     * activity first; this method runs when it is passed on to the fragment. Request code 1
     * continues to the device location and code 4 to the new-address flow. An empty grantResults,
     * from a cancelled request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                mLocationPermissionGranted = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            }

            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS: {
                mLocationPermissionGranted = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getLocationNewAddress();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Without a fix, only the GPS settings alert is shown and the point stays as it was. With a
     * fix, the title shows a fixed "current location" label instead of a geocoded address, the
     * marks switch, and the list reloads. latLng is left alone so "last searched" can return to
     * it.
     */
    private void getDeviceLocation() {

        GPSTracker gps = new GPSTracker(getActivity());

        // check GPS enabled
        if (!gps.canGetLocation()) {
            //could not get location
            gps.showSettingsAlert();
        } else {
            tvTitle.setText(getResources().getString(R.string.current_location));
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();
        }

    }

    /**
     * Adds up the price of each item times its quantity, plus, for each of its options, the option
     * price times the quantity. Both option branches add the same amount. An entry without an
     * option adds the product price again. Example: a product at 5.00, quantity 2, with one option
     * at 1.00 gives 10 + 2 = 12.
     */
    public void setBasket() {
        // An empty order hides the basket bar.
        if (activity.orderItems.size() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            double total = 0;
            for (int i = 0; i < activity.orderItems.size(); i++) {
                OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[i];
                total = total + (orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity());

                for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                    OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[j];

                    if (orderItemOption.getOption() != null) {
                        if (orderItemOption.getOption().getOptionGroups() != null &&
                                orderItemOption.getOption().getOptionGroups().size() > 0) {
                            total = total + (orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity());
                        } else {
                            total = total + (orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity());
                        }
                    } else {
                        total = total + (orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity());
                    }
                }
            }

            // The badge counts units, not lines. For example, items with quantities 2 and 3 show
            // 5.
            int totalQty = 0;
            for (OrderItem orderItem : activity.orderItems) {
                totalQty = totalQty + orderItem.getQuantity();
            }
            tvAmountBasket.setText(totalQty + "");
            // The total is formatted with the company's currency settings.
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, total));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }


    /**
     * Loads branches around latitude and longitude. When isLoad is true, no new progress dialog is
     * created, and on failure none is cancelled.
     */
    private void getBranches(final boolean isLoad) {

        if (!isLoad) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }


        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<Branch>> findBranchesTask = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // The server is queried with the company's delivery zone type, the point and
                    // the company id. Any exception becomes null, which the handler reports as
                    // "RESPONSE ERROR".
                    return branchService.getBranchesWithGeoLocation(activity.company.getDeliveryZoneType(), latitude, longitude, Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> response) {
                if (response != null) {
                    if (response.size() > 0) {
                        // saveAll true rebuilds branchesFilters from this batch before getStores
                        // draws the lists.
                        getbranch(response, true);
                        getStores(response, false);
                        proBar.setVisibility(View.GONE);
                    } else {
                        proBar.setVisibility(View.GONE);
                        // An empty reply shows the no-stores message only if nothing has loaded
                        // before. The text depends on the zone type; for example "RADIUS_MILES"
                        // shows no_restaurant_for_location, and an unlisted type falls back to
                        // no_restaurant_for_name.
                        if (branchesAll.size() == 0) {
                            lnNoStores.setVisibility(View.VISIBLE);
                            if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_zipcode));
                            } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_zipcode2));
                            } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_cityarea));
                            } else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON") || activity.company.getDeliveryZoneType().equals("POLYGON")
                                    || activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_location));
                            } else {
                                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_name));
                            }
                            mProgressBar.cancel();
                        } else {
                            mProgressBar.cancel();
                        }

                    }
                } else {
                    // On failure, the progress dialog is cancelled only when this call created it.
                    if (!isLoad) {
                        mProgressBar.cancel();
                    }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }
            }

        };
        findBranchesTask.execute();
    }

    /**
     * Draws the two sections from branchesOpen and branchesClosed, which getbranch must fill
     * first. The branches argument only decides between showing the lists and the empty-state
     * path. Both paths cancel mProgressBar, so a lookup must have created it earlier.
     */
    private void getStores(Collection<Branch> branches, boolean isLoad) {
        if (branches.size() > 0) {
            scrStore.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);

            if (branchesOpen.size() > 0) {
                tvOpen.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                tvOpen.setFocusable(true);
                tvOpen.setText(getResources().getString(R.string.store_restaurant_open));
                // A new adapter is built over branchesOpen on every call, so the list always shows
                // the latest sort.
                this.adapter = new NewSelectStoreAdapter(getActivity(), branchesOpen, activity.company, postCodeSearch, strCity, strArea, activity, false);

                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
                listView.setLayoutManager(mLayoutManager);
                // Old decorations are removed first. Otherwise each reload would stack another 5
                // dp spacing on the same list.
                while (listView.getItemDecorationCount() > 0)
                    listView.removeItemDecorationAt(0);
                listView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
                listView.setItemAnimator(new DefaultItemAnimator());

                listView.setAdapter(adapter);
                listView.setHasFixedSize(false);
            } else {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }


            // The closed section mirrors the open one, with its own adapter over branchesClosed.
            if (branchesClosed.size() > 0) {
                tvClose.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(getResources().getString(R.string.store_restaurant_closed));
                this.adapter2 = new NewSelectStoreAdapter(getActivity(), branchesClosed, activity.company, postCodeSearch, strCity, strArea, activity, false);

                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
                listView2.setLayoutManager(mLayoutManager);
                while (listView2.getItemDecorationCount() > 0)
                    listView2.removeItemDecorationAt(0);
                listView2.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
                listView2.setItemAnimator(new DefaultItemAnimator());

                listView2.setAdapter(adapter2);
                // listView2 is not focusable, unlike tvOpen above.
                listView2.setFocusable(false);
                listView2.setHasFixedSize(false);
            } else {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);
            }

            mProgressBar.cancel();
        } else {
            // This path is reached only with an empty collection, which only updateBranches can
            // pass here. The message is shown only when branchesAll is also empty; unlike the
            // lookup handler, it has no polygon or radius case.
            if (branchesAll.size() == 0) {
                scrStore.setVisibility(View.GONE);
                lnNoStores.setVisibility(View.VISIBLE);
                if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                    tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_zipcode));
                } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_zipcode2));
                } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                    tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_cityarea));
                } else {
                    tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_name));
                }
                mProgressBar.cancel();
            } else {
                mProgressBar.cancel();
            }
        }
    }

    /**
     * Searches branches by name. The caller ensures the name is not empty. An empty reply shows a
     * toast and leaves the current lists as they are.
     */
    private void getBranches(final String name) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<Branch>> findBranchesTask = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.getBranchesWithName(Constants.COMPANY_ID, name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> response) {
                if (response != null) {
                    if (response.size() > 0) {
                        updateBranchesSearch(response);
                        mProgressBar.cancel();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        };
        findBranchesTask.execute();
    }

    /**
     * Replaces the shown lists with the search result. branchesFilters and the point are left
     * alone, while getbranch still adds the result to branchesAll.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {
        branchesOpen = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        listView.setAdapter(null);
        listView2.setAdapter(null);

        getbranch(branches, false);
        getStores(branches, false);
    }

    @Override
    public void onClick(View v) {
        // Back and "search again" both close the dialog.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            // The basket and filter dialogs open as child fragments. The filter dialog gets
            // branchesFilters, the last location result.
            new BasketDialog(activity.orderItems).show(getChildFragmentManager(), "");
        } else if (v == imgFilters) {
            new FiltersCuisinesDialog(branchesFilters).show(getChildFragmentManager(), "");
        } else if (v == imgSearch) {
            if (edtSearch.getText().toString().length() > 0)
                getBranches(edtSearch.getText().toString());
            else
                Toast.makeText(activity, getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts dp to whole pixels with rounding. For example, 5 dp at density 1.5 gives 7.5, which
     * rounds to 8 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }


    /**
     * Returns the shared list itself, so callers see and change the live registration.
     */
    public static List<NewSelectStoreGeoLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Public entry to redraw the lists from a collection supplied from outside, such as a filtered
     * set. Both lists are made visible, and getStores hides a section that has no branches.
     * saveAll false keeps branchesFilters unchanged, and getStores cancels mProgressBar, so a
     * lookup must have run before.
     */
    public void updateBranches(Collection<Branch> resultAction) {
        branchesOpen = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView2.setAdapter(null);

        getbranch(resultAction, false);
        getStores(resultAction, true);
    }
}
