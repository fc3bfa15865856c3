/*
 * Builds a branch's store-information screen: its name and address, a map marker at its
 * coordinates, weekly opening hours per order type, accepted payment types, delivery zones with
 * fee wording, and a tap-to-call line. The Branch and Company objects arrive through the
 * two-argument constructor or, after recreation, as JSON restored in onCreate, and the rest of the
 * fragment reads them from those fields. onCreateView binds the views, then runs the hours builder
 * for each order type the branch has. The three builders share the seven day-string fields and the
 * same seven day TextViews, so the last builder that finds an open day decides which hours are
 * shown and which tab is highlighted. Tapping a tab re-runs that type's builder, while the map
 * marker appears later, once onMapReady fires and the branch logo has been fetched off the main
 * thread.
 */
package evnelia.com.evnelia.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.PaymentMethod;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norlarex.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.object.NestedListView;
import evnelia.com.evnelia.util.Util;

public class FragmentInfoStore extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    /**
     * Header views for the branch name, address line and post code, plus the delivery and
     * collection tabs. Each tab is also a button, and setting a tab to GONE is how the fragment
     * shows that a type has no entries or no open day.
     */
    private TextView tvName, tvAddressLine, tvPostCode, tvDelivery, tvCollection;
    /**
     * One TextView per weekday, filled by whichever hours builder last found an open day. The
     * builders write them only in their visible branch, so a builder that finds every day closed
     * leaves the previous type's hours on screen.
     */
    private TextView tvOpenTimeMon, tvOpenTimeTue, tvOpenTimeWeb, tvOpenTimeThu, tvOpenTimeFri, tvOpenTimeSat, tvOpenTimeSun;
    /**
     * Display strings for each day of the type currently shown. The three getOpenTime methods
     * share these fields and set all of them to the store_close string before filling them, so a
     * day whose slot list yields nothing shows as closed.
     */
    private String openTimeMon = "", openTimeTue = "", openTimeWeb = "", openTimeThu = "", openTimeFri = "", openTimeSat = "", openTimeSun = "";
    /**
     * lnPaymentTypes receives one generated TextView per distinct payment type. The two
     * delivery-zone layouts are hidden together whenever no zone list is shown.
     */
    private LinearLayout lnPaymentTypes, lnDeliveryZones, lnDeliveryZonesContainer;
    /**
     * Source of every displayed value: name, address, coordinates, logo URL, phone, opening times,
     * payment methods and delivery zones. It must be non-null by onCreateView, which dereferences
     * it without a check.
     */
    private Branch branch;
    /**
     * Supplies the delivery-zone type, which decides whether zones are listed and how each row is
     * labelled. It is also passed to the currency formatter for every fee amount.
     */
    private Company company;
    /**
     * Hosts the delivery-zone rows through DeliveryTimeZonesAdapter. It is disabled once filled.
     */
    private NestedListView listView;
    /**
     * Given a fixed embedded map page in init, with JavaScript turned on.
     */
    private WebView webView;
    /**
     * tvPhone is the tap-to-call line and tvCurbSide the third order-type tab. Both share onClick
     * with the other tabs.
     */
    private TextView tvCurbSide, tvPhone;

    /**
     * Finishes the call that checkPerCallSuport started, once the CALL_PHONE prompt is answered.
     * An empty grantResults array, which the platform delivers when the request is interrupted, is
     * treated like a denial and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_CALL is handled. Any other request code passes through the switch with no
        // effect.
        switch (requestCode) {
            case FragmentInfoStore.REQUEST_CALL:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Checks the permission again right before ACTION_CALL, even after a grant
                    // result. If that check fails, the method returns with neither a call nor a
                    // toast.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // The number is read from branch again instead of being carried through the
                    // permission request. The number dialled is whatever branch holds when the
                    // result arrives.
                    String phone = branch.getPhone();
                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // is why CALL_PHONE must be held before startActivity.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Child map fragment from the inflated layout. init looks it up and registers this fragment
     * for onMapReady.
     */
    SupportMapFragment mapFragment;
    /**
     * Request code linking the CALL_PHONE prompt in checkPerCallSuport to the matching case in
     * onRequestPermissionsResult. Both places must use the same value.
     */
    public static final int REQUEST_CALL = 2;

    /**
     * Leaves branch and company null; the framework rebuilds an instance this way and onCreate
     * takes them back from the saved state.
     */
    public FragmentInfoStore() {
        // Required empty public constructor
    }

    /**
     * The only way branch and company are set. They are kept in the saved state, so an instance
     * the framework rebuilds with the empty constructor has them too.
     */
    @SuppressLint("ValidFragment")
    public FragmentInfoStore(Branch branch, Company company) {
        this.branch = branch;
        this.company = company;
    }

    /**
     * Assigned in onMapReady and read later by the logo task's onPostExecute. That task is only
     * started from onMapReady after this assignment, so it is set by the time the task reads it.
     */
    private GoogleMap mMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only while the fields are still null, so an instance built with the
        // two-argument constructor keeps the objects it was given. The keys must match those
        // written in onSaveInstanceState. With neither saved state nor constructor arguments,
        // branch stays null and onCreateView fails on its first use.
        if (branch == null && savedInstanceState != null) {
            // Gson builds new Branch and Company objects from the stored JSON. After recreation,
            // the fragment therefore holds its own objects rather than the ones first passed in.
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both objects are stored as JSON text under "branch" and "company". Because the framework
        // rebuilds the fragment through the empty constructor, this is the only path by which they
        // survive recreation.
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("company", new Gson().toJson(company));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_store, container,
                false);
        // init must bind the views before getDataBranch and the hours builders write to them. init
        // also starts the asynchronous map setup.
        init(view);
        getDataBranch();

        // Each flag records whether at least one opening-time entry of that order type exists. The
        // strings are compared exactly, so "delivery" or "CURBSIDE" counts as none, and an entry
        // with a null order type throws here.
        boolean isCurbSide = false, isCollection = false, isDelivery = false;
        Collection<DayOpeningTime> dayOpeningTimes = branch.getDayOpeningTimes();
        for (DayOpeningTime item : dayOpeningTimes) {
            if (item.getOrderType().equals("DELIVERY")) {
                isDelivery = true;
            }
            if (item.getOrderType().equals("COLLECTION")) {
                isCollection = true;
            }
            if (item.getOrderType().equals("CURB-SIDE")) {
                isCurbSide = true;
            }
        }

        // The builders run curb-side, then collection, then delivery, and each overwrites the
        // shared day strings and TextViews when it finds an open day. Example: if curb-side and
        // collection both have hours but every delivery day is closed, the delivery builder only
        // hides its tab. The screen then keeps the collection hours with the collection tab
        // highlighted.
        if (isCurbSide) {
            tvCurbSide.setVisibility(View.VISIBLE);
            // The builder is called only when the type exists, because it indexes the first seven
            // entries of that type without checking the count.
            getOpenTimeCurbSide();
        } else {
            // A missing type removes its tab entirely, so the tab cannot be tapped into a builder
            // that would index an empty list.
            tvCurbSide.setVisibility(View.GONE);
        }
        if (isCollection) {
            tvCollection.setVisibility(View.VISIBLE);
            // Runs after curb-side, so any open collection day replaces the curb-side hours and
            // moves the highlight to the collection tab.
            getOpenTimeCollection();
        } else {
            tvCollection.setVisibility(View.GONE);
        }
        if (isDelivery) {
            tvDelivery.setVisibility(View.VISIBLE);
            // Runs last, so any open delivery day wins over both other types on the first display.
            getOpenTimeDelivery();
        } else {
            tvDelivery.setVisibility(View.GONE);
        }
        // Payment types and delivery zones do not depend on the selected tab, so they are built
        // once per inflated view.
        getPaymentType();
        getDeliveryZonez();
        return view;
    }

    /**
     * Binds every view field and connects the tabs and phone line to onClick. The map lookup at
     * the end needs a child SupportMapFragment under R.id.map in this layout, or getMapAsync is
     * called on null.
     */
    private void init(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvAddressLine = (TextView) view.findViewById(R.id.tv_address_line);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvDelivery = (TextView) view.findViewById(R.id.tv_delivery);
        tvCollection = (TextView) view.findViewById(R.id.tv_collection);
        tvCurbSide = (TextView) view.findViewById(R.id.tv_curb_side);
        tvOpenTimeMon = (TextView) view.findViewById(R.id.tv_open_time_monday);
        tvOpenTimeTue = (TextView) view.findViewById(R.id.tv_open_time_tuesday);
        tvOpenTimeWeb = (TextView) view.findViewById(R.id.tv_open_time_webnesday);
        tvOpenTimeThu = (TextView) view.findViewById(R.id.tv_open_time_thurday);
        tvOpenTimeFri = (TextView) view.findViewById(R.id.tv_open_time_friday);
        tvOpenTimeSat = (TextView) view.findViewById(R.id.tv_open_time_saturday);
        tvOpenTimeSun = (TextView) view.findViewById(R.id.tv_open_time_sunday);
        lnPaymentTypes = (LinearLayout) view.findViewById(R.id.ln_payment_type);
        lnDeliveryZones = (LinearLayout) view.findViewById(R.id.ln_delivery_zones);
        lnDeliveryZonesContainer = (LinearLayout) view.findViewById(R.id.ln_delivery_zones_container);
        listView = (NestedListView) view.findViewById(R.id.list_view);
        webView = (WebView) view.findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app. JavaScript is enabled before loadUrl so that it applies from the page's
        // first script.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.loadUrl("https://www.google.com/maps/d/u/0/embed?mid=15DF1csgWOGNoWd2ZifVEQD1KBZ0");
        // The three tabs and the phone line share this fragment as their listener, and onClick
        // tells them apart by reference.
        tvDelivery.setOnClickListener(this);
        tvCollection.setOnClickListener(this);
        tvCurbSide.setOnClickListener(this);
        tvPhone.setOnClickListener(this);
        // brand-specific fonts and layout
        if ("SAMPLE SHOP".equals("CLIENT A")) {
            Util.overrideFonts(getActivity(), view);
        }
        if ("SAMPLE SHOP".equals("CLIENT B")) {
            Util.overrideFontsBodoni(getActivity(), view);
        }
        if ("SAMPLE SHOP".equals("CLIENT C")) {
            Util.overrideFontsBaskerville(getActivity(), view);
        }
        if ("SAMPLE SHOP".equals("CLIENT A")) {
            lnDeliveryZones.setVisibility(View.GONE);
            lnDeliveryZonesContainer.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        if ("SAMPLE SHOP".equals("CLIENT D") || "SAMPLE SHOP".equals("CLIENT E")) {
            tvPhone.setVisibility(View.VISIBLE);
            tvPhone.setText("Tel: " + branch.getPhone());
        } else {
            tvPhone.setVisibility(View.GONE);
        }
        // getMapAsync returns at once and calls onMapReady later, on the main thread, when the map
        // is usable. onMapReady reads branch, which is already set by then.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        if ("SAMPLE SHOP".equals("CLIENT A")) {
            mapFragment.getView().setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places one marker at the branch coordinates and centres the camera on it. Nothing happens if
     * either coordinate is null or blank after stripping whitespace, and a non-numeric value
     * throws NumberFormatException from parseDouble.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Normal map type with the on-screen zoom buttons turned off. Gesture zoom is left at the
        // map's default.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        String lat = branch.getLatitude();
        String lng = branch.getLongitude();
        if (lat != null && lng != null) {
            // replaceAll with \s removes every whitespace character, so a value of only spaces or
            // tabs counts as missing. A padded value such as " 51.5 " passes this test, and
            // parseDouble then accepts it because it trims leading and trailing whitespace.
            if (!lat.replaceAll("\\s", "").equals("") && !lng.replaceAll("\\s", "").equals("")) {
                // Declared final so the anonymous task below can use it for both the marker and
                // the camera move.
                final LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                // The logo is downloaded in doInBackground so the network fetch stays off the main
                // thread. The marker is added only when the task finishes, so it appears after the
                // download completes or fails.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // A null result from this call selects the default marker in
                        // onPostExecute.
                        return Util.getBitmapFromURL(branch.getLocationWebLogoUrl());
                    }

                    @Override
                    protected void onPostExecute(Bitmap bm) {
                        if (bm != null) {
                            // The logo is scaled to a fixed 80 by 80 pixels regardless of its
                            // aspect ratio. The false flag turns off bilinear filtering.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 80, 80, false);
                            mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap)));
                        } else {
                            mMap.addMarker(new MarkerOptions().position(latLng));
                        }
                        // moveCamera jumps to zoom level 15 without animation. It runs in both
                        // branches, so the camera centres on the branch even without a logo.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    }
                }.execute();
            }
        }
    }

    /**
     * Fills the header from branch. The toString calls throw NullPointerException when any of the
     * three values is null, so all three must be present.
     */
    private void getDataBranch() {
        tvName.setText(branch.getName().toString());
        tvAddressLine.setText(branch.getAddressLine1().toString());
        tvPostCode.setText(branch.getPostCode().toString());
    }


    private void setTimeZone() {
        tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
        tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
        tvDelivery.setTextColor(getResources().getColor(R.color.white));
        tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
        int sizeDayOpeningTime = branch.getDayOpeningTimes().size();
        Collection<DayOpeningTime> dayOpeningTimes = branch.getDayOpeningTimes();
        DayOpeningTime dayOpeningTimeSun = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlots = dayOpeningTimeSun.getDayTimeSlots();
        if (dayTimeSlots.isEmpty()) {//Close
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvCollection.setTextColor(getResources().getColor(R.color.white));
        }
        if (sizeDayOpeningTime > 7) {
            DayOpeningTime dayOpeningTime = (DayOpeningTime) dayOpeningTimes.toArray()[7];
            Collection<DayTimeSlot> dayTimeSlotsColection = dayOpeningTime.getDayTimeSlots();
            if (dayTimeSlotsColection.isEmpty()) {//Close
                tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
                tvDelivery.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            tvCollection.setVisibility(View.GONE);
        }
        if (sizeDayOpeningTime > 21) {
            DayOpeningTime dayOpeningTime = (DayOpeningTime) dayOpeningTimes.toArray()[21];
            Collection<DayTimeSlot> dayTimeSlotsColection = dayOpeningTime.getDayTimeSlots();
            if ((dayOpeningTime.getOrderType().equals("CURB-SIDE")) && dayTimeSlotsColection.size() > 0) {
                tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time);
                tvDelivery.setTextColor(getResources().getColor(R.color.tab_color_default));
                tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
                tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
                tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time_enable);
                tvCurbSide.setTextColor(getResources().getColor(R.color.white));
                tvCurbSide.setVisibility(View.VISIBLE);
            }
        } else {
            tvCurbSide.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the seven delivery-hours strings and, if any day is open, shows them and highlights
     * the delivery tab. DELIVERY entries are taken in the branch's iteration order: the first goes
     * to openTimeSun and the next six to the following days. At least seven are required, or a
     * toArray index throws ArrayIndexOutOfBoundsException. Each day is read together with the
     * entry after it, and Saturday with the first entry, so an overnight run can be joined across
     * midnight.
     */
    private void getOpenTimeDelivery() {
        // Example: a day whose only slot runs 0:00 to 3:00 keeps this value, because that slot is
        // skipped below and neither format branch runs for it.
        openTimeMon = openTimeTue = openTimeWeb = openTimeThu = openTimeFri = openTimeSat = openTimeSun = getString(R.string.store_close);
        // Pads minutes to two digits only. Hours are concatenated as plain ints, so 9 hours 5
        // minutes reads "9:05" and midnight reads "0:00".
        NumberFormat formatter = new DecimalFormat("00");
        // A LinkedList keeps the insertion order of the filter below, and that order is what
        // assigns each index to a weekday.
        Collection<DayOpeningTime> listTemp = new LinkedList<>();
        Collection<DayOpeningTime> dayOpeningTimes = branch.getDayOpeningTimes();
        for (DayOpeningTime item : dayOpeningTimes) { // Just get type DELIVERY
            if (item.getOrderType().equals("DELIVERY")) {
                listTemp.add(item);
            }
        }

        // toArray builds a new array on each call. Index 0 feeds openTimeSun, and index 1 is used
        // only to look for a 0:00 continuation.
        DayOpeningTime dayOpeningTimeSun = (DayOpeningTime) listTemp.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) listTemp.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotsSun = dayOpeningTimeSun.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        // An empty slot list goes straight to the closed string. The next entry's slots are only
        // consulted when this day has slots.
        if (!dayTimeSlotsSun.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeSun = null;
            DayTimeSlot dayLongDTimeSunNext = null;
            // Each slot falls into one of three cases. A slot closing exactly at 24:00 is held
            // aside to be joined with the next day, a slot starting at 0:00 is dropped, and any
            // other slot is kept as is. A slot spanning 0:00 to 24:00 takes the first case,
            // because that test comes first.
            for (DayTimeSlot item : dayTimeSlotsSun) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    // Searches the next entry for a slot starting at 0:00. When several match, the
                    // last one in iteration order wins, and the search runs again for every 24:00
                    // slot of this day.
                    for (DayTimeSlot itemNext : dayTimeSlotsSunNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeSunNext = itemNext;
                        }
                    }
                    // If this day has more than one slot closing at 24:00, only the last one seen
                    // is kept and the earlier ones vanish from the display.
                    dayLongDTimeSun = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) { // slots starting at 0:00 continue the previous day
                    listThTemp.add(item);
                }
            }
            // The joined slot takes its start from today's 24:00 slot and its close from the next
            // day's 0:00 slot, and it is appended after the regular slots. Example: Sunday
            // 11:00-14:00 and 18:00-24:00, with Monday 0:00-2:30, gives the list [11:00-14:00,
            // 18:00-2:30] and the text "11:00 - 14:00 | 18:00 - 2:30".
            if (dayLongDTimeSun != null && dayLongDTimeSunNext != null) { // NEXT DAY RUN LONG
                // A new DayTimeSlot is built so neither source slot is modified. Only its id,
                // start and closing fields are set.
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeSun.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeSun.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeSun.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeSunNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeSunNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeSun != null && dayLongDTimeSunNext == null) { // LONG DELIVERY LESS THAN 24H
                // With no 0:00 continuation on the next entry, the 24:00 slot is shown unchanged,
                // so the text ends in "24:00".
                listThTemp.add(dayLongDTimeSun);
            }
            // Only the first two slots in the list reach the display, and any third slot is
            // dropped. Because the joined overnight slot is appended last, a day with two regular
            // slots plus an overnight run shows only the two regular ones.
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeSun = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                // Two slots are joined with " | " in list order. That order follows the source
                // collection's iteration, not start time.
                openTimeSun = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeSun = getString(R.string.store_close);

        }

        // Monday pairs index 1 with index 2 and repeats the Sunday logic with its own local names,
        // writing openTimeMon.
        DayOpeningTime dayOpeningTimeMon = (DayOpeningTime) listTemp.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) listTemp.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotsMon = dayOpeningTimeMon.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsMonNext = dayOpeningTimeMonNext.getDayTimeSlots();
        if (!dayTimeSlotsMon.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeMon = null;
            DayTimeSlot dayLongDTimeMonNext = null;
            for (DayTimeSlot item : dayTimeSlotsMon) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    // Monday's continuation comes from index 2. The same 0:00 slot is dropped
                    // again when the Tuesday block reads index 2 as its own day.
                    for (DayTimeSlot itemNext : dayTimeSlotsMonNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeMonNext = itemNext;
                        }
                    }
                    dayLongDTimeMon = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeMon != null && dayLongDTimeMonNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeMon.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeMon.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeMon.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeMonNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeMonNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeMon != null && dayLongDTimeMonNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeMon);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                // Single-slot text is start hour, colon, two-digit minute, " - ", then the same
                // for the close. Example: 7:30 to 21:00 reads "7:30 - 21:00".
                openTimeMon = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeMon = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeMon = getString(R.string.store_close);
        }

        // Index 2 with index 3 feeds openTimeTue through the same filtering, joining and two-slot
        // formatting.
        DayOpeningTime dayOpeningTimeTue = (DayOpeningTime) listTemp.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) listTemp.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotsTue = dayOpeningTimeTue.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsTueNext = dayOpeningTimeTueNext.getDayTimeSlots();
        if (!dayTimeSlotsTue.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeTue = null;
            DayTimeSlot dayLongDTimeTueNext = null;
            for (DayTimeSlot item : dayTimeSlotsTue) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsTueNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeTueNext = itemNext;
                        }
                    }
                    dayLongDTimeTue = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeTue != null && dayLongDTimeTueNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeTue.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeTue.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeTue.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeTueNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeTueNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeTue != null && dayLongDTimeTueNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeTue);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeTue = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeTue = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }

        // Index 3 with index 4 feeds openTimeWeb, which ends up in tvOpenTimeWeb.
        DayOpeningTime dayOpeningTimeWed = (DayOpeningTime) listTemp.toArray()[3];
        DayOpeningTime dayOpeningTimeWedNext = (DayOpeningTime) listTemp.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotsWed = dayOpeningTimeWed.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsWedNext = dayOpeningTimeWedNext.getDayTimeSlots();
        if (!dayTimeSlotsWed.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeWed = null;
            DayTimeSlot dayLongDTimeWedNext = null;
            for (DayTimeSlot item : dayTimeSlotsWed) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsWedNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeWedNext = itemNext;
                        }
                    }
                    dayLongDTimeWed = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeWed != null && dayLongDTimeWedNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeWed.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeWed.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeWed.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeWedNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeWedNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeWed != null && dayLongDTimeWedNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeWed);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeWeb = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeWeb = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }

        // Index 4 with index 5 feeds openTimeThu.
        DayOpeningTime dayOpeningTimeThu = (DayOpeningTime) listTemp.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) listTemp.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotsThu = dayOpeningTimeThu.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsThuNext = dayOpeningTimeThuNext.getDayTimeSlots();
        if (!dayTimeSlotsThu.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeThu = null;
            DayTimeSlot dayLongDTimeThuNext = null;
            for (DayTimeSlot item : dayTimeSlotsThu) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsThuNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeThuNext = itemNext;
                        }
                    }
                    dayLongDTimeThu = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeThu != null && dayLongDTimeThuNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeThu.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeThu.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeThu.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeThuNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeThuNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeThu != null && dayLongDTimeThuNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeThu);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeThu = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeThu = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Index 5 with index 6 feeds openTimeFri. Index 6 is the last entry that must exist.
        DayOpeningTime dayOpeningTimeFri = (DayOpeningTime) listTemp.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) listTemp.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotsFri = dayOpeningTimeFri.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsFriNext = dayOpeningTimeFriNext.getDayTimeSlots();
        if (!dayTimeSlotsFri.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeFri = null;
            DayTimeSlot dayLongDTimeFriNext = null;
            for (DayTimeSlot item : dayTimeSlotsFri) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsFriNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeFriNext = itemNext;
                        }
                    }
                    dayLongDTimeFri = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeFri != null && dayLongDTimeFriNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeFri.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeFri.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeFri.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeFriNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeFriNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeFri != null && dayLongDTimeFriNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeFri);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeFri = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeFri = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Saturday's next day wraps to index 0. A Saturday 24:00 slot therefore joins the first
        // entry's 0:00 slot, the same slot the Sunday block dropped at the start.
        DayOpeningTime dayOpeningTimeSat = (DayOpeningTime) listTemp.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) listTemp.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotsSat = dayOpeningTimeSat.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsSatNext = dayOpeningTimeSatNext.getDayTimeSlots();
        if (!dayTimeSlotsSat.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeSat = null;
            DayTimeSlot dayLongDTimeSatNext = null;
            for (DayTimeSlot item : dayTimeSlotsSat) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsSatNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeSatNext = itemNext;
                        }
                    }
                    dayLongDTimeSat = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            // Example: Saturday 20:00-24:00, with the first entry holding 0:00-4:00, reads "20:00
            // - 4:00".
            if (dayLongDTimeSat != null && dayLongDTimeSatNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeSat.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeSat.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeSat.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeSatNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeSatNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeSat != null && dayLongDTimeSatNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeSat);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeSat = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeSat = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        // The tab is hidden only when all seven days equal the store_close string. Any day with
        // opening hours keeps the tab visible.
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close)) && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close)) &&
                openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close)) && openTimeSun.equals(getString(R.string.store_close))) {
            // Only the tab is hidden here. The seven day TextViews keep whatever an earlier
            // builder wrote, so another type's hours stay visible.
            tvDelivery.setVisibility(View.GONE);
        } else {
            // Highlighting swaps background drawable and text colour on all three tabs, so after
            // this branch the delivery tab is the only one with the enabled look.
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time);
            tvDelivery.setTextColor(getResources().getColor(R.color.white));
            tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCurbSide.setTextColor(getResources().getColor(R.color.tab_color_default));
            // Day texts are written only in this branch, after the highlight, so a builder that
            // finds every day closed leaves them untouched.
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);
            if("SAMPLE SHOP".equals("CLIENT F"))
            {
                tvOpenTimeMon.setText(Util.toPersianNumber(openTimeMon));
                tvOpenTimeTue.setText(Util.toPersianNumber(openTimeTue));
                tvOpenTimeWeb.setText(Util.toPersianNumber(openTimeWeb));
                tvOpenTimeThu.setText(Util.toPersianNumber(openTimeThu));
                tvOpenTimeFri.setText(Util.toPersianNumber(openTimeFri));
                tvOpenTimeSat.setText(Util.toPersianNumber(openTimeSat));
                tvOpenTimeSun.setText(Util.toPersianNumber(openTimeSun));
            }
        }
    }

    /**
     * Same algorithm as the delivery builder, but over COLLECTION entries, and its visible branch
     * highlights the collection tab. It runs from onCreateView between the curb-side and delivery
     * builders, and again on each collection tab tap. The seven-entry requirement applies to
     * COLLECTION entries on their own.
     */
    private void getOpenTimeCollection() {
        // The reset discards the strings the curb-side builder left in the shared fields. The
        // TextViews are not reset, only the strings.
        openTimeMon = openTimeTue = openTimeWeb = openTimeThu = openTimeFri = openTimeSat = openTimeSun = getString(R.string.store_close);
        NumberFormat formatter = new DecimalFormat("00");
        Collection<DayOpeningTime> listTemp = new LinkedList<>();
        Collection<DayOpeningTime> dayOpeningTimes = branch.getDayOpeningTimes();
        for (DayOpeningTime item : dayOpeningTimes) { // Just get type COLLECTION
            if (item.getOrderType().equals("COLLECTION")) {
                listTemp.add(item);
            }
        }

        // Index 0 is counted within the COLLECTION subset, not the whole branch list. Types may
        // therefore be interleaved in getDayOpeningTimes as long as each type's own entries are in
        // day order.
        DayOpeningTime dayOpeningTimeSun = (DayOpeningTime) listTemp.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) listTemp.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotsSun = dayOpeningTimeSun.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        if (!dayTimeSlotsSun.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeSun = null;
            DayTimeSlot dayLongDTimeSunNext = null;
            for (DayTimeSlot item : dayTimeSlotsSun) {
                // A close of exactly 24:00 is the only trigger for joining. A slot closing at
                // 23:59 is kept as an ordinary slot and never joined with the next day.
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsSunNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeSunNext = itemNext;
                        }
                    }
                    dayLongDTimeSun = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) { // slots starting at 0:00 continue the previous day
                    listThTemp.add(item);
                }
            }
            // Example: collection Sunday 17:00-24:00 plus Monday 0:00-1:15 becomes one slot shown
            // as "17:00 - 1:15". Monday's own 0:00 slot is then skipped in the Monday block.
            if (dayLongDTimeSun != null && dayLongDTimeSunNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeSun.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeSun.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeSun.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeSunNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeSunNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeSun != null && dayLongDTimeSunNext == null) { // LONG DELIVERY LESS THAN 24H
                // The unjoined slot keeps its 24:00 close, so the day reads, for example, "20:00 -
                // 24:00".
                listThTemp.add(dayLongDTimeSun);
            }
            // If every slot of the day was a 0:00 continuation, the list is empty, neither branch
            // runs, and Sunday keeps the closed string set at the top.
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeSun = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeSun = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeSun = getString(R.string.store_close);

        }

        // Monday block for collection: index 1 is the day and index 2 is searched for a 0:00
        // continuation.
        DayOpeningTime dayOpeningTimeMon = (DayOpeningTime) listTemp.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) listTemp.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotsMon = dayOpeningTimeMon.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsMonNext = dayOpeningTimeMonNext.getDayTimeSlots();
        if (!dayTimeSlotsMon.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeMon = null;
            DayTimeSlot dayLongDTimeMonNext = null;
            for (DayTimeSlot item : dayTimeSlotsMon) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    // A 0:00 slot found here only extends Monday's 24:00 slot. On its own day,
                    // index 2, the same slot is filtered out.
                    for (DayTimeSlot itemNext : dayTimeSlotsMonNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeMonNext = itemNext;
                        }
                    }
                    dayLongDTimeMon = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeMon != null && dayLongDTimeMonNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeMon.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeMon.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeMon.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeMonNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeMonNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeMon != null && dayLongDTimeMonNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeMon);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeMon = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeMon = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeMon = getString(R.string.store_close);
        }

        // Tuesday block: index 2 with index 3, writing openTimeTue.
        DayOpeningTime dayOpeningTimeTue = (DayOpeningTime) listTemp.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) listTemp.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotsTue = dayOpeningTimeTue.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsTueNext = dayOpeningTimeTueNext.getDayTimeSlots();
        if (!dayTimeSlotsTue.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeTue = null;
            DayTimeSlot dayLongDTimeTueNext = null;
            for (DayTimeSlot item : dayTimeSlotsTue) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsTueNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeTueNext = itemNext;
                        }
                    }
                    dayLongDTimeTue = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeTue != null && dayLongDTimeTueNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeTue.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeTue.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeTue.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeTueNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeTueNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeTue != null && dayLongDTimeTueNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeTue);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeTue = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeTue = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }

        // Index 3 with index 4, written to openTimeWeb and later to tvOpenTimeWeb.
        DayOpeningTime dayOpeningTimeWed = (DayOpeningTime) listTemp.toArray()[3];
        DayOpeningTime dayOpeningTimeWedNext = (DayOpeningTime) listTemp.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotsWed = dayOpeningTimeWed.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsWedNext = dayOpeningTimeWedNext.getDayTimeSlots();
        if (!dayTimeSlotsWed.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeWed = null;
            DayTimeSlot dayLongDTimeWedNext = null;
            for (DayTimeSlot item : dayTimeSlotsWed) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsWedNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeWedNext = itemNext;
                        }
                    }
                    dayLongDTimeWed = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeWed != null && dayLongDTimeWedNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeWed.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeWed.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeWed.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeWedNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeWedNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeWed != null && dayLongDTimeWedNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeWed);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeWeb = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeWeb = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }

        // Index 4 with index 5 for openTimeThu.
        DayOpeningTime dayOpeningTimeThu = (DayOpeningTime) listTemp.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) listTemp.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotsThu = dayOpeningTimeThu.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsThuNext = dayOpeningTimeThuNext.getDayTimeSlots();
        if (!dayTimeSlotsThu.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeThu = null;
            DayTimeSlot dayLongDTimeThuNext = null;
            for (DayTimeSlot item : dayTimeSlotsThu) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsThuNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeThuNext = itemNext;
                        }
                    }
                    dayLongDTimeThu = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeThu != null && dayLongDTimeThuNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeThu.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeThu.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeThu.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeThuNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeThuNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeThu != null && dayLongDTimeThuNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeThu);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeThu = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeThu = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Index 5 with index 6 for openTimeFri.
        DayOpeningTime dayOpeningTimeFri = (DayOpeningTime) listTemp.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) listTemp.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotsFri = dayOpeningTimeFri.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsFriNext = dayOpeningTimeFriNext.getDayTimeSlots();
        if (!dayTimeSlotsFri.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeFri = null;
            DayTimeSlot dayLongDTimeFriNext = null;
            for (DayTimeSlot item : dayTimeSlotsFri) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsFriNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeFriNext = itemNext;
                        }
                    }
                    dayLongDTimeFri = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeFri != null && dayLongDTimeFriNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeFri.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeFri.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeFri.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeFriNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeFriNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeFri != null && dayLongDTimeFriNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeFri);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeFri = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeFri = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Saturday wraps to index 0 for its continuation, as in the delivery builder.
        DayOpeningTime dayOpeningTimeSat = (DayOpeningTime) listTemp.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) listTemp.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotsSat = dayOpeningTimeSat.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsSatNext = dayOpeningTimeSatNext.getDayTimeSlots();
        if (!dayTimeSlotsSat.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeSat = null;
            DayTimeSlot dayLongDTimeSatNext = null;
            for (DayTimeSlot item : dayTimeSlotsSat) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsSatNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeSatNext = itemNext;
                        }
                    }
                    dayLongDTimeSat = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeSat != null && dayLongDTimeSatNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeSat.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeSat.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeSat.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeSatNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeSatNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeSat != null && dayLongDTimeSatNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeSat);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeSat = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeSat = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        // When every collection day is closed, only the collection tab disappears. The curb-side
        // hours and highlight set just before in onCreateView stay on screen.
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close)) && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close)) &&
                openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close)) && openTimeSun.equals(getString(R.string.store_close))) {
            tvCollection.setVisibility(View.GONE);
        } else {
            // The collection tab gets the enabled drawable and white text, and the other two get
            // the default drawable and colour.
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time);
            tvDelivery.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCollection.setTextColor(getResources().getColor(R.color.white));
            tvCurbSide.setTextColor(getResources().getColor(R.color.tab_color_default));
            // These writes replace any curb-side hours that onCreateView showed a moment earlier.
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);

            if("SAMPLE SHOP".equals("CLIENT F"))
            {
                tvOpenTimeMon.setText(Util.toPersianNumber(openTimeMon));
                tvOpenTimeTue.setText(Util.toPersianNumber(openTimeTue));
                tvOpenTimeWeb.setText(Util.toPersianNumber(openTimeWeb));
                tvOpenTimeThu.setText(Util.toPersianNumber(openTimeThu));
                tvOpenTimeFri.setText(Util.toPersianNumber(openTimeFri));
                tvOpenTimeSat.setText(Util.toPersianNumber(openTimeSat));
                tvOpenTimeSun.setText(Util.toPersianNumber(openTimeSun));
            }

        }
    }

    /**
     * Curb-side version of the hours builder. It runs first in onCreateView and on every curb-side
     * tab tap, requires seven CURB-SIDE entries, and, when any day is open, highlights the
     * curb-side tab and writes the day texts.
     */
    private void getOpenTimeCurbSide() {
        // On a tab tap, this reset overwrites whatever the previously shown type left in the
        // shared strings.
        openTimeMon = openTimeTue = openTimeWeb = openTimeThu = openTimeFri = openTimeSat = openTimeSun = getString(R.string.store_close);
        NumberFormat formatter = new DecimalFormat("00");
        Collection<DayOpeningTime> listTemp = new LinkedList<>();
        Collection<DayOpeningTime> dayOpeningTimes = branch.getDayOpeningTimes();
        for (DayOpeningTime item : dayOpeningTimes) { // Just get type CURB-SIDE
            if (item.getOrderType().equals("CURB-SIDE")) {
                listTemp.add(item);
            }
        }

        // The subset is rebuilt from branch on every call, so a tap reads branch's current opening
        // times.
        DayOpeningTime dayOpeningTimeSun = (DayOpeningTime) listTemp.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) listTemp.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotsSun = dayOpeningTimeSun.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        if (!dayTimeSlotsSun.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeSun = null;
            DayTimeSlot dayLongDTimeSunNext = null;
            for (DayTimeSlot item : dayTimeSlotsSun) {
                // Worked case: a slot of 0:00-24:00 here, with 0:00-24:00 on the next entry, is
                // treated as overnight. It is joined with the next slot and shown as "0:00 -
                // 24:00".
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsSunNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeSunNext = itemNext;
                        }
                    }
                    dayLongDTimeSun = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) { // slots starting at 0:00 continue the previous day
                    listThTemp.add(item);
                }
            }
            // The joined slot carries this day's dayOpeningTimeId, although only its times are
            // read when formatting.
            if (dayLongDTimeSun != null && dayLongDTimeSunNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeSun.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeSun.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeSun.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeSunNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeSunNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeSun != null && dayLongDTimeSunNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeSun);
            }
            // Single-slot case, e.g. a start of 10:00 and a close of 13:45 reads "10:00 - 13:45".
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeSun = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeSun = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeSun = getString(R.string.store_close);
        }

        // Monday curb-side: index 1 with index 2.
        DayOpeningTime dayOpeningTimeMon = (DayOpeningTime) listTemp.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) listTemp.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotsMon = dayOpeningTimeMon.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsMonNext = dayOpeningTimeMonNext.getDayTimeSlots();
        if (!dayTimeSlotsMon.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeMon = null;
            DayTimeSlot dayLongDTimeMonNext = null;
            for (DayTimeSlot item : dayTimeSlotsMon) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsMonNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeMonNext = itemNext;
                        }
                    }
                    dayLongDTimeMon = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeMon != null && dayLongDTimeMonNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeMon.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeMon.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeMon.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeMonNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeMonNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeMon != null && dayLongDTimeMonNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeMon);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeMon = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeMon = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeMon = getString(R.string.store_close);
        }

        // Tuesday curb-side: index 2 with index 3.
        DayOpeningTime dayOpeningTimeTue = (DayOpeningTime) listTemp.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) listTemp.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotsTue = dayOpeningTimeTue.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsTueNext = dayOpeningTimeTueNext.getDayTimeSlots();
        if (!dayTimeSlotsTue.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeTue = null;
            DayTimeSlot dayLongDTimeTueNext = null;
            for (DayTimeSlot item : dayTimeSlotsTue) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsTueNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeTueNext = itemNext;
                        }
                    }
                    dayLongDTimeTue = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeTue != null && dayLongDTimeTueNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeTue.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeTue.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeTue.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeTueNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeTueNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeTue != null && dayLongDTimeTueNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeTue);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeTue = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeTue = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }

        // Index 3 with index 4 into openTimeWeb.
        DayOpeningTime dayOpeningTimeWed = (DayOpeningTime) listTemp.toArray()[3];
        DayOpeningTime dayOpeningTimeWedNext = (DayOpeningTime) listTemp.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotsWed = dayOpeningTimeWed.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsWedNext = dayOpeningTimeWedNext.getDayTimeSlots();
        if (!dayTimeSlotsWed.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeWed = null;
            DayTimeSlot dayLongDTimeWedNext = null;
            for (DayTimeSlot item : dayTimeSlotsWed) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsWedNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeWedNext = itemNext;
                        }
                    }
                    dayLongDTimeWed = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeWed != null && dayLongDTimeWedNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeWed.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeWed.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeWed.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeWedNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeWedNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeWed != null && dayLongDTimeWedNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeWed);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeWeb = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeWeb = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }

        // Index 4 with index 5 into openTimeThu.
        DayOpeningTime dayOpeningTimeThu = (DayOpeningTime) listTemp.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) listTemp.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotsThu = dayOpeningTimeThu.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsThuNext = dayOpeningTimeThuNext.getDayTimeSlots();
        if (!dayTimeSlotsThu.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeThu = null;
            DayTimeSlot dayLongDTimeThuNext = null;
            for (DayTimeSlot item : dayTimeSlotsThu) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsThuNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeThuNext = itemNext;
                        }
                    }
                    dayLongDTimeThu = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeThu != null && dayLongDTimeThuNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeThu.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeThu.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeThu.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeThuNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeThuNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeThu != null && dayLongDTimeThuNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeThu);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeThu = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeThu = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Index 5 with index 6 into openTimeFri.
        DayOpeningTime dayOpeningTimeFri = (DayOpeningTime) listTemp.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) listTemp.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotsFri = dayOpeningTimeFri.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsFriNext = dayOpeningTimeFriNext.getDayTimeSlots();
        if (!dayTimeSlotsFri.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeFri = null;
            DayTimeSlot dayLongDTimeFriNext = null;
            for (DayTimeSlot item : dayTimeSlotsFri) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsFriNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeFriNext = itemNext;
                        }
                    }
                    dayLongDTimeFri = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeFri != null && dayLongDTimeFriNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeFri.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeFri.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeFri.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeFriNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeFriNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeFri != null && dayLongDTimeFriNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeFri);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeFri = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeFri = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Saturday curb-side pairs index 6 with index 0.
        DayOpeningTime dayOpeningTimeSat = (DayOpeningTime) listTemp.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) listTemp.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotsSat = dayOpeningTimeSat.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotsSatNext = dayOpeningTimeSatNext.getDayTimeSlots();
        if (!dayTimeSlotsSat.isEmpty()) {
            Collection<DayTimeSlot> listThTemp = new LinkedList<>();
            DayTimeSlot dayLongDTimeSat = null;
            DayTimeSlot dayLongDTimeSatNext = null;
            for (DayTimeSlot item : dayTimeSlotsSat) {
                if (item.getClosingHour() == 24 && item.getClosingMinute() == 0) {
                    for (DayTimeSlot itemNext : dayTimeSlotsSatNext) {
                        if (itemNext.getStartHour() == 0 && itemNext.getStartMinute() == 0) {
                            dayLongDTimeSatNext = itemNext;
                        }
                    }
                    dayLongDTimeSat = item;
                } else if (item.getStartHour() != 0 || item.getStartMinute() != 0) {
                    listThTemp.add(item);
                }
            }
            if (dayLongDTimeSat != null && dayLongDTimeSatNext != null) { // NEXT DAY RUN LONG
                DayTimeSlot dayTimeSlot = new DayTimeSlot();
                dayTimeSlot.setDayOpeningTimeId(dayLongDTimeSat.getDayOpeningTimeId());
                dayTimeSlot.setStartHour(dayLongDTimeSat.getStartHour());
                dayTimeSlot.setStartMinute(dayLongDTimeSat.getStartMinute());

                dayTimeSlot.setClosingHour(dayLongDTimeSatNext.getClosingHour());
                dayTimeSlot.setClosingMinute(dayLongDTimeSatNext.getClosingMinute());
                listThTemp.add(dayTimeSlot);
            } else if (dayLongDTimeSat != null && dayLongDTimeSatNext == null) { // LONG DELIVERY LESS THAN 24H
                listThTemp.add(dayLongDTimeSat);
            }
            if (listThTemp.size() == 1) { //Open time 1
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                openTimeSat = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute());
            } else if (listThTemp.size() > 1) {//Open time 2
                DayTimeSlot dayTimeSlot1 = (DayTimeSlot) listThTemp.toArray()[0];
                DayTimeSlot dayTimeSlot2 = (DayTimeSlot) listThTemp.toArray()[1];
                openTimeSat = dayTimeSlot1.getStartHour() + ":" + formatter.format(dayTimeSlot1.getStartMinute()) + " - " + dayTimeSlot1.getClosingHour() + ":" + formatter.format(dayTimeSlot1.getClosingMinute()) + " | "
                        + dayTimeSlot2.getStartHour() + ":" + formatter.format(dayTimeSlot2.getStartMinute()) + " - " + dayTimeSlot2.getClosingHour() + ":" + formatter.format(dayTimeSlot2.getClosingMinute());
            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close)) && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close)) &&
                openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close)) && openTimeSun.equals(getString(R.string.store_close))) {
            // If every curb-side day is closed, only the tab goes away. On the first build the day
            // TextViews keep whatever they held from the inflated layout until the collection or
            // delivery builder writes them.
            tvCurbSide.setVisibility(View.GONE);
        } else {
            // On the first build, this highlight stands only if the collection and delivery
            // builders that follow are skipped or find every day closed.
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvDelivery.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCurbSide.setTextColor(getResources().getColor(R.color.white));
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);

            if("SAMPLE SHOP".equals("CLIENT F"))
            {
                tvOpenTimeMon.setText(Util.toPersianNumber(openTimeMon));
                tvOpenTimeTue.setText(Util.toPersianNumber(openTimeTue));
                tvOpenTimeWeb.setText(Util.toPersianNumber(openTimeWeb));
                tvOpenTimeThu.setText(Util.toPersianNumber(openTimeThu));
                tvOpenTimeFri.setText(Util.toPersianNumber(openTimeFri));
                tvOpenTimeSat.setText(Util.toPersianNumber(openTimeSat));
                tvOpenTimeSun.setText(Util.toPersianNumber(openTimeSun));
            }

        }
    }

    /**
     * Lists each distinct payment type once, in the order first met, as a TextView appended to
     * lnPaymentTypes. Null entries are skipped, and the check compares type strings with equals,
     * so "CASH" and "cash" appear as two lines.
     */
    private void getPaymentType() {
        ArrayList<String> stringPaymentMethods = new ArrayList<>();
        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
        // The collection is turned into an array on each pass to index it, so i follows the
        // collection's iteration order.
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
            if (paymentMethod != null) {
                // contains checks only the type string, so two PaymentMethod entries with the same
                // type produce a single line.
                if (!stringPaymentMethods.contains(paymentMethod.getPaymentType())) {
                    stringPaymentMethods.add(paymentMethod.getPaymentType());
                }
            }
        }
        for (String item : stringPaymentMethods) {
            // New wrap-content LayoutParams for each row, so each line sizes to its text inside
            // the LinearLayout.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView tvPayMethod = new TextView(getActivity());
            tvPayMethod.setLayoutParams(layoutParams);
            // CASH and CARD are shown through string resources. Any other type string is shown as
            // is after the " - " prefix, e.g. a type "VOUCHER" reads " - VOUCHER".
            if (item.equals("CASH")) {
                tvPayMethod.setText(" - " + getResources().getString(R.string.cash));
            } else if (item.equals("CARD")) {
                tvPayMethod.setText(" - " + getResources().getString(R.string.card));
            } else {
                tvPayMethod.setText(" - " + item);
            }
            // setTextSize with one argument takes scaled pixels, so the size follows the user's
            // font scale.
            tvPayMethod.setTextSize(16);
            // The colour is read through getActivity, which needs the fragment attached.
            // getPaymentType only runs inside onCreateView, where it is.
            tvPayMethod.setTextColor(getActivity().getResources().getColor(R.color.black));
            // Rows are appended and never cleared. Each onCreateView inflates a fresh layout, so
            // rows from an earlier view are not added to the new one.
            lnPaymentTypes.addView(tvPayMethod);
        }
        if ("SAMPLE SHOP".equals("CLIENT A")) {
            Util.overrideFonts(getActivity(), lnPaymentTypes);
        }
        if ("SAMPLE SHOP".equals("CLIENT B")) {
            Util.overrideFontsBodoni(getActivity(), lnPaymentTypes);
        }
        if ("SAMPLE SHOP".equals("CLIENT C")) {
            Util.overrideFontsBaskerville(getActivity(), lnPaymentTypes);
        }
    }

    /**
     * Shows the zone list only when branch has at least one zone and the company zone type is not
     * CITYPOLYGON, POLYGON, RADIUS_KILOMETRES or RADIUS_MILES. Otherwise both zone layouts are
     * hidden.
     */
    private void getDeliveryZonez() {
        Collection<DeliveryZone> deliveryZones = branch.getDeliveryZones();
        if (deliveryZones != null) {
            // size() == 0 is tested first, so company's zone type is only read when zones exist,
            // and with zones present a null zone type throws NullPointerException. Example: type
            // ZIPCODE with three zones shows three rows, while RADIUS_MILES with the same zones
            // hides the section.
            if (deliveryZones.size() == 0 || company.getDeliveryZoneType().equals("CITYPOLYGON")
                    || company.getDeliveryZoneType().equals("POLYGON")
                    || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                    || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                lnDeliveryZonesContainer.setVisibility(View.GONE);
                lnDeliveryZones.setVisibility(View.GONE);
            } else {
                DeliveryTimeZonesAdapter adapter = new DeliveryTimeZonesAdapter(getActivity(), deliveryZones);
                listView.setAdapter(adapter);
                // Disabled after the adapter is set, so the rows only display.
                listView.setEnabled(false);
            }
        } else {
            lnDeliveryZonesContainer.setVisibility(View.GONE);
            lnDeliveryZones.setVisibility(View.GONE);
        }
    }

    /**
     * Each tab tap rebuilds that type's hours from branch and moves the highlight. A tab can only
     * be tapped when onCreateView left it visible, which also means its type has at least one
     * entry. The phone line starts the permission-gated call.
     */
    @Override
    public void onClick(View v) {
        if (v == tvDelivery) {
            getOpenTimeDelivery();
        } else if (v == tvCollection) {
            getOpenTimeCollection();
        } else if (v == tvCurbSide) {
            getOpenTimeCurbSide();
        } else if (v == tvPhone) {
            // The number is used only on the already-granted path. If permission must be requested
            // first, the result handler reads branch.getPhone() itself.
            checkPerCallSuport(branch.getPhone());
        }
    }

    /**
     * Feeds the delivery-zone list, one row per zone showing its label, minimum order and fee
     * wording. It reads company and getResources from the enclosing fragment, so it depends on
     * fragment state beyond its constructor arguments.
     */
    private class DeliveryTimeZonesAdapter extends BaseAdapter {
        private Context context;
        private Collection<DeliveryZone> deliveryZones;

        /**
         * Keeps the context used for inflating rows and the zone collection whose iteration order
         * sets the row order.
         */
        public DeliveryTimeZonesAdapter(Context context, Collection<DeliveryZone> deliveryZones) {
            this.context = context;
            this.deliveryZones = deliveryZones;
        }

        @Override
        public int getCount() {
            // A null collection counts as zero rows. getDeliveryZonez only creates the adapter
            // with a non-null, non-empty collection.
            return deliveryZones == null ? 0 : deliveryZones.size();
        }

        @Override
        public DeliveryZone getItem(int position) {
            // The position follows the collection's iteration order. The array is rebuilt on every
            // call, and getView calls this several times per row.
            return (DeliveryZone) deliveryZones.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        /**
         * Standard view-holder reuse: a row is inflated and its four TextViews cached in the tag
         * only when convertView is null. Otherwise the cached holder is taken from the recycled
         * row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_delivery_timezones, parent, false);
                holder.tvZone = (TextView) convertView.findViewById(R.id.tv_zone);
                holder.tvPostCode = (TextView) convertView.findViewById(R.id.tv_post_code);
                holder.tvDeliveryFee = (TextView) convertView.findViewById(R.id.tv_delivery_fee);
                holder.tvMinDelivery = (TextView) convertView.findViewById(R.id.tv_min_delivery);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if ("SAMPLE SHOP".equals("CLIENT A")) {
                Util.overrideFonts(context, convertView);
            }
            if ("SAMPLE SHOP".equals("CLIENT B")) {
                Util.overrideFontsBodoni(context, convertView);
            }
            if ("SAMPLE SHOP".equals("CLIENT C")) {
                Util.overrideFontsBaskerville(context, convertView);
            }
            // The row label depends on company zone type. CITYAREA writes area/city and sets the
            // zone caption, ZIPCODE writes the zip code, ZIPCODE2 writes the two zip parts joined
            // by a space, and any other type writes the zone name. Only the CITYAREA case writes
            // tvZone.
            if (company.getDeliveryZoneType().equals("CITYAREA")) {
                holder.tvZone.setText(getResources().getString(R.string.zones));
                holder.tvPostCode.setText(getItem(position).getArea() + "/" + getItem(position).getCity());
            } else if (company.getDeliveryZoneType().equals("ZIPCODE")) {
                holder.tvPostCode.setText(getItem(position).getZipCode());
            } else if (company.getDeliveryZoneType().equals("ZIPCODE2")) {
                holder.tvPostCode.setText(getItem(position).getFirstPartZipCode() + " " + getItem(position).getSecondPartZipCode());
            } else {
                holder.tvPostCode.setText(getItem(position).getName());
            }
            // The minimum order amount goes through the shared currency formatter with company,
            // and the appended empty string turns the result into text for setText.
            holder.tvMinDelivery.setText(Util.convertStringCurrencyFomatter(company, getItem(position).getMinimumDelivery().doubleValue()) + "");
            // The fee tests compare text forms, not numbers. A value counts as zero only if its
            // string is exactly "0.00", so a zero printed as "0" or "0.0" takes the non-zero path.
            String deliveryFee = getItem(position).getDeliveryFee() + "";
            if (!deliveryFee.equals("0.00")) {
                String lessOfDeliveryCharge = getItem(position).getLessThanFreeDeliveryCharge() + "";
                if (!lessOfDeliveryCharge.equals("0.00")) {
                    // When the below-threshold charge equals the normal fee there is no threshold
                    // to describe, so only the fee is shown. Example: fee 2.50, charge 4.00 and
                    // free-delivery minimum 20.00 give "2.50 over 20.00, 4.00 if less than 20.00",
                    // with each amount run through the currency formatter.
                    if (!(getItem(position).getLessThanFreeDeliveryCharge() + "").equals(getItem(position).getDeliveryFee() + "")) {
                        holder.tvDeliveryFee.setText(Util.convertStringCurrencyFomatter(company, getItem(position).getDeliveryFee().doubleValue()) + " over " + Util.convertStringCurrencyFomatter(company, getItem(position).getMinimumFreeDelivery().doubleValue()) + ", " + Util.convertStringCurrencyFomatter(company, getItem(position).getLessThanFreeDeliveryCharge().doubleValue()) + " if less than " + Util.convertStringCurrencyFomatter(company, getItem(position).getMinimumFreeDelivery().doubleValue()));
                    } else {
                        holder.tvDeliveryFee.setText(Util.convertStringCurrencyFomatter(company, getItem(position).getDeliveryFee().doubleValue()) + "");
                    }
                } else {
                    // A zero below-threshold charge also means the fee is shown as a single flat
                    // amount.
                    holder.tvDeliveryFee.setText(Util.convertStringCurrencyFomatter(company, getItem(position).getDeliveryFee().doubleValue()) + "");
                }
            } else {
                // With a zero fee and a non-zero below-threshold charge, the row reads "Free
                // Delivery over <minimum>, <charge> if less than <minimum>". With both zero it
                // reads plain "Free Delivery".
                String lessOfDeliveryCharge = getItem(position).getLessThanFreeDeliveryCharge() + "";
                if (!lessOfDeliveryCharge.equals("0.00")) {
                    holder.tvDeliveryFee.setText("Free Delivery over " + Util.convertStringCurrencyFomatter(company, getItem(position).getMinimumFreeDelivery().doubleValue()) + ", " + Util.convertStringCurrencyFomatter(company, getItem(position).getLessThanFreeDeliveryCharge().doubleValue()) + " if less than " + Util.convertStringCurrencyFomatter(company, getItem(position).getMinimumFreeDelivery().doubleValue()));
                } else {
                    holder.tvDeliveryFee.setText("Free Delivery");
                }
            }
            return convertView;
        }

        /**
         * Caches the four row TextViews so getView does not repeat findViewById on reused rows.
         */
        class ViewHolder {
            TextView tvZone, tvPostCode, tvDeliveryFee, tvMinDelivery;
        }
    }

    /**
     * Calls the given number at once if CALL_PHONE is held. Otherwise it asks for the permission
     * and returns, and any call then happens in onRequestPermissionsResult under REQUEST_CALL.
     */
    private void checkPerCallSuport(String phone) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested through the hosting activity with REQUEST_CALL, and
            // nothing else happens here, so a denied or dismissed prompt produces no call.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
        } else {
            // On this path the number passed in is dialled, with "tel:" prefixed to form the URI.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }
}
