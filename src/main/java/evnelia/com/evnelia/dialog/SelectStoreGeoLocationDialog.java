/*
 * Shows the store branches around a chosen location as two lists, open and closed, inside a dialog
 * fragment. About 300 ms after the view is built, getBranches(false) sends the current coordinates
 * to BranchService on an AsyncTask. The result passes through getbranch, which sorts it into the
 * shared open, closed, all and filter collections, and then getStores, which binds the two
 * adapters and sizes the lists. A location popup offers the device location, the last searched
 * point, or a new point picked on a map, and every option ends in changeLocation, which clears the
 * state and fetches again. A name search replaces only the open and closed lists, and a static
 * instance list lets outside callers reach live dialogs to push updateBranches or setBasket.
 */
package evnelia.com.evnelia.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import evnelia.com.evnelia.adapter.SelectStoreAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

/**
 * The lint suppression allows the constructors that take arguments; state set through them lives
 * only in fields, so a fragment recreated by the system through the empty constructor starts with
 * zero coordinates and no search strings.
 */
@SuppressLint("ValidFragment")
public class SelectStoreGeoLocationDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Request code for the map picker started by openMapPicker; onActivityResult handles only this
     * code.
     */
    public static final int PLACE_PICKER_CITYPOLEGON = 3;
    /**
     * Permission request code that resumes the current-location flow (getDeviceLocation) in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Permission request code that resumes the new-address flow (getLocationNewAddress) in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 4;

    /**
     * Host activity, set by a cast in onCreateView, so hosting this dialog in any other activity
     * type throws there. Its company and orderItems fields are read throughout, which means every
     * helper here expects onCreateView to have run first.
     */
    private MainActivity activity;

    private ListView listView, listView2;
    private SelectStoreAdapter adapter, adapter2;

    private LinearLayout dimLayout;
    private ProgressDialog mProgressBar;
    /**
     * Every fetched branch is appended here without de-duplication. The "no stores" message
     * appears only when this collection is empty, and changeLocation resets it to a new list.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * One object for the fragment's whole life: getbranch clears and refills it in place, and it
     * is what the filters dialog receives.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    /**
     * Open and closed branches, kept free of repeats by contains checks in getbranch; getStores
     * builds the two list adapters from these fields.
     */
    private Collection<Branch> branchesOpen = new LinkedList<>();
    private Collection<Branch> branchesClosed = new LinkedList<>();

    private FrameLayout frTitle;
    private LinearLayout lnBasket, lnNoStores, lnSearchBar, lnGeoLocation;
    private ScrollView scrStore;
    private TextView tvBasket, tvAmountBasket, tvSearchAgain, tvNoStore, tvTitle;
    private TextView tvOpen, tvClose, tvLastAddress;
    private ImageView imgBack, imgLastSearchCheck, imgFilters, imgSearch, imgCurrentLocCheck;

    /**
     * Passed unchanged to both adapters together with postCodeSearch; they stay empty unless the
     * three-string constructor is used.
     */
    private String strCity = "", strArea = "";
    /**
     * Coordinates sent with the next geolocation fetch; they stay 0.0 unless the LatLng
     * constructor, the GPS or the map picker sets them.
     */
    private double latitude, longitude;
    private boolean mLocationPermissionGranted = false;
    private EditText edtSearch;
    private ProgressBar proBar;
    /**
     * The last searched point, restored by the "last searched" popup option; it is set only by the
     * LatLng constructor and by a picker result.
     */
    private LatLng latLng;
    /**
     * Static registry: onCreate adds the fragment, and onDetach and onDestroy remove it. A second
     * remove finds nothing and changes nothing.
     */
    private static List<SelectStoreGeoLocationDialog> instances = new ArrayList<>();
    private String postCodeSearch;

    public SelectStoreGeoLocationDialog() {
    }

    /**
     * Seeds both the last searched point and the coordinates used by the first fetch.
     */
    public SelectStoreGeoLocationDialog(LatLng latLng) {
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    /**
     * The coordinates stay 0.0 here, so the first geolocation fetch and the title lookup use
     * latitude 0 and longitude 0.
     */
    public SelectStoreGeoLocationDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than in onCreateView or onStart.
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

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // getDialog is null when the fragment is shown embedded rather than as a dialog, so
            // the animation is set only when a window exists.
            dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_select_store_geo_location, container, false);
        // init must run before the timer fires, because getBranches and its callbacks use the
        // views and the activity that init and this method set up.
        init(view);

        // A 300 ms countdown with a longer tick interval acts as a one-shot delay: onFinish starts
        // the first fetch on the main thread after the view has been returned.
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                getBranches(false);
            }
        }.start();

        return view;
    }

    /**
     * Sorts a fetched batch into the shared collections using Util.checkBranchOpen; an empty batch
     * changes nothing, not even the filter list. With isSetFilter false the filter list keeps its
     * earlier contents.
     */
    private void getbranch(Collection<Branch> branches, boolean isSetFilter) {
        if (branches.size() > 0) {
            // addAll runs before the loop, so a branch fetched twice appears twice in branchesAll,
            // while the open and closed lists keep one copy.
            branchesAll.addAll(branches);
            for (Branch branch : branches) {
                if (Util.checkBranchOpen(branch)) {
                    if (!branchesOpen.contains(branch)) {
                        branchesOpen.add(branch);
                    }
                } else {
                    if (!branchesClosed.contains(branch)) {
                        branchesClosed.add(branch);
                    }
                }
            }

            // Each call with true rebuilds the filter list from the current open and closed sets.
            if (isSetFilter) {
                branchesFilters.clear();
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    private void init(final View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        scrStore = (ScrollView) view.findViewById(R.id.scr_store);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvOpen = (TextView) view.findViewById(R.id.tv_open);
        tvClose = (TextView) view.findViewById(R.id.tv_close);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView2 = (ListView) view.findViewById(R.id.list_view2);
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


        if ("AURORA KITCHEN".equals("BLUE FERN BAKERY"))
            Util.overrideFonts(activity, view);
        if ("AURORA KITCHEN".equals("CEDAR GRILL"))
            Util.overrideFontsBodoni(activity, view);
        if ("AURORA KITCHEN".equals("DUNE BISTRO"))
            Util.overrideFontsBaskerville(activity, view);

        if ("AURORA KITCHEN".equals("EMBER HOUSE") || "AURORA KITCHEN".equals("FALCON DINER") || "AURORA KITCHEN".equals("BLUE FERN BAKERY"))
            lnSearchBar.setVisibility(View.GONE);

        // Grocery-portal companies get no cuisine filters button.
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Live chat button is only offered for selected brands
        if (!"AURORA KITCHEN".equals("GARNET CAFE") && !"AURORA KITCHEN".equals("EMBER HOUSE") &&
                !"AURORA KITCHEN".equals("HARBOR NOODLES") && !"AURORA KITCHEN".equals("IVY DELI") &&
                !"AURORA KITCHEN".equals("JUNIPER GRILL") && !"AURORA KITCHEN".equals("KESTREL FOODS") &&
                !"AURORA KITCHEN".equals("LANTERN BRUNCH") && !"AURORA KITCHEN".equals("MAPLE WOK") && !"AURORA KITCHEN".equals("NOVA TABLE")) {
            fab.setVisibility(View.GONE);
        }
        // Opens the live chat screen whenever the button is tapped while it is visible.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });

        // The first title comes from reverse-geocoding the constructor's coordinates; when
        // geocoding fails or finds nothing, the title is an empty string.
        tvTitle.setText(getCompleteAddressString(latitude, longitude));

        final View popUpView = getLayoutInflater().inflate(R.layout.popup_geolocation, null);
        // The popup fills the parent and is created non-focusable; dimLayout serves as its
        // backdrop, and each handler below hides the backdrop when it closes the popup.
        final PopupWindow popupWindow = new PopupWindow(popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);

        tvLastAddress = (TextView) popUpView.findViewById(R.id.tv_last_address);
        tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
        imgCurrentLocCheck = (ImageView) popUpView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck = (ImageView) popUpView.findViewById(R.id.img_last_search_check);
        LinearLayout lnCurrentLoc = (LinearLayout) popUpView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched = (LinearLayout) popUpView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress = (LinearLayout) popUpView.findViewById(R.id.ln_new_address);

        // Closes the popup, then asks for the device location only if "current location" is not
        // already the checked option, so a repeat tap triggers no refetch.
        lnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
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
                // Restores the last searched point: the one given to the constructor or last picked
                // on the map. It refetches only if the last-search option was not already the one
                // selected.
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));

                if (imgLastSearchCheck.getVisibility() == View.GONE) {
                    imgCurrentLocCheck.setVisibility(View.GONE);
                    imgLastSearchCheck.setVisibility(View.VISIBLE);
                    changeLocation();
                }
            }
        });
        // Always closes the popup and starts the permission check for picking a new point on the
        // map.
        lnNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                dimLayout.setVisibility(View.GONE);
                getPermissionNewAddress();
            }
        });
        // Toggles the popup below the tapped bar and shows or hides the dim backdrop with it.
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

        // Only the IME search action is consumed (returns true); any other editor action returns
        // false so the default handling still runs. Empty text shows a toast and sends no request.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length() > 0) {
                        getBranches(edtSearch.getText().toString());
                    } else {
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reverse-geocodes one point with the device locale and joins its address lines into one
     * string. Each line is followed by a newline, and every newline is stripped at the end, so
     * adjacent lines run together without a separator. An empty result list throws inside the try
     * at get(0), and any failure is caught, giving "".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  strAdd.replace("\n", "");
    }

    /**
     * If fine location is already granted, the new-address flow continues at once; otherwise the
     * request uses code 4, so the permission callback resumes the same flow.
     */
    private void getPermissionNewAddress() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }

    /**
     * These locals shadow the fields, so the search coordinates stay unchanged until the picker
     * returns a result. When the GPS cannot give a location, the map opens at the company's first
     * branch instead.
     */
    private void getLocationNewAddress() {
        double latitude = 0, longitude = 0;

        GPSTracker gpsTracker = new GPSTracker(activity);
        if (!gpsTracker.canGetLocation()) {
            findBranchesByCompanyId();
        } else {
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();

            LatLng latLng1 = new LatLng(latitude, longitude);

            openMapPicker(latLng1);
        }
    }

    /**
     * Fallback start point for the map picker: it fetches the company's branches and centres the
     * map on the first one.
     */
    private void findBranchesByCompanyId() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar .setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranchesByCompanyId(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> collection) {
                if (collection != null) {
                    if (collection.size() > 0) {
                        mProgressBar.cancel();
                        // Takes the first element in the collection's iteration order. If either
                        // coordinate string is empty, latLng1 stays null and the picker gets a
                        // null "LATLNG" extra.
                        Branch branch = (Branch) collection.toArray()[0];

                        LatLng latLng1 = null;
                        if (!branch.getLatitude().equals("") && !branch.getLongitude().equals("")) {
                            double lat1 = Double.valueOf(branch.getLatitude()).doubleValue();
                            double lng1 = Double.valueOf(branch.getLongitude()).doubleValue();
                            latLng1 = new LatLng(lat1, lng1);
                        }
                        openMapPicker(latLng1);
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * The picker is started from the fragment, so its result comes back to this fragment's
     * onActivityResult with PLACE_PICKER_CITYPOLEGON.
     */
    private void openMapPicker(LatLng latLng1) {
        Intent intent = new Intent(activity, SearchPlaceOnMapActivity.class);
        intent.putExtra("LATLNG", latLng1);
        intent.putExtra("TYPE", activity.company.getCompanyType());
        startActivityForResult(intent, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_CITYPOLEGON) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked point becomes the new last-searched point and the new fetch
                // coordinates. Both the title and the popup's last-address label are refreshed,
                // and the last-search option is marked as checked before the refetch.
                latLng = data.getParcelableExtra("DATA");
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
                tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
                imgCurrentLocCheck.setVisibility(View.GONE);
                imgLastSearchCheck.setVisibility(View.VISIBLE);
                changeLocation();
            }
        }
    }

    /**
     * Clears the open, closed and all-branch collections and the two lists before fetching for the
     * new coordinates. branchesFilters is rebuilt by getbranch from the new batch. The reset must
     * come first, because getbranch only adds to these collections.
     */
    private void changeLocation() {
        branchesOpen = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        branchesAll = new LinkedList<Branch>();
        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        listView.setAdapter(null);
        listView2.setAdapter(null);

        getBranches(false);
    }

    /**
     * Same pattern as getPermissionNewAddress, but it resumes with getDeviceLocation under request
     * code 1.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // The flag is reset on each callback and set again only when the first result is a
                // grant; an empty grantResults counts as denied.
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * When the GPS cannot give a location, only the settings alert is shown and the coordinates
     * and lists stay as they were. Otherwise the title shows the fixed "current location" string
     * rather than a geocoded address.
     */
    private void getDeviceLocation() {
        GPSTracker gpsTracker = new GPSTracker(getActivity());
        if (!gpsTracker.canGetLocation()) {
            gpsTracker.showSettingsAlert();
        } else {
            tvTitle.setText(activity.getResources().getString(R.string.current_location));

            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();

            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();
        }
    }

    /**
     * Shows the basket bar only when the host's order has items. The total adds product price ×
     * quantity for each item, plus, for each option entry, option price × quantity, or product
     * price × quantity again when the entry has no option. For example, a 5.00 product with
     * quantity 2 and one 1.00 option totals 10 + 2 = 12.
     */
    public void setBasket() {
        double total = 0;
        if (activity.orderItems.size() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            for (int i = 0; i < activity.orderItems.size(); i++) {
                // toArray is rebuilt on every pass, so each item costs a full copy of the order
                // collection; results are the same as iterating directly.
                OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[i];
                total += (orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity());
                for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                    OrderItemOption item = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[j];
                    if (item.getOption() != null) {
                        if (item.getOption().getOptionGroups() == null || item.getOption().getOptionGroups().size() <= 0) {
                            total += (item.getOption().getPrice().doubleValue() * orderItem.getQuantity());
                        } else {
                            total += (item.getOption().getPrice().doubleValue() * orderItem.getQuantity());
                        }
                    } else {
                        total += (orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity());
                    }
                }
            }

            // The badge counts units, not lines: quantities 2 and 3 show 5.
            int amount = 0;
            for (OrderItem item : activity.orderItems) {
                amount += item.getQuantity();
            }

            tvAmountBasket.setText("" + amount);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, total));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * isUpdate true skips creating and showing a new blocking progress dialog; every call in this
     * class passes false. The current field coordinates and the company's delivery-zone type are
     * read when the background task runs, not when it is queued.
     */
    private void getBranches(final boolean isUpdate) {
        if (!isUpdate) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar .setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    String type = activity.company.getDeliveryZoneType();

                    return branchService.getBranchesWithGeoLocation(type, latitude, longitude, Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> collection) {
                if (collection != null) {
                    if (collection.size() > 0) {
                        // A non-empty batch rebuilds the filter list and the two lists. getStores
                        // cancels the progress dialog on this path.
                        getbranch(collection, true);
                        getStores(collection, false);
                        proBar.setVisibility(View.GONE);
                    } else {
                        proBar.setVisibility(View.GONE);
                        // An empty batch shows the "no stores" message only if nothing was loaded
                        // before; after changeLocation branchesAll is empty, so a new location
                        // with no stores always reaches the message. The text depends on the zone
                        // type: the zipcode, second zipcode and city-area types have their own
                        // strings, the polygon and radius types share the location string, and any
                        // other type uses the name string.
                        if (branchesAll.size() == 0) {
                            lnNoStores.setVisibility(View.VISIBLE);

                            if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                            } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                            } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                            } else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON") || activity.company.getDeliveryZoneType().equals("POLYGON") ||
                                    activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_location));
                            } else {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                            }
                            mProgressBar.cancel();
                        } else {
                            mProgressBar.cancel();
                        }
                    }
                } else {
                    // A null result means the service call threw; the exception has been printed
                    // in the background and only a generic toast is shown here.
                    if (!isUpdate) { mProgressBar.cancel(); }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * branches decides only which path runs, empty or not; the lists themselves are built from the
     * branchesOpen and branchesClosed fields, which getbranch must have filled just before.
     */
    private void getStores(final Collection<Branch> branches, boolean isUpdate) {
        if (branches.size() > 0) {
            scrStore.setVisibility(View.VISIBLE);
            lnNoStores.setVisibility(View.GONE);

            // getActivity is non-null only while the fragment is attached; sizing is skipped
            // otherwise. This first call measures whatever adapter listView holds at that moment.
            if (getActivity() != null) {
                setListViewHeightBasedOnItems(listView);
            }

            if (branchesOpen.size() > 0) {
                tvOpen.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                // Each open or closed section shows its header and list only when that collection
                // is non-empty, so a batch made up entirely of closed branches hides the open
                // header and list.
                tvOpen.setFocusable(true);
                tvOpen.setText(activity.getResources().getString(R.string.store_restaurant_open));
                adapter = new SelectStoreAdapter(getActivity(), branchesOpen, activity.company, postCodeSearch, strCity, strArea, activity, listView, true);
                listView.setAdapter(adapter);
                if (getActivity() != null) {
                    setListViewHeightBasedOnItems(listView);
                }
            } else {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }

            if (branchesClosed.size() > 0) {
                tvClose.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(activity.getResources().getString(R.string.store_restaurant_closed));
                adapter2 = new SelectStoreAdapter(getActivity(), branchesClosed, activity.company, postCodeSearch, strCity, strArea, activity, listView2, true);
                listView2.setAdapter(adapter2);
                listView2.setFocusable(false);
                if (getActivity() != null) {
                    setListViewHeightBasedOnItems(listView2);
                }
            } else {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);
            }

            // Cancelling here closes the dialog opened by getBranches or the name search;
            // scrolling back to the top shows the open section first.
            mProgressBar.cancel();
            scrStore.smoothScrollTo(0, 0);
        } else {
            // Unlike getBranches, this message choice has no polygon or radius case, so those zone
            // types fall through to the name message.
            if (branchesAll.size() == 0) {
                scrStore.setVisibility(View.GONE);
                lnNoStores.setVisibility(View.VISIBLE);

                if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                } else {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                }
                mProgressBar.cancel();
            } else {
                mProgressBar.cancel();
            }
        }
    }

    /**
     * Name search for the company's branches. A non-empty result replaces the displayed lists; an
     * empty result only shows a toast and keeps the current lists.
     */
    private void getBranches(final String name) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar .setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.getBranchesWithName(Constants.COMPANY_ID, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> collection) {
                if (collection != null) {
                    if (collection.size() > 0) {
                        updateBranchesSearch(collection);
                        mProgressBar.cancel();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Resets only the open and closed lists and their adapters. branchesAll and branchesFilters
     * keep the location-based results, because getbranch is called with false.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setAdapter(null);
        listView2.setAdapter(null);

        getbranch(branches, false);
        getStores(branches, false);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            // The basket and filters dialogs are opened as children of this fragment, so they use
            // its child fragment manager.
            DialogFragment newFragment = new BasketDialog(activity.orderItems);
            newFragment.show(getChildFragmentManager(), "");
        } else if (v == imgFilters) {
            DialogFragment newFragment = new FiltersCuisinesDialog(branchesFilters);
            newFragment.show(getChildFragmentManager(), "");
        } else if (v == imgSearch) {
            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sizes a list to the full height of its content so it shows every row without scrolling
     * itself. Each row is built fresh with no recycled view, given wrap-content RelativeLayout
     * parameters, and measured at most the list's width with unbounded height. For example, 3 rows
     * of 100 px with a 2 px divider and 8 px top and bottom padding give 300 + 4 + 16 = 320. With
     * no rows, the divider term is negative: a 2 px divider and 16 px padding give 14.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    // getWidth returns 0 before the list has been laid out, and rows are then
                    // measured against zero width.
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                    int heightSpec = View.MeasureSpec.UNSPECIFIED;
                    item.measure(widthSpec, heightSpec);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;

            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Returns the live static list itself, so callers see fragments being added and removed.
     */
    public static List<SelectStoreGeoLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Same reset as updateBranchesSearch, but it first makes both lists visible; getStores then
     * hides any section whose collection ended up empty. The collections are replaced by new
     * objects, so adapters built earlier keep their old ones.
     */
    public void updateBranches(Collection<Branch> branches) {
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView2.setAdapter(null);

        getbranch(branches, false);
        getStores(branches, true);
    }
}
