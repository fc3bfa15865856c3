/*
 * Runs the main screen of an ordering app. On create it checks connectivity and loads the company
 * record on an AsyncTask. setUI then shapes the screen by the company's delivery zone type
 * (postcode entry, city and area pickers, or a map location) and restores the saved login into the
 * navigation drawer. Button taps go through branch lookups on further AsyncTasks, whose
 * onPostExecute writes the shared branch field and opens a store or menu dialog. The public fields
 * and methods (basket, city, area, login, checkout) form a surface other classes can call, and
 * several of them are not called within this class. A background fetch of the Play Store page
 * compares version strings and may show a forced update dialog.
 */
package evnelia.com.evnelia.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompanyIntegration;
import com.selnenix.core.model.CompanyIntegrationParam;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.CompanyService;
import com.selnenix.core.service.PostCodeAnywhereService;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.evnelia.util.Constants;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.norlarex.R;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ChangePasswordDialog;
import evnelia.com.evnelia.dialog.CheckOutDialog;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.CreateAccountDialog;
import evnelia.com.evnelia.dialog.DeleteAccountDialog;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.MarketingPreferencesDialog;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreWithLocationDialog;
import evnelia.com.evnelia.dialog.OrderHistoryDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.SelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.dialog.UserInfoDialog;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Request code for the CALL_PHONE permission; onRequestPermissionsResult matches on it to
     * place the call once permission is granted.
     */
    public static final int REQUEST_CALL = 1;
    /**
     * Request code for the map picker opened from checkGpsEnable; onActivityResult turns its
     * result into an AddNewAddressDialog.
     */
    public final static int PLACE_PICKER_ADD_ADDRESS = 2;
    /**
     * Request code for the map picker opened from openMapPicker; onActivityResult turns its result
     * into a branch lookup or a store list. The four codes are distinct, so each result or
     * permission callback reaches exactly one branch.
     */
    public final static int PLACE_PICKER_CITYPOLEGON = 3;
    public final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;
    /**
     * Static registry of live MainActivity objects. onCreate adds this activity, and both
     * onDestroy and onDetachedFromWindow remove it. A second remove is harmless because
     * List.remove returns false when the element is absent. getInstances hands out this same list,
     * not a copy.
     */
    private static List<MainActivity> instances = new ArrayList<>();
    /**
     * Set by setUI from the network result, or restored from the saved bundle in onCreate. It is
     * null until the first load succeeds, and onClick treats null as a cue to retry that load.
     */
    public Company company;
    /**
     * The store currently chosen. It is overwritten by each branch lookup (getBranches,
     * getBranchesOrderNow, findBranchByID, findBranch) and read by checkout, contact support and
     * the call flow.
     */
    public Branch branch;
    /**
     * Branch stored with the logged-in customer. It is set in updateNavigationViewIsLogin and
     * persisted as JSON under "branchCustomer".
     */
    public Branch branchCustomer;
    public Customer customer;
    public City city;
    public Area area;
    /**
     * Last location returned by the map picker for the polygon and radius zone types.
     */
    public LatLng latLngPicker;
    /**
     * Text last read from edtPostCode when btnFind is pressed. It is passed to the store dialogs
     * and to getBranches and checkisFullPostCode, and it stays empty until then.
     */
    public String postCode = "";
    /**
     * The basket. addBasket merges into it in place, while updateBasket and clearAllBasket assign
     * a new LinkedList. Any reference taken earlier, such as the one handed to BasketDialog, keeps
     * pointing at the old collection.
     */
    public Collection<OrderItem> orderItems = new LinkedList<>();
    /**
     * Mirrors the drawer state. Only updateNavigationViewIsLogin and updateNavigationViewIsLogout
     * set it.
     */
    public boolean isLogin = false;
    /**
     * Copied from the company in setUI. The code recognises CITYAREA, the four map-based types
     * (CITYPOLYGON, POLYGON, RADIUS_KILOMETRES, RADIUS_MILES) and ZIPCODE, and any other value
     * gets the postcode screen.
     */
    public String deliveryZoneType = "";
    /**
     * Remembered-login values. They are read from default preferences in getSharedPreferences and
     * written back in onSaveInstanceState. resetSharedPreferences does not touch them, so they
     * survive a logout.
     */
    public boolean isRemember = false;
    public String userNameRemember = "";
    public String passwordRemember = "";
    public Collection<City> cities = new LinkedList<>();
    public Collection<Area> areas = new LinkedList<>();
    public Collection<Integer> listPosition = new LinkedList<>();
    public Collection<String> selectedCuisineNames = new LinkedList<>();
    public int menuId = -1;
    public int branchId = -1;
    /**
     * A locale in the form language_COUNTRY, matched case-insensitively against the company's
     * locales. When nothing is saved it is derived from the language string resource.
     */
    public String languageCountry = "";
    /**
     * 1-based index of languageCountry within company.getLanguageLocales(), left at 0 when no
     * locale matches. setCity and setArea read 2 and 3 as name2 and name3, and every other value
     * as name1.
     */
    public int intLanguage = 0;
    private String currentVersion;
    private String latestVersion;
    /**
     * Filled in getCurrentVersion before the version check starts.
     */
    private String urlOfAppFromPlayStore = "";
    private CheckConnectInternet checkConnectInternet;
    private ProgressDialog mProgressBar;
    private LinearLayout scrZipcode;
    private LinearLayout scrCityArea;
    private EditText edtPostCode;
    private Button btnFind;
    private Button btnShowRestaurants;
    private TextView tvEnterPostCode;
    private TextInputLayout tilPostCode;
    private MenuItem itemLogin;
    private MenuItem itemCreateAccount;
    private MenuItem itemLogout;
    private MenuItem itemUserInfo;
    private MenuItem itemUpdatePassword;
    private MenuItem itemHistoryOrder;
    private MenuItem itemOrder;
    private MenuItem itemChangeLanguage;
    private MenuItem itemBasket;
    private MenuItem itemLiveChat;
    private MenuItem itemDeliveryAddress;
    private MenuItem itemContactSupport;
    private MenuItem itemHelpSupport;
    private MenuItem itemPrivacyTerms;
    private MenuItem itemMarketingPreferences;
    private MenuItem itemDeleteAccount;
    private ImageView imgBottomBanner;
    private ImageView imgTopBanner;
    private TextView tvArea;
    private TextView tvCity;
    private TextView tvPriceBasket;
    private TextView tvAmountBasket;
    private TextView tvName;
    private TextView tvMail;
    private TextView tvChooseLocation;
    private View navHeaderView;
    private LinearLayout lnHeader;
    private LinearLayout lnTopBanner;
    private LinearLayout lnCity;
    private LinearLayout lnArea;
    private LinearLayout lnContainer;
    /**
     * When true, btnFind and btnShowRestaurants open the location-based store dialog instead of
     * validating a postcode. Only setUI sets it.
     */
    private boolean isEnableLocation = false;
    /**
     * When true, btnFind skips postcode validation, and btnShowRestaurants skips the city and area
     * checks.
     */
    private boolean isHidePostCode = false;
    /**
     * Set for the four map-based zone types. btnShowRestaurants then goes through location
     * permission and the map picker.
     */
    private boolean isCityPolygon = false;
    /**
     * The first company locale that differs from the current one. It is set while building the
     * drawer and applied when the nav_setting item is tapped.
     */
    private String languageCountrySetting = "";
    private MenuItem itemSetting;
    /**
     * Holds the most recent outcome of the fine-location permission check or request.
     */
    private boolean mLocationPermissionGranted = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.instances.remove(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.instances.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        String jsonBranch = gson.toJson(branchCustomer);
        editor.putString("customer", json);
        editor.putString("branchCustomer", jsonBranch);
        editor.putBoolean("isLogin", isLogin);
        editor.putBoolean("isRemember", isRemember);
        editor.putString("userNameRemember", userNameRemember);
        editor.putString("passwordRemember", passwordRemember);
        // commit writes synchronously, so the values are on disk before the activity can be killed
        // after saving state.
        editor.commit();
        // The dialogs that the system rebuilds with the activity read the company and the store
        // before they load again.
        outState.putString("company", gson.toJson(company));
        outState.putString("branch", gson.toJson(branch));
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances.add(this);
        // The restored company is only provisional, because checkInternet still fetches it again
        // and setUI overwrites it.
        if (savedInstanceState != null) {
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Initialises the Zopim chat SDK with the key from resources, before the chat activity can
        // be opened from the FAB or the drawer.
        ZopimChat.init(getString(R.string.zopim_key));

        // Starts Crashlytics through Fabric with debuggable off.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(false).build());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A null title leaves the toolbar free for the layout's own banner.
        getSupportActionBar().setTitle(null);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The chat button starts hidden. Its listener still opens ZopimChatActivity whenever the
        // button is shown.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ZopimChatActivity.class);
                startActivity(intent);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle wires the hamburger icon to the drawer. syncState draws the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        imgTopBanner = (ImageView) findViewById(R.id.img_top_banner);
        imgBottomBanner = (ImageView) findViewById(R.id.img_bottom_banner);
        lnContainer = (LinearLayout) findViewById(R.id.ln_container);
        lnTopBanner = (LinearLayout) findViewById(R.id.ln_top_banner);
        scrZipcode = (LinearLayout) findViewById(R.id.scr_zipcode);
        btnFind = (Button) findViewById(R.id.btn_find);
        tilPostCode = (TextInputLayout) findViewById(R.id.text_input_post_code);
        edtPostCode = (EditText) findViewById(R.id.edt_post_code);
        tvEnterPostCode = (TextView) findViewById(R.id.tv_enter_postcode);
        tvChooseLocation = (TextView) findViewById(R.id.tv_choose_location);
        btnFind.setOnClickListener(this);

        scrCityArea = (LinearLayout) findViewById(R.id.scr_city_area);
        lnCity = (LinearLayout) findViewById(R.id.ln_city);
        lnArea = (LinearLayout) findViewById(R.id.ln_area);
        tvCity = (TextView) findViewById(R.id.tv_city);
        tvArea = (TextView) findViewById(R.id.tv_area);

        // Each branding block below compares two string literals, so its outcome is fixed when the
        // class is compiled. A block runs only when one of its literals equals the build's brand
        // literal. Of the blocks in this method, none do, so the layout keeps its XML styling.
        if ("XIONGMAO".equals("FERAS SWEETS")) {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
            Util.overrideFonts(getApplicationContext(), root);
        }

        if ("XIONGMAO".equals("MERGELLINA")) {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
            Util.overrideFontsBodoni(getApplicationContext(), root);
        }

        if ("XIONGMAO".equals("MELANZANA")) {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
            Util.overrideFontsBaskerville(getApplicationContext(), root);
        }

        if ("XIONGMAO".equals("HIFOOD")) {
            imgTopBanner.setImageResource(R.drawable.img_top_banner2);
            toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary2));
            lnContainer.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            lnTopBanner.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary2));
            // A wrap-content height lets the top banner shrink to its image instead of taking a
            // weighted share.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lnTopBanner.setLayoutParams(param);
        }
        if ("XIONGMAO".equals("WINGBOX") || "XIONGMAO".equals("BASE PIZZA") || "XIONGMAO".equals("PALAZZO PIZZA") || "XIONGMAO".equals("PIZZA SPRINT") || "XIONGMAO".equals("ORIENT TAKEAWAY") || "XIONGMAO".equals("OMORE ROSTERS")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
            edtPostCode.setTextColor(getResources().getColor(R.color.black));
            tilPostCode.setBackground(getResources().getDrawable(R.drawable.border_box_white_translation));
            tvEnterPostCode.setGravity(Gravity.CENTER);
        }
        if ("XIONGMAO".equals("EMPIRE CHINESE")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
            edtPostCode.setTextColor(getResources().getColor(R.color.black));
            tilPostCode.setBackground(getResources().getDrawable(R.drawable.border_box_white_translation));
            tvEnterPostCode.setGravity(Gravity.CENTER);
            LinearLayout lnPostCode = (LinearLayout) findViewById(R.id.ln_postcode);
            lnPostCode.setBackground(getResources().getDrawable(R.drawable.border_empirechinese));
        }
        if ("XIONGMAO".equals("LAHORE KARAHI")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
            tvEnterPostCode.setGravity(Gravity.CENTER);
            LinearLayout ln = (LinearLayout) findViewById(R.id.ln_postcode);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin pulls the postcode box up over the banner's edge, and the
            // 100-pixel bottom margin keeps space below it.
            param.setMargins(10, -10, 10, 100);
            ln.setLayoutParams(param);
            btnFind.setBackground(getResources().getDrawable(R.drawable.border_button_white));
            btnFind.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        if ("XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")) {
            imgBottomBanner.setVisibility(View.GONE);
        }
        if ("XIONGMAO".equals("MARMARIS GRILL")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
            tvEnterPostCode.setGravity(Gravity.CENTER);
            LinearLayout ln = (LinearLayout) findViewById(R.id.ln_postcode);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(10, -10, 10, 100);
            ln.setLayoutParams(param);

            FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, 0, 0);
            imgTopBanner.setLayoutParams(param2);
            imgTopBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if ("XIONGMAO".equals("HAPPYVIEW")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
        }
        if ("XIONGMAO".equals("PAYA")) {
            FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param2.setMargins(0, 0, 0, 0);
            imgTopBanner.setLayoutParams(param2);
            imgTopBanner.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 20, 0, 0);
            imgBottomBanner.setLayoutParams(param);
            imgBottomBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if ("XIONGMAO".equals("BURGERPLUS")) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, 0, 0);
            imgBottomBanner.setLayoutParams(param);
            imgBottomBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if ("XIONGMAO".equals("BURGH HEATH TANDOORI")) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, 0, 0);
            imgBottomBanner.setLayoutParams(param);
            imgBottomBanner.setScaleType(ImageView.ScaleType.FIT_XY);
            lnTopBanner.setBackground(getResources().getDrawable(R.drawable.pic_top));
            tvEnterPostCode.setGravity(Gravity.CENTER);

        }
        if ("XIONGMAO".equals("ROUND HOUSE PIZZA")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            lnTopBanner.setVisibility(View.INVISIBLE);

        }
        if ("XIONGMAO".equals("FERAS SWEETS")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
        }
        if ("XIONGMAO".equals("FORTUNE INN") || "XIONGMAO".equals("SUPER STAR") || "XIONGMAO".equals("TURKISH DELIGHT")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
            tvEnterPostCode.setGravity(Gravity.CENTER);
            LinearLayout ln = (LinearLayout) findViewById(R.id.ln_postcode);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(10, -10, 10, 100);
            ln.setLayoutParams(param);

            // Builds new FrameLayout params from a copy of the banner's current size with zero
            // margins, because the banner sits inside a FrameLayout.
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(imgTopBanner.getLayoutParams());
            marginParams.setMargins(0, 0, 0, 0);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
            imgTopBanner.setLayoutParams(layoutParams);
        }
        if ("XIONGMAO".equals("THE EXPRESS PIZZERIA")) {
            lnContainer.setBackground(getResources().getDrawable(R.drawable.background_main));
            imgBottomBanner.setVisibility(View.INVISIBLE);
            tvEnterPostCode.setGravity(Gravity.CENTER);
            LinearLayout ln = (LinearLayout) findViewById(R.id.ln_postcode);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(10, -10, 10, 100);
            ln.setLayoutParams(param);

            FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param2.setMargins(0, 0, 0, 0);
            imgTopBanner.setLayoutParams(param2);
            imgTopBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if ("XIONGMAO".equals("SMOKE WINGS")) {

            btnFind.setBackground(getResources().getDrawable(R.drawable.border_button_white));
            btnFind.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        if ("XIONGMAO".equals("UNIEAT")) {

            btnFind.setBackground(getResources().getDrawable(R.drawable.border_button_white));
            btnFind.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Menu items are cached once here. updateNavigationViewIsLogin and
        // updateNavigationViewIsLogout then toggle their visibility to match the login state.
        navigationView.setNavigationItemSelectedListener(this);
        itemOrder = navigationView.getMenu().findItem(R.id.nav_order);
        itemHistoryOrder = navigationView.getMenu().findItem(R.id.nav_history_order);
        itemLogin = navigationView.getMenu().findItem(R.id.nav_log_in);
        itemCreateAccount = navigationView.getMenu().findItem(R.id.nav_create_account);
        itemLogout = navigationView.getMenu().findItem(R.id.nav_log_out);
        itemUserInfo = navigationView.getMenu().findItem(R.id.nav_user_info);
        itemUpdatePassword = navigationView.getMenu().findItem(R.id.nav_update_password);
        itemHelpSupport = navigationView.getMenu().findItem(R.id.nav_help_support);
        itemPrivacyTerms = navigationView.getMenu().findItem(R.id.nav_privacy_terms);
        itemMarketingPreferences = navigationView.getMenu().findItem(R.id.nav_marketing_preferences);
        itemDeleteAccount = navigationView.getMenu().findItem(R.id.nav_delete_account);
        itemChangeLanguage = navigationView.getMenu().findItem(R.id.nav_change_language);
        itemLiveChat = navigationView.getMenu().findItem(R.id.nav_live_chat);
        itemContactSupport = navigationView.getMenu().findItem(R.id.nav_contact_support);
        itemDeliveryAddress = navigationView.getMenu().findItem(R.id.nav_delivery_address);
        itemSetting = navigationView.getMenu().findItem(R.id.nav_setting);
        // Index 0 is the first, and here only, header inflated into the navigation view. Its
        // tv_name and tv_mail show the logged-in customer.
        navHeaderView = navigationView.getHeaderView(0);
        lnHeader = (LinearLayout) navHeaderView.findViewById(R.id.ln_header);
        tvName = (TextView) navHeaderView.findViewById(R.id.tv_name);
        tvMail = (TextView) navHeaderView.findViewById(R.id.tv_mail);

        btnShowRestaurants = (Button) findViewById(R.id.btn_show_restaurants);
        btnShowRestaurants.setOnClickListener(this);
        lnCity.setOnClickListener(this);
        lnArea.setOnClickListener(this);

        checkInternet();
    }

    private void getSharedPreferences() {
        // Needs this.company to be set, because the language lookups iterate its locales. setUI
        // assigns the company before it calls this. The local isLogin read below does not change
        // the field; the updateNavigationView* call it selects sets the field.
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();

        String json = prefs.getString("customer", "");
        String jsonBranch = prefs.getString("branchCustomer", "");
        boolean isLogin = prefs.getBoolean("isLogin", false);
        this.isRemember = prefs.getBoolean("isRemember", false);
        this.userNameRemember = prefs.getString("userNameRemember", "");
        this.passwordRemember = prefs.getString("passwordRemember", "");
        this.languageCountry = prefs.getString("languageCountry", "");

        // With nothing saved, the first company locale whose language equals the language string
        // resource is chosen. For example, locales [en_GB, fr_FR], an empty saved value and a
        // resource language of "fr" give languageCountry "fr_FR".
        if (languageCountry.equals("")) {
            for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                if (languageLocale.getLanguage().equals(getResources().getString(R.string.language))) {
                    languageCountry = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    break;
                }
            }
        }
        // Finds the 1-based position of the chosen locale. With the locales above and "fr_FR",
        // this loop stops at i = 1, so intLanguage becomes 2.
        for (int i = 0; i < company.getLanguageLocales().size(); i++) {
            LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
            String lang = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
            // The comparison ignores case, so a stored "en_gb" still matches a locale built as
            // "en_GB".
            if (lang.toLowerCase().equals(languageCountry.toLowerCase())) {
                intLanguage = i + 1;
                break;
            }
        }
        // Gson returns null for an empty string, so with nothing saved these are null. In that
        // case isLogin is also false, so the logout drawer is built.
        Customer customer = gson.fromJson(json, Customer.class);
        Branch branchCustomer = gson.fromJson(jsonBranch, Branch.class);
        if (isLogin)
            updateNavigationViewIsLogin(branchCustomer, customer);
        else
            updateNavigationViewIsLogout();

    }

    private void checkInternet() {
        // The checker object is kept in a field, and onClick later reuses it for its own
        // connectivity tests.
        checkConnectInternet = new CheckConnectInternet(getApplicationContext());
        // This is the only entry to findCompany. onClick calls it again while company is still
        // null, so a tap after a failed load retries.
        if (checkConnectInternet.checkMobileInternetConnect()) {
            findCompany();
        } else {
            showNoConnect();
        }
    }

    private void showNoConnect() {
        // The dialog can't be cancelled. Its only button finishes the activity, because nothing on
        // this screen works without the company record.
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(getResources().getString(R.string.no_internet))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                })
                .create()
                .show();
    }

    private void findCompany() {
        // The non-cancellable progress dialog blocks input until onPostExecute closes it on either
        // outcome.
        mProgressBar = new ProgressDialog(MainActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final CompanyService companyService = new CompanyService();
        companyService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Company>() {

            @Override
            protected Company doInBackground(Void... params) {
                // Any exception becomes a null result, which onPostExecute reports as a response
                // error.
                try {
                    return companyService.findById(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Company company) {
                // onPostExecute runs on the UI thread, so setUI can touch views. On failure the
                // company stays null, and a later tap retries through onClick.
                if (company != null) {
                    setUI(company);
                    mProgressBar.cancel();
                } else {
                    {
                        Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    }
                }
            }

        }.execute();
    }

    private void setUI(Company company) {
        // The version check starts first and runs on its own AsyncTask, independent of what
        // follows. The company is then stored and the layout is chosen by zone type.
        // getSharedPreferences comes next because it needs the company's locales, and push setup
        // comes last.
        getCurrentVersion();
        if ("XIONGMAO".equals("ROUND HOUSE PIZZA")) {
            lnTopBanner.setVisibility(View.INVISIBLE);
        } else
            lnTopBanner.setVisibility(View.VISIBLE);
        this.company = company;
        this.deliveryZoneType = company.getDeliveryZoneType();
        // CITYAREA shows the city and area pickers in place of the postcode box. The brand blocks
        // inside compare differing literals, so the pickers stay visible and both flags stay
        // false.
        if (deliveryZoneType.equals("CITYAREA")) {
            scrZipcode.setVisibility(View.GONE);
            scrCityArea.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lnTopBanner.setLayoutParams(param);
            if ("XIONGMAO".equals("STACKD") || "XIONGMAO".equals("MEKONG HOUSE")) {
                isHidePostCode = true;
                tvChooseLocation.setVisibility(View.GONE);
                lnCity.setVisibility(View.GONE);
                lnArea.setVisibility(View.GONE);
            }
            if ("XIONGMAO".equals("LUCCA ITALIAN")) {
                isEnableLocation = true;
                tvChooseLocation.setVisibility(View.INVISIBLE);
                lnCity.setVisibility(View.GONE);
                lnArea.setVisibility(View.GONE);
                btnShowRestaurants.setText("Order Now");
            }
        } else if (deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON") || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES")) {
            isCityPolygon = true;
            scrZipcode.setVisibility(View.GONE);
            scrCityArea.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            isHidePostCode = true;
            tvChooseLocation.setVisibility(View.GONE);
            lnCity.setVisibility(View.GONE);
            lnArea.setVisibility(View.GONE);
            if (company.getCompanyType().equals("RESTAURANT")) {
                btnShowRestaurants.setText(getResources().getString(R.string.btn_order_now));
            } else {
                btnShowRestaurants.setText(getResources().getString(R.string.find_stores));
            }

        } else {
            if (!"XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")) {
                // A zero height with weight 1 makes the banner fill whatever vertical space the
                // postcode section leaves.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                lnTopBanner.setLayoutParams(param);
            }
            scrZipcode.setVisibility(View.VISIBLE);
            scrCityArea.setVisibility(View.GONE);
            if ("XIONGMAO".equals("SANGHATPUR GATE") || "XIONGMAO".equals("JUST WINGS") || "XIONGMAO".equals("XIONGMAO") || "XIONGMAO".equals("HAPPYVIEW") || "XIONGMAO".equals("PIZZA OMORE") || "XIONGMAO".equals("OMORE ROSTERS") || "XIONGMAO".equals("PAYA") || "XIONGMAO".equals("HALALESSEN")) {

            } else {
                // The company id is compared as a string. Inside this branch the inner test is
                // already true, so the button reads "Order Pickup" and the location dialog
                // replaces postcode entry.
                if (company.getId().toString().equals("115")) {
                    isEnableLocation = true;
                    tilPostCode.setVisibility(View.GONE);
                    tvEnterPostCode.setVisibility(View.GONE);

                    if (company.getId().toString().equals("115"))
                        btnFind.setText("Order Pickup");
                    else
                        btnFind.setText("Order Now");

                } else if (company.getCompanyType().equals("RESTAURANT") && !"XIONGMAO".equals("GOGOPANDA") && !"XIONGMAO".equals("WINGBOX") && !"XIONGMAO".equals("ITALIAN PIZZA CONNECTION")) {
                    isHidePostCode = true;
                    tilPostCode.setVisibility(View.INVISIBLE);
                    tvEnterPostCode.setVisibility(View.INVISIBLE);
                    btnFind.setText("Order Now");
                    if ("XIONGMAO".equals("WING HAUS"))
                        isEnableLocation = true;
                }
            }
        }
        // Restores login state and language, and builds the drawer. This must follow the
        // assignment of this.company above.
        getSharedPreferences();
        if (company.getCompanyIntegrations() != null && company.getCompanyIntegrations().size() > 0) {
            // only the first OneSignal integration and its first app_id are used
            for (CompanyIntegration companyIntegration : company.getCompanyIntegrations()) {
                if (companyIntegration.getVendorName().equals("ONESIGNAL")) {
                    for (CompanyIntegrationParam companyIntegrationParam : companyIntegration.getCompanyIntegrationParams()) {
                        if (companyIntegrationParam.getKey().equals("app_id")) {
                            // Push notifications start only when the company allows client push.
                            // The empty string is passed as the second argument.
                            if (company.isClientSendPushNotification()) {
                                OneSignal.init(this, "", companyIntegrationParam.getValue());
                            }
                            // Returning here ends setUI, so any step added after this loop would
                            // be skipped whenever a OneSignal integration exists. Push setup must
                            // stay last.
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    public void setBasket() {
        // Needs onCreateOptionsMenu to have run, because itemBasket, tvAmountBasket and
        // tvPriceBasket are bound there.
        int totalItem = 0;
        if (orderItems.size() > 0) {
            itemBasket.setVisible(false);
        } else
            itemBasket.setVisible(false);
        // Each line adds product price times quantity. Each option adds its own price times
        // quantity, or the product price again when the option is null. For example, a 5.00
        // product with quantity 2 and one 1.00 option gives 10.00 + 2.00 = 12.00, and the item
        // count is 2.
        double total = 0.0;
        for (int i = 0; i < orderItems.size(); i++) {
            OrderItem orderItem = (OrderItem) orderItems.toArray()[i];
            total += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
            for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[j];
                if (orderItemOption.getOption() != null) {
                    if (orderItemOption.getOption().getOptionGroups() != null && orderItemOption.getOption().getOptionGroups().size() > 0) {
                        total += orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity();
                    } else
                        total += orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity();

                } else {
                    total += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
                }
            }
        }
        for (OrderItem orderItem : orderItems) {
            totalItem += orderItem.getQuantity();
        }
        tvAmountBasket.setText(totalItem + "");
        // The currency format depends on the company, so company must be loaded before the basket
        // is refreshed.
        tvPriceBasket.setText(Util.convertStringCurrencyFomatter(company, total));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        itemBasket = menu.findItem(R.id.action_cart);
        // The cart uses a custom action view, so clicks are wired on that view;
        // onOptionsItemSelected never sees them. The two text views it holds are cached for
        // setBasket.
        View actionView = menu.findItem(R.id.action_cart).getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current orderItems reference, so a later clearAllBasket
                // or updateBasket swaps the field without changing what this dialog holds.
                BasketDialog basketDialog = new BasketDialog(orderItems);
                basketDialog.show(getSupportFragmentManager(), "");
            }
        });

        tvAmountBasket = (TextView) actionView.findViewById(R.id.tv_amount_basket);
        tvPriceBasket = (TextView) actionView.findViewById(R.id.tv_basket);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The order item does nothing beyond closing the drawer at the end of this method.
        if (id == R.id.nav_order) {
        } else if (id == R.id.nav_history_order) {
            OrderHistoryDialog d = new OrderHistoryDialog(this.customer, false);
            d.show(getSupportFragmentManager(), "order_history");
        } else if (id == R.id.nav_log_in) {
            LoginDialog dialog = new LoginDialog(false);
            dialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_create_account) {
            CreateAccountDialog dialogCreate = new CreateAccountDialog(company, false);
            dialogCreate.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_delivery_address) {
            DeliveryAddressDialog dialog = new DeliveryAddressDialog(customer);
            dialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_user_info) {
            UserInfoDialog dialog = new UserInfoDialog(customer);
            dialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_update_password) {
            ChangePasswordDialog dialog = new ChangePasswordDialog(branchCustomer, customer);
            dialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_live_chat) {
            Intent intent = new Intent(this, ZopimChatActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_contact_support) {
            ContactUsDialog dialog = new ContactUsDialog(branch);
            dialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_log_out) {
            // Logout writes isLogin false but keeps the customer JSON and the remembered
            // credentials in preferences. The in-memory customer field is not cleared either.
            resetSharedPreferences();
            updateNavigationViewIsLogout();
            Toast.makeText(getApplicationContext(), "Logout Success", Toast.LENGTH_LONG).show();
        } else if (id == R.id.nav_setting && company != null) {
            // Switches to the locale stored in languageCountrySetting. For example, with current
            // "en_GB" and setting "fr_FR", languageCountry becomes "fr_FR" and the activity
            // restarts in French.
            for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                String lang = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                if (lang.toLowerCase().equals(languageCountrySetting.toLowerCase())) {
                    languageCountry = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    updateLanguage(this, languageLocale.getLanguage());
                    break;
                }
            }

        } else if (id == R.id.nav_privacy_terms) {
            PrivacyTermsDialog dialog = new PrivacyTermsDialog();
            dialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.nav_marketing_preferences) {
            MarketingPreferencesDialog dialog = new MarketingPreferencesDialog(customer, company);
            dialog.show(getSupportFragmentManager(), "");

        } else if (id == R.id.nav_delete_account) {
            DeleteAccountDialog dialog = new DeleteAccountDialog(customer);
            dialog.show(getSupportFragmentManager(), "delete_account");
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every item closes the drawer. Returning true marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void updateLanguage(Context ctx, String lang) {
        // The new Configuration carries only the locale. It is applied to this context's resources
        // before the restart, so the new activity inflates its strings in that language. An empty
        // language falls back to the device default.
        Configuration cfg = new Configuration();
        if (!TextUtils.isEmpty(lang))
            cfg.locale = new Locale(lang);
        else
            cfg.locale = Locale.getDefault();

        ctx.getResources().updateConfiguration(cfg, null);
        // finish followed by startActivity on the current intent recreates this screen. saveLocale
        // still runs after finish, because finish only schedules the teardown.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
        saveLocale(lang);
    }

    public void saveLocale(String lang) {
        // Writes the language and the full locale to the "CommonPrefs" file, and writes
        // languageCountry to default preferences as well. The default copy is the one
        // getSharedPreferences reads, so the restarted activity picks the new locale index.
        SharedPreferences.Editor editor = getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit();
        editor.putString("Language", lang);
        editor.putString("languageCountry", languageCountry);
        editor.commit();

        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putString("languageCountry", languageCountry);
        editor2.commit();
    }

    private void resetSharedPreferences() {

        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        String jsonBranch = gson.toJson(branchCustomer);
        editor.putString("customer", json);
        editor.putString("branchCustomer", jsonBranch);
        editor.putBoolean("isLogin", false);
        editor.commit();
    }

    @Override
    public void onClick(View view) {
        if (company == null) {
            checkInternet();
            return;
        }
        if (view == btnFind) {
            // btnFind has three paths. With location mode on, it opens the location dialog. With
            // the postcode hidden, it looks up branches without validating a postcode. Otherwise
            // it validates the postcode first.
            if (isEnableLocation) {
                NewSelectStoreWithLocationDialog newSelectStoreWithLocationDialog = new NewSelectStoreWithLocationDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                newSelectStoreWithLocationDialog.show(getSupportFragmentManager(), "select_store_dialog");
            } else {
                if (isHidePostCode) {
                    // Hides the soft keyboard and clears the previous error before the text is
                    // read, so a stale error does not remain beside a new entry.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scrZipcode.getWindowToken(), 0);
                    tilPostCode.setErrorEnabled(false);
                    postCode = edtPostCode.getText().toString();
                    // checkConnectInternet is always set here, because onCreate calls
                    // checkInternet, which creates it, before any click can arrive.
                    if (checkConnectInternet.checkMobileInternetConnect()) {
                        // Restaurants go straight to one branch through getBranchesOrderNow, under
                        // a progress dialog. Other company types open a store-list dialog, whose
                        // brand literal test is false, so NewSelectStoreDialog is shown.
                        if (company.getCompanyType().equals("RESTAURANT")) {
                            mProgressBar = new ProgressDialog(view.getContext());
                            mProgressBar.setCancelable(false);
                            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                            mProgressBar.show();
                            getBranchesOrderNow();
                        } else if ("XIONGMAO".equals("HIFOOD") || "RESTAURANT".equals("GROCERYPORTAL")) {
                            SelectStoreMoreBranchDialog selectStoreMoreBranchDialog = new SelectStoreMoreBranchDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                            selectStoreMoreBranchDialog.show(getSupportFragmentManager(), "select_store_dialog");

                        } else {
                            NewSelectStoreDialog newSelectStoreDialog = new NewSelectStoreDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                            newSelectStoreDialog.show(getSupportFragmentManager(), "select_store_dialog");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scrZipcode.getWindowToken(), 0);
                    tilPostCode.setErrorEnabled(false);
                    postCode = edtPostCode.getText().toString();
                    // Postcode validation. An empty field shows "required". Fewer than 5
                    // characters is rejected unless the zone type is ZIPCODE: "AB1" fails under
                    // CITYAREA but passes under ZIPCODE. Anything else goes on to the network.
                    if (postCode.equals("")) {
                        tilPostCode.setErrorEnabled(true);
                        tilPostCode.setError(getResources().getString(R.string.postcode_required));

                    } else if (postCode.length() < 5 && !company.getDeliveryZoneType().equals("ZIPCODE")) {

                        tilPostCode.setErrorEnabled(true);
                        tilPostCode.setError(getResources().getString(R.string.postcode_invalid_length));

                    } else {
                        if (checkConnectInternet.checkMobileInternetConnect()) {
                            if (company.getCompanyType().equals("RESTAURANT")) {
                                mProgressBar = new ProgressDialog(view.getContext());
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();
                                // The progress dialog stays up through checkisFullPostCode and
                                // getBranches. Whichever step ends the chain closes it.
                                checkisFullPostCode();

                            } else if ("XIONGMAO".equals("HIFOOD") || "RESTAURANT".equals("GROCERYPORTAL")) {
                                SelectStoreMoreBranchDialog selectStoreMoreBranchDialog = new SelectStoreMoreBranchDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                                selectStoreMoreBranchDialog.show(getSupportFragmentManager(), "select_store_dialog");

                            } else {
                                NewSelectStoreDialog newSelectStoreDialog = new NewSelectStoreDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                                newSelectStoreDialog.show(getSupportFragmentManager(), "select_store_dialog");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Internet not available", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else if (view == lnCity) {
            SelectCityDialog selectCityDialog = new SelectCityDialog(false);
            selectCityDialog.show(getSupportFragmentManager(), "");
        } else if (view == lnArea) {
            // An area can only be picked once a city is chosen, because the area dialog is scoped
            // by city id.
            if (city != null) {
                SelectAreaDialog selectAreaDialog = new SelectAreaDialog(city.getId(), false);
                selectAreaDialog.show(getSupportFragmentManager(), "");
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.city_required), Toast.LENGTH_LONG).show();
            }
        } else if (view == btnShowRestaurants) {
            // The map-based zone types need location first. getLocationPermission either proceeds
            // straight away or waits for the permission result.
            if (isCityPolygon) {
                getLocationPermission();
            } else {
                if (isEnableLocation) {
                    NewSelectStoreWithLocationDialog newSelectStoreWithLocationDialog = new NewSelectStoreWithLocationDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                    newSelectStoreWithLocationDialog.show(getSupportFragmentManager(), "select_store_dialog");
                } else {
                    // In picker mode both the city and the area must be chosen before the lookup.
                    // The toast names what is missing: city_area_required when there is no city,
                    // area_required when there is a city but no area.
                    if (!isHidePostCode) {
                        if (city != null) {
                            if (area != null) {
                                if (checkConnectInternet.checkMobileInternetConnect()) {
                                    if (company.getCompanyType().equals("RESTAURANT")) {
                                        mProgressBar = new ProgressDialog(view.getContext());
                                        mProgressBar.setCancelable(false);
                                        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                        mProgressBar.show();
                                        // getBranches sends the chosen city and area names, along
                                        // with the postcode, to the branch search.
                                        getBranches();
                                    } else if ("XIONGMAO".equals("HIFOOD") || "RESTAURANT".equals("GROCERYPORTAL")) {
                                        SelectStoreMoreBranchDialog selectStoreMoreBranchDialog = new SelectStoreMoreBranchDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                                        selectStoreMoreBranchDialog.show(getSupportFragmentManager(), "select_store_dialog");

                                    } else {
                                        NewSelectStoreDialog newSelectStoreDialog = new NewSelectStoreDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                                        newSelectStoreDialog.show(getSupportFragmentManager(), "select_store_dialog");
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.area_required), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.city_area_required), Toast.LENGTH_LONG).show();
                        }
                    } else if (checkConnectInternet.checkMobileInternetConnect()) {
                        if (company.getCompanyType().equals("RESTAURANT")) {
                            mProgressBar = new ProgressDialog(view.getContext());
                            mProgressBar.setCancelable(false);
                            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                            mProgressBar.show();
                            getBranchesOrderNow();
                        } else if ("XIONGMAO".equals("HIFOOD") || "RESTAURANT".equals("GROCERYPORTAL")) {
                            SelectStoreMoreBranchDialog selectStoreMoreBranchDialog = new SelectStoreMoreBranchDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                            selectStoreMoreBranchDialog.show(getSupportFragmentManager(), "select_store_dialog");

                        } else {
                            NewSelectStoreDialog newSelectStoreDialog = new NewSelectStoreDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "");
                            newSelectStoreDialog.show(getSupportFragmentManager(), "select_store_dialog");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void getLocationPermission() {
        // With permission already granted it proceeds at once. Otherwise it asks, and
        // onRequestPermissionsResult resumes with getDeviceLocation on a grant.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private void getDeviceLocation() {

        // With no device fix, the map is centred on the company's first branch instead. Otherwise
        // it is centred on the device.
        GPSTracker gpsTracker = new GPSTracker(this);
        if (!gpsTracker.canGetLocation()) {
            findBranchesByCompanyId();
        } else {
            LatLng location = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            openMapPicker(location);
        }
    }

    private void openMapPicker(LatLng location) {
        // The picker gets the starting point and the company type. Its result comes back to
        // onActivityResult under PLACE_PICKER_CITYPOLEGON. The location may be null when the
        // branch has no coordinates.
        Intent placePicker = new Intent(this, SearchPlaceOnMapActivity.class);
        placePicker.putExtra("LATLNG", location);
        placePicker.putExtra("TYPE", company.getCompanyType());
        startActivityForResult(placePicker, PLACE_PICKER_CITYPOLEGON);
    }

    private void findBranchesByCompanyId() {

        // Only the first branch is used, and only to centre the map picker.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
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
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        mProgressBar.cancel();
                        Branch branch = (Branch) branches.toArray()[0];
                        LatLng latLng = null;
                        // Coordinates are stored as strings, so both must be non-empty before
                        // Double.valueOf parses them. If either is empty, a null location is
                        // passed to the picker.
                        if (!branch.getLatitude().equals("") && !branch.getLongitude().equals("")) {
                            latLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        }
                        openMapPicker(latLng);
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    private void getBranchesOrderNow() {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // Searches with an empty postcode, city and area, so the result does not
                    // depend on what the user typed. Only the first branch returned is used.
                    return branchService.getBranchesWithDeliveryZoneType(company.getDeliveryZoneType(), "", "", "", "", Constants.COMPANY_ID, 15, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        // Writing the shared branch field here is what later checkout, contact
                        // support and the call flow read.
                        branch = (Branch) branches.toArray()[0];
                        // Stores with reviews go through moveToMenuScreenHasReview, which closes
                        // the progress dialog itself. Otherwise the dialog is closed here and a
                        // dialog is chosen by brand literals, which differ, so StoreDialog is
                        // shown.
                        if (branch.getHasReviews()) {
                            moveToMenuScreenHasReview();
                        } else {
                            mProgressBar.cancel();
                            if ("XIONGMAO".equals("GOGOPANDA") || "XIONGMAO".equals("SAMURAI SAMS") || "XIONGMAO".equals("MERGELLINA") || "XIONGMAO".equals("UNIEAT")) {
                                MenuDialog menuDialog = new MenuDialog(branch);
                                menuDialog.show(getSupportFragmentManager(), "store_dialog");
                            } else {
                                StoreDialog storeDialog = new StoreDialog(branch);
                                storeDialog.show(getSupportFragmentManager(), "store_dialog");
                            }
                        }
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    private void checkisFullPostCode() {
        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        postCodeAnywhereService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Checks with the company's locale whether postCode is a complete postcode.
                    // Any exception yields null, which is kept apart from false.
                    return postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(company), postCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean isFullPostCode) {
                // There are three outcomes. null means the call failed and a toast is shown. false
                // puts a full-postcode error on the field and closes the progress dialog. true
                // continues to getBranches with the progress dialog still open.
                if (isFullPostCode != null) {
                    if (isFullPostCode) {
                        getBranches();
                    } else {
                        tilPostCode.setErrorEnabled(true);
                        tilPostCode.setError(getString(R.string.full_postcode_required));
                        mProgressBar.cancel();
                    }
                } else {
                    {
                        Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    }
                }
            }

        }.execute();
    }

    private void getBranches() {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // The postcode is passed for two parameters, followed by the city and area
                    // names, or empty strings when they are not chosen.
                    return branchService.getBranchesWithDeliveryZoneType(company.getDeliveryZoneType(), postCode, postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "", Constants.COMPANY_ID, 15, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        branch = (Branch) branches.toArray()[0];
                        if (branch.getHasReviews()) {
                            moveToMenuScreenHasReview();
                        } else {
                            mProgressBar.cancel();
                            StoreDialog storeDialog = new StoreDialog(branch);
                            storeDialog.show(getSupportFragmentManager(), "store_dialog");
                        }
                    } else {
                        // An empty result gives a message chosen by zone type. Under CITYAREA the
                        // brand test compares differing literals, so the cuisine toast is shown.
                        // Other zone types get the postcode message.
                        mProgressBar.cancel();
                        if (deliveryZoneType.equals("CITYAREA")) {
                            if ("XIONGMAO".equals("FERAS SWEETS"))
                                sendMailFirasSweet();
                            else
                                Toast.makeText(getApplicationContext(), "No restaurants for cuisines entered", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getApplicationContext(), "No stores deliver to the postcode entered", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    private void moveToMenuScreenHasReview() {
        // Closes the progress dialog opened by the caller. Each caller that reaches this method
        // depends on it to do so.
        mProgressBar.cancel();
        Integer reviewCount = null;
        Double overallScore = null;

        // Reads the review figures from the branch metadata. A later entry with the same name
        // overwrites an earlier one, and a missing entry leaves the value null. For example,
        // {reviewCount: "12", averageReviewScore: "4.5"} gives a dialog built with 12 and 4.5. A
        // non-numeric value throws NumberFormatException.
        for (LocationMetaData metaData : branch.getLocationMetaDatas()) {
            if (metaData.getParamName().equals("reviewCount")) {
                reviewCount = Integer.valueOf(metaData.getParamValue());
            }
            if (metaData.getParamName().equals("averageReviewScore")) {
                overallScore = Double.valueOf(metaData.getParamValue());
            }
        }

        // The literals compared here differ, so StoreDialog is used for this build.
        if ("XIONGMAO".equals("GOGOPANDA") || "XIONGMAO".equals("SAMURAI SAMS") || "XIONGMAO".equals("MERGELLINA") || "XIONGMAO".equals("UNIEAT") || "XIONGMAO".equals("BB BAGEL")) {
            MenuDialog menuDialog = new MenuDialog(branch, reviewCount, overallScore);
            menuDialog.show(getSupportFragmentManager(), "store_dialog");
        } else {
            StoreDialog storeDialog = new StoreDialog(branch, reviewCount, overallScore);
            storeDialog.show(getSupportFragmentManager(), "store_dialog");
        }
    }

    private void sendMailFirasSweet() {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage("We are not there yet, send us your email to be the 1st to know")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The message/rfc822 type limits the chooser to apps that handle email.
                        // With no such app installed, ActivityNotFoundException is caught and a
                        // toast is shown.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@store-mail.example"});
                        try {
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog.
            public void onClick(DialogInterface dialog, int id) {

            }
        })
                .create()
                .show();
    }

    private void updateNavigationViewIsLogout() {
        // The brand list here does not include this build's literal, so the else branch runs. It
        // shrinks the drawer header to 40 dp and hides it, and hides live chat and contact
        // support.
        if ("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("DES PARDES") || "XIONGMAO".equals("WANG FU") || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") || "XIONGMAO".equals("KINGOO") || "XIONGMAO".equals("MALE")) {
            itemLiveChat.setVisible(true);

        } else {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpAsPixels(this, 40));
            lnHeader.setLayoutParams(param);
            navHeaderView.setVisibility(View.INVISIBLE);
            itemLiveChat.setVisible(false);
            itemContactSupport.setVisible(false);
        }
        // Clears the header text and shows only the login and create-account entries. The
        // account-only items are hidden.
        tvName.setText("");
        tvMail.setText("");
        this.isLogin = false;
        itemOrder.setVisible(true);
        itemHistoryOrder.setVisible(false);
        itemLogin.setVisible(true);
        itemCreateAccount.setVisible(true);
        itemDeliveryAddress.setVisible(false);
        itemUserInfo.setVisible(false);
        itemUpdatePassword.setVisible(false);
        itemMarketingPreferences.setVisible(false);
        itemDeleteAccount.setVisible(false);
        itemContactSupport.setVisible(false);
        itemLogout.setVisible(false);
        if ("XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")) {
            itemLiveChat.setVisible(false);
            itemContactSupport.setVisible(true);
        }
        // The language item appears only with more than one company locale. Its title is the first
        // locale that differs from the current one, named in its own language. For example,
        // locales [en_GB, fr_FR] with current "en_GB" give the title "français" and
        // languageCountrySetting "fr_FR". With a single locale only itemChangeLanguage is hidden;
        // itemSetting keeps its XML visibility.
        if (company.getLanguageLocales().size() > 1) {
            itemChangeLanguage.setVisible(true);
            itemSetting.setVisible(true);
            for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                String lang = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                if (!lang.toLowerCase().equals(languageCountry.toLowerCase())) {
                    Locale locale = new Locale(languageLocale.getLanguage());
                    String language = locale.getDisplayLanguage(locale);
                    itemSetting.setTitle(language);
                    languageCountrySetting = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    break;
                }
            }
        } else
            itemChangeLanguage.setVisible(false);
    }

    public void updateNavigationViewIsLogin(Branch branchCustomer, Customer customer) {
        // Mirrors the logout layout, with the header at 120 dp and visible. customer must be
        // non-null, because its name and email fill the header.
        if ("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("DES PARDES") || "XIONGMAO".equals("WANG FU") || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") || "XIONGMAO".equals("KINGOO") || "XIONGMAO".equals("MALE")) {
            itemLiveChat.setVisible(true);
        } else {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpAsPixels(this, 120));
            lnHeader.setLayoutParams(param);
            navHeaderView.setVisibility(View.VISIBLE);
            itemLiveChat.setVisible(false);
            itemContactSupport.setVisible(false);
        }
        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvMail.setText(customer.getEmail());
        this.isLogin = true;
        // The branch and customer passed in become the shared login state used by the account
        // dialogs.
        this.branchCustomer = branchCustomer;
        this.customer = customer;
        itemOrder.setVisible(true);
        itemHistoryOrder.setVisible(true);
        itemLogin.setVisible(false);
        itemCreateAccount.setVisible(false);
        itemDeliveryAddress.setVisible(true);
        itemUserInfo.setVisible(true);
        itemUpdatePassword.setVisible(true);
        itemMarketingPreferences.setVisible(true);
        itemDeleteAccount.setVisible(true);
        itemContactSupport.setVisible(false);
        itemLogout.setVisible(true);
        // The brand test compares differing literals, so the delivery-address item stays visible.
        if ("XIONGMAO".equals("MERGELLINA") || "XIONGMAO".equals("SAMURAI SAMS"))
            itemDeliveryAddress.setVisible(false);
        if (company.getLanguageLocales().size() > 1) {
            itemChangeLanguage.setVisible(true);
            itemSetting.setVisible(true);
            for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                String lang = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                if (!lang.toLowerCase().equals(languageCountry.toLowerCase())) {
                    Locale locale = new Locale(languageLocale.getLanguage());
                    String language = locale.getDisplayLanguage(locale);
                    itemSetting.setTitle(language);
                    languageCountrySetting = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    break;
                }
            }
        } else
            itemChangeLanguage.setVisible(false);

    }

    public void setUserDetail() {
        // Refreshes the drawer header from the current customer field after the profile changes.
        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvMail.setText(customer.getEmail());
    }

    public void deleteAcount() {
        // Runs the same preference reset and drawer rebuild as logout, without the toast.
        resetSharedPreferences();
        updateNavigationViewIsLogout();
    }

    public void openCheckout() {
        // Wraps the live orderItems collection in a new cart for the checkout dialog. The brand
        // test is false, so CheckOutDialog is used.
        ShoppingCart shoppingCart = new ShoppingCart();
        shoppingCart.setItems(orderItems);
        if (!"XIONGMAO".equals("BB BAGEL")) {
            CheckOutDialog checkOutDialog = new CheckOutDialog(company, branch, customer, shoppingCart, false);
            checkOutDialog.show(getSupportFragmentManager(), "checkout_dialog");
        } else {
            NewCheckOutDialog newCheckOutDialog = new NewCheckOutDialog(company, branch, customer, shoppingCart, false);
            newCheckOutDialog.show(getSupportFragmentManager(), "checkout_dialog");
        }
    }

    public void openSelectStoreGeo(LatLng latLng) {
        NewSelectStoreWithLocationDialog dialog = new NewSelectStoreWithLocationDialog();
        // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, at the
        // cost of losing it if the state is then restored.
        getSupportFragmentManager().beginTransaction().add(dialog, "select_store_dialog").commitAllowingStateLoss();
    }

    public void openLogin() {
        LoginDialog dialog = new LoginDialog(false);
        dialog.show(getSupportFragmentManager(), "");
    }

    public void openContactSupport() {
        ContactUsDialog dialog = new ContactUsDialog(branch);
        dialog.show(getSupportFragmentManager(), "");
    }

    public void openDeliveryAddress() {
        DeliveryAddressDialog dialog = new DeliveryAddressDialog(customer);
        dialog.show(getSupportFragmentManager(), "");
    }

    public void openAddNewAddress() {
        // The map-based zone types pick the new address on a map. Other types open the plain
        // address form.
        if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON") || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            checkGpsEnable();
        } else {
            AddNewAddressDialog addNewAddressDialog = new AddNewAddressDialog();
            addNewAddressDialog.show(getSupportFragmentManager(), "");
        }
    }

    private void checkGpsEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // isProviderEnabled can throw for an unknown or restricted provider. Each exception is
        // swallowed, and that provider then counts as disabled.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        // With a provider on and a fix available, the map picker opens with TYPE "ADD_ADDRESS".
        // With a provider on but no fix, nothing happens.
        if (gps_enabled || network_enabled) {
            GPSTracker gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                LatLng location = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                Intent placePicker = new Intent(this, SearchPlaceOnMapActivity.class);
                placePicker.putExtra("LATLNG", location);
                placePicker.putExtra("TYPE", "ADD_ADDRESS");
                startActivityForResult(placePicker, PLACE_PICKER_ADD_ADDRESS);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.title_turn_on_gps));
            builder.setMessage(getResources().getString(R.string.msg_turn_on_gps));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.open_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The settings screen is opened with request code 1. onActivityResult
                            // acts only on codes 2 and 3, so returning from settings triggers
                            // nothing.
                            startActivityForResult(myIntent, 1);
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is acted on, so a cancelled picker does nothing. In both cases the picked
        // location arrives in the "DATA" extra.
        if (requestCode == PLACE_PICKER_ADD_ADDRESS) {
            if (resultCode == RESULT_OK) {
                LatLng location = intent.getParcelableExtra("DATA");
                AddNewAddressDialog dialog = new AddNewAddressDialog(location);
                // This callback can run before the fragment state is restored to a resumed state,
                // so the dialog is added with commitAllowingStateLoss, not show.
                getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
            }
        } else if (requestCode == PLACE_PICKER_CITYPOLEGON) {
            if (resultCode == RESULT_OK) {
                // Restaurants get one branch for the picked point under a progress dialog. Other
                // company types get a store list, and the brand test there is false, so
                // SelectStoreGeoLocationDialog is used.
                if (company.getCompanyType().equals("RESTAURANT")) {
                    LatLng location = intent.getParcelableExtra("DATA");
                    this.latLngPicker = location;
                    mProgressBar = new ProgressDialog(this);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                    mProgressBar.show();
                    getBranchesGeoLocation(location);
                } else {
                    LatLng location = intent.getParcelableExtra("DATA");
                    this.latLngPicker = location;
                    if ("XIONGMAO".equals("DELIVERON") || "XIONGMAO".equals("HALALESSEN")) {
                        NewSelectStoreGeoLocationDialog newSelectStoreGeoLocationDialog = new NewSelectStoreGeoLocationDialog(location);
                        newSelectStoreGeoLocationDialog.show(getSupportFragmentManager(), "select_store_dialog");
                    } else {
                        SelectStoreGeoLocationDialog selectStoreGeoLocationDialog = new SelectStoreGeoLocationDialog(location);
                        selectStoreGeoLocationDialog.show(getSupportFragmentManager(), "select_store_dialog");
                    }
                }
            }
        }
    }

    private void getBranchesGeoLocation(LatLng location) {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // Searches by the picked latitude and longitude under the company's zone type.
                    // The first hit is then refetched by id before it is shown.
                    return branchService.getBranchesWithGeoLocation(company.getDeliveryZoneType(), location.latitude, location.longitude, Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        branch = (Branch) branches.toArray()[0];
                        // The progress dialog stays open, and findBranchByID closes it.
                        findBranchByID(branch);
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_stores), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getApplicationContext(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    private void findBranchByID(Branch br) {
        final BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {

            // automatically done on worker thread (separate from UI thread)
            protected Branch doInBackground(final Void... params) {
                try {
                    // Fetches the branch again by id, so the dialog gets the record returned by
                    // this call rather than the search result.
                    return newBranchService.findBranchByID(false, br.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }


            @Override
            protected void onPostExecute(Branch branch) {
                if (branch != null) {
                    // Replaces the shared branch with the fetched record before either dialog path
                    // reads it.
                    MainActivity.this.branch = branch;
                    if (branch.getHasReviews()) {
                        moveToMenuScreenHasReview();
                    } else {
                        mProgressBar.cancel();
                        if ("XIONGMAO".equals("GOGOPANDA") || "XIONGMAO".equals("SAMURAI SAMS") || "XIONGMAO".equals("MERGELLINA") || "XIONGMAO".equals("UNIEAT") || "XIONGMAO".equals("BB BAGEL")) {
                            MenuDialog menuDialog = new MenuDialog(MainActivity.this.branch);
                            menuDialog.show(getSupportFragmentManager(), "store_dialog");
                        } else {
                            StoreDialog storeDialog = new StoreDialog(MainActivity.this.branch);
                            storeDialog.show(getSupportFragmentManager(), "store_dialog");
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }

        }.execute();
    }

    public void clearAllBasket() {
        // Swaps in a new empty list. A holder of the old reference still sees the previous items.
        orderItems = new LinkedList<>();
    }

    public void addBasket(OrderItem orderItem) {
        boolean isSame = false;
        // A product without option groups merges into a line with the same name, id, menu id and
        // category id by adding quantities. For example, a line for product 7 with quantity 1,
        // plus a new quantity of 2, becomes one line with quantity 3.
        if (orderItem.getProduct().getOptionGroups() == null || orderItem.getProduct().getOptionGroups().size() <= 0) {
            for (int i = 0; i < orderItems.size(); i++) {
                OrderItem orderItem1 = (OrderItem) orderItems.toArray()[i];
                if (orderItem1.getProduct().getName().equals(orderItem.getProduct().getName()) &&
                        orderItem1.getProduct().getId().intValue() == orderItem.getProduct().getId().intValue() &&
                        orderItem1.getProduct().getMenuId().intValue() == orderItem.getProduct().getMenuId().intValue() &&
                        orderItem1.getProduct().getCategoryId().intValue() == orderItem.getProduct().getCategoryId().intValue()) {
                    orderItem1.setQuantity(orderItem1.getQuantity() + orderItem.getQuantity());
                    isSame = true;
                    break;
                }
            }
            if (!isSame)
                orderItems.add(orderItem);
        } else {
            // A product with option groups matches a line only if the product keys match, the
            // option counts are equal, and every option at the same position has the same name,
            // group id and id. Order matters: options [X, Y] do not match [Y, X], so that item is
            // added as a new line.
            if (orderItems.size() != 0) {
                for (int i = 0; i < orderItems.size(); i++) {
                    OrderItem orderItem1 = (OrderItem) orderItems.toArray()[i];
                    if (orderItem1.getProduct().getName().equals(orderItem.getProduct().getName()) &&
                            orderItem1.getProduct().getId().intValue() == orderItem.getProduct().getId().intValue() &&
                            orderItem1.getProduct().getMenuId().intValue() == orderItem.getProduct().getMenuId().intValue() &&
                            orderItem1.getProduct().getCategoryId().intValue() == orderItem.getProduct().getCategoryId().intValue() &&
                            orderItem1.getOrderItemOptions().size() == orderItem.getOrderItemOptions().size()) {
                        isSame = true;
                        for (int k = 0; k < orderItem1.getOrderItemOptions().size(); k++) {
                            OrderItemOption orderItemOption2 = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[k];
                            OrderItemOption orderItemOption3 = (OrderItemOption) orderItem1.getOrderItemOptions().toArray()[k];
                            if (orderItemOption2.getOption().getName().equals(orderItemOption3.getOption().getName()) &&
                                    orderItemOption2.getOption().getOptionGroupId().intValue() == orderItemOption3.getOption().getOptionGroupId().intValue() &&
                                    orderItemOption2.getOption().getId().intValue() == orderItemOption3.getOption().getId().intValue()) {
                                isSame = true;
                            } else {
                                isSame = false;
                                break;
                            }
                        }
                        // Breaking keeps isSame true for the matching line. Without the break, a
                        // later non-matching line would reset it to false and add a duplicate
                        // line.
                        if (isSame)
                            break;
                    } else {
                        isSame = false;
                    }
                }
                if (!isSame) {
                    orderItems.add(orderItem);
                } else {
                    // Once a match is known, a second pass adds the new quantity to each line
                    // whose product keys and all option positions match. count equals the option
                    // count only when every position agrees.
                    for (int i = 0; i < orderItems.size(); i++) {
                        int count = 0;
                        OrderItem orderItem1 = (OrderItem) orderItems.toArray()[i];
                        if (orderItem1.getProduct().getName().equals(orderItem.getProduct().getName()) &&
                                orderItem1.getProduct().getId().intValue() == orderItem.getProduct().getId().intValue() &&
                                orderItem1.getProduct().getMenuId().intValue() == orderItem.getProduct().getMenuId().intValue() &&
                                orderItem1.getProduct().getCategoryId().intValue() == orderItem.getProduct().getCategoryId().intValue() &&
                                orderItem1.getOrderItemOptions().size() == orderItem.getOrderItemOptions().size()) {
                            for (int m = 0; m < orderItem.getOrderItemOptions().size(); m++) {
                                OrderItemOption orderItemOption2 = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[m];
                                OrderItemOption orderItemOption3 = (OrderItemOption) orderItem1.getOrderItemOptions().toArray()[m];
                                if (orderItemOption2.getOption().getName().equals(orderItemOption3.getOption().getName()) &&
                                        orderItemOption2.getOption().getOptionGroupId().intValue() == orderItemOption3.getOption().getOptionGroupId().intValue() &&
                                        orderItemOption2.getOption().getId().intValue() == orderItemOption3.getOption().getId().intValue()) {
                                    count++;
                                }

                            }
                            if (count == orderItem1.getOrderItemOptions().size()) {
                                orderItem1.setQuantity(orderItem1.getQuantity() + orderItem.getQuantity());
                            }
                        }
                    }
                }
            } else {
                orderItems.add(orderItem);
            }
        }
    }

    public void updateBasket(OrderItem orderItem, int position) {
        // A Collection offers no set-by-index, so the items are copied into an ArrayList, replaced
        // at position, and then copied into a new LinkedList. position must lie from 0 to size -
        // 1, or set throws IndexOutOfBoundsException.
        ArrayList<OrderItem> orderItemArrayList = new ArrayList<>();
        orderItemArrayList.addAll(orderItems);
        orderItemArrayList.set(position, orderItem);
        orderItems = new LinkedList<>();
        for (OrderItem orderItem1 : orderItemArrayList) {
            orderItems.add(orderItem1);
        }
    }

    public void setCity(City city) {
        // Choosing a city clears the area, because the old area belonged to the previous city.
        this.city = city;
        // The HTML label is written first. The brand test below compares differing literals, so it
        // is always replaced by the localized name, for example name2 when intLanguage is 2.
        tvCity.setText(Html.fromHtml("City:\r\n<br><b>\t\t<font color='red'>" + city.getCity() + "</font></b></br>"));
        area = null;
        tvArea.setText("Area");
        if (!"XIONGMAO".equals("HIFOOD")) {
            if (intLanguage == 2)
                tvCity.setText(city.getName2());
            else if (intLanguage == 3)
                tvCity.setText(city.getName3());
            else
                tvCity.setText(city.getName1());
            tvCity.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvArea.setText(getResources().getString(R.string.select_your_area));
            tvArea.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
        }
    }

    public void setArea(Area area) {
        // Both raw labels are overwritten by the localized name below for the same reason as in
        // setCity, with intLanguage again choosing name1, name2 or name3.
        this.area = area;
        tvArea.setText("Area:\r\n\t\t" + area.getArea());
        tvArea.setText(Html.fromHtml("Area:\r\n<br><b>\t\t<font color='red'>" + area.getArea() + "</font></b></br>"));
        if (!"XIONGMAO".equals("HIFOOD")) {
            if (intLanguage == 2)
                tvArea.setText(area.getName2());
            else if (intLanguage == 3)
                tvArea.setText(area.getName3());
            else
                tvArea.setText(area.getName1());
            tvArea.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    private void getCurrentVersion() {

        // Reads this app's versionName for comparison with the Play Store listing. GetVersionCode
        // then runs off the UI thread, and its onPostExecute reads currentVersion.
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;
        urlOfAppFromPlayStore = "https://play.google.com/store/apps/details?id=com.norlarex.xiongmao.app";
        System.out.println(urlOfAppFromPlayStore);

        new GetVersionCode().execute();
    }

    public void checkPerCallSuport(Branch branch) {
        // Without CALL_PHONE it only requests the permission. The call is then placed in
        // onRequestPermissionsResult, which reads the branch field, not this argument.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CALL);
        } else {
            // Dials the branch's phone when it has one. The brand test is false, so only a null
            // phone falls back to the support number from Constants.
            String dial = Constants.CALL_SUPPORT;
            if (!"XIONGMAO".equals("HIFOOD") && branch != null && branch.getPhone() != null) {
                dial = branch.getPhone();
            }
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + dial));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ACTION_CALL requires CALL_PHONE, so the permission is checked again right
                    // before the intent is built.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    String dial = Constants.CALL_SUPPORT;
                    if (!"XIONGMAO".equals("HIFOOD") && branch != null && branch.getPhone() != null) {
                        dial = branch.getPhone();
                    }
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + dial));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // The flag is reset before the result is read, so a denial after an earlier grant
                // is recorded. An empty grantResults, which comes from an interrupted request,
                // counts as denied.
                mLocationPermissionGranted = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public Action getIndexApiAction() {
        // Builds an App Indexing VIEW action for the main page, already marked completed.
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showUpdateDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.update_title));

        // The update button opens this app's listing through the market: scheme.
        builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.norlarex.xiongmao.app")));
                dialog.dismiss();
            }
        });
        // The two literals differ, so no cancel button is added. Together with
        // setCancelable(false), this leaves the update button as the only way out of the dialog.
        if ("release".equals("debug")) {
            builder.setNegativeButton(getResources().getString(R.string.update_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.setCancelable(false);

        builder.show();
    }

    private static int compareVersions(String a, String b) {
        // Compares dot-separated versions part by part, with missing parts counted as 0. For
        // example, "1.2" against "1.10" compares 2 with 10 and returns -1, and "1.2.0" against
        // "1.2" returns 0.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int y = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String s) {
        // Keeps only the leading digits of a part: "3beta" gives 3, and "rc1" or "" gives 0. A
        // digit run too large for an int throws NumberFormatException and also gives 0.
        String digits = s.trim().replaceAll("^(\\d*).*$", "$1");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            String URLstring = "https://play.google.com/store/apps/details?id=com.norlarex.xiongmao.app&hl=en";
            try {
                // Fetches the store page with a 30-second timeout and a desktop browser user
                // agent. Any IOException leaves newVersion null.
                Document document = Jsoup.connect(URLstring)
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com").get();


                if (document != null) {
                    // Looks for elements whose own text contains "Current Version" and reads their
                    // sibling elements. The loop keeps overwriting, so the last sibling of the
                    // last match becomes the version.
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {
                                newVersion = sibElemet.text();

                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // A null or empty result, from a failed fetch or an unmatched page, shows nothing. For
            // example, "1.4.2" against "1.5" compares 4 with 5, returns -1, and shows the update
            // dialog.
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                Log.e("update", "Current version " +currentVersion+ "playstore version " + onlineVersion);
                if (compareVersions(currentVersion, onlineVersion) < 0) {
                    //show dialog
                    showUpdateDialog();

                }
            }
        }
    }

    public static List<MainActivity> getInstances() {
        // Returns the live static list, so callers see later additions and removals.
        return instances;
    }

    public void findBranch(Branch br) {

        mProgressBar = new ProgressDialog(MainActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());
        // Runs on THREAD_POOL_EXECUTOR, so this fetch does not queue behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void, Void, Branch>() {

            // automatically done on worker thread (separate from UI thread)
            protected Branch doInBackground(final Void... params) {
                try {
                    return newBranchService.findBranchByID(false, br.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }


            @Override
            protected void onPostExecute(Branch branch) {
                // Skips the UI work once the activity is finishing, because showing a dialog
                // fragment then could fail.
                if (isFinishing())
                    return;
                if (branch != null) {
                    mProgressBar.cancel();
                    MainActivity.this.branch = branch;
                    if (branch.getHasReviews()) {
                        Integer reviewCount = null;
                        Double overallScore = null;

                        // The same metadata scan as moveToMenuScreenHasReview, inlined. This path
                        // always uses StoreDialog, with or without review figures.
                        for (LocationMetaData metaData : branch.getLocationMetaDatas()) {
                            if (metaData.getParamName().equals("reviewCount")) {
                                reviewCount = Integer.valueOf(metaData.getParamValue());
                            }
                            if (metaData.getParamName().equals("averageReviewScore")) {
                                overallScore = Double.valueOf(metaData.getParamValue());
                            }
                        }
                        StoreDialog storeDialog = new StoreDialog(branch, reviewCount, overallScore);
                        storeDialog.show(getSupportFragmentManager(), "store_dialog");
                    } else {
                        StoreDialog storeDialog = new StoreDialog(branch);
                        storeDialog.show(getSupportFragmentManager(), "store_dialog");
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
