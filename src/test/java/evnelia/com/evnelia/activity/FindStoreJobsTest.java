/*
 * Robolectric tests for finding a store: by post code with its validation, by city and area, by
 * device location through the map picker, and through the store list with cuisine filters and name
 * search. They also cover the store dialog and its info tab, recreation of the activity, and
 * switching language on restart. Some tests run the Backend on a seed whose company has a given
 * zone type and company type; that choice changes whether a search opens the store dialog directly
 * or a list of stores first. After each test the seed property is cleared and the Backend reset.
 * Waits use AppStart.waitUntil or a direct advance of the main looper.
 */
package evnelia.com.evnelia.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.norlarex.R;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import evnelia.com.evnelia.AppStart;
import evnelia.com.evnelia.AppTestRunner;
import evnelia.com.evnelia.MainApplication;
import evnelia.com.evnelia.dialog.FiltersCuisinesDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.SelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;

@RunWith(AppTestRunner.class)
public class FindStoreJobsTest {

    /**
     * Clears the seed chosen by seed() before the reset, so the next test gets the default Backend
     * data.
     */
    @After
    public void backToTheSeed() throws Exception {
        System.clearProperty("backend.seed");
        Backend.reset();
    }

    /**
     * Validation runs in order: empty, then the outward code alone, then an incomplete code, then
     * a full code that no store serves, before a post code that finds Soho.
     */
    @Test
    public void findsTheStoreByPostCode() throws Exception {
        MainActivity main = AppStart.startMain();
        TextInputLayout postCode = main.findViewById(R.id.text_input_post_code);
        // An empty post code fails at once; the error is read with no wait.
        find(main, "");
        assertEquals(main.getString(R.string.postcode_required), postCode.getError());
        find(main, "W1D");
        assertEquals(main.getString(R.string.postcode_invalid_length), postCode.getError());
        find(main, "W1D 3");
        // This error appears only after a later step, so the test waits for it.
        AppStart.waitUntil(() -> postCode.getError() != null);
        assertEquals(main.getString(R.string.full_postcode_required), postCode.getError());
        // A full code outside every zone ends on a toast rather than a field error.
        find(main, "SW1A 1AA");
        AppStart.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No stores deliver to the postcode entered", ShadowToast.getTextOfLatestToast());

        find(main, "W1D 3QF");
        View store = storeDialog(main).getView();
        assertEquals("Xiongmao Soho", text(store, R.id.tv_name));
        // no W1D 3 zone: the fee and minimum of the zone for the whole W1D
        assertEquals("£2.50", text(store, R.id.tv_delivery_fee));
        assertEquals("£10.00", text(store, R.id.tv_min_order));
    }

    /**
     * For W1T 1JY the store is shown open, with fee £3.00, minimum £15.00, one review and one
     * offer line. It shows all four service and payment icons and three tabs.
     */
    @Test
    public void viewsTheStore() throws Exception {
        MainActivity main = AppStart.startMain();
        find(main, "W1T 1JY");
        View store = storeDialog(main).getView();
        assertEquals("Open", text(store, R.id.tv_is_open));
        assertEquals("£3.00", text(store, R.id.tv_delivery_fee));
        assertEquals("£15.00", text(store, R.id.tv_min_order));
        assertEquals("(1)", text(store, R.id.tv_count_reviews));
        assertEquals(Arrays.asList("10% off when you spend £15.00 Collection and Cash"), texts(store.findViewById(R.id.ln_off)));
        // Each of the four icons must be visible.
        for (int icon : new int[] {R.id.img_delivery, R.id.img_collection, R.id.img_card, R.id.img_cash}) {
            assertEquals(View.VISIBLE, store.findViewById(icon).getVisibility());
        }
        List<String> tabs = new ArrayList<>();
        for (String tag : new String[] {"tab1", "tab2", "tab3"}) {
            // Each tab title is read from the indicator view of the tab spec with that tag,
            // through Robolectric shadows.
            tabs.add(text(shadowOf(shadowOf((TabHost) store.findViewById(R.id.tabs)).getSpecByTag(tag)).getIndicatorAsView(), R.id.textView));
        }
        assertEquals(Arrays.asList("MENU", "REVIEWS", "INFO"), tabs);
    }

    /**
     * Choosing tab 1 moves the pager to item 1 and shows FragmentInfoStore, which gives address,
     * opening times, payment types, zones and a map marker. Choosing collection replaces Sunday's
     * "Closed" with collection hours, and the info survives recreation.
     */
    @Test
    public void showsTheStoreInfo() throws Exception {
        MainActivity main = AppStart.startMain();
        find(main, "NW1 7PG");
        StoreDialog store = storeDialog(main);
        ((TabHost) store.getView().findViewById(R.id.tabs)).setCurrentTab(1);
        assertEquals(1, ((ViewPager) store.getView().findViewById(R.id.pager)).getCurrentItem());
        // child looks only at direct children of the store dialog's own fragment manager.
        FragmentInfoStore info = child(store.getChildFragmentManager(), FragmentInfoStore.class);
        View v = info.getView();
        assertEquals("5 Parkway", text(v, R.id.tv_address_line));
        assertEquals("NW1 7PG", text(v, R.id.tv_post_code));
        assertEquals("11:30 - 14:30 | 17:00 - 23:00", text(v, R.id.tv_open_time_monday));
        assertEquals("Closed", text(v, R.id.tv_open_time_sunday));
        // The collection option switches the shown times; Sunday goes from Closed to 11:00 -
        // 23:00.
        v.findViewById(R.id.tv_collection).performClick();
        assertEquals("11:00 - 23:00", text(v, R.id.tv_open_time_sunday));
        assertEquals(Arrays.asList(" - Cash", " - Card", " - PAYPAL"), texts(v.findViewById(R.id.ln_payment_type)));
        ListView zones = v.findViewById(R.id.list_view);
        // Zone post codes keep their trailing space when the zone has no sector digit.
        assertEquals(Arrays.asList("NW1 ", "NW5 2", "W1T "), rowTexts(zones, R.id.tv_post_code));
        assertEquals(Arrays.asList("£2.00", "£3.50", "£4.00"), rowTexts(zones, R.id.tv_delivery_fee));

        // A one-element array lets the callback lambda hand the map back to the test.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) info.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for the map and for at least one marker, since the marker is added after the map
        // is ready.
        AppStart.waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        // A delta of 1e-9 requires the marker's coordinates to match these values to within 1e-9.
        assertEquals(51.539, marker.latitude, 1e-9);
        assertEquals(-0.1426, marker.longitude, 1e-9);

        // The store's info stays when the device turns.
        MainActivity turned = AppStart.recreateMain();
        // The recreated activity must rebuild the same store dialog and info child, found again
        // through their managers.
        View again = child(storeDialog(turned).getChildFragmentManager(), FragmentInfoStore.class).getView();
        assertEquals("5 Parkway", text(again, R.id.tv_address_line));
    }

    /**
     * In the CITYAREA, RESTAURANT setup the city and area pickers lead straight to the store
     * dialog for Soho with its W1T prices.
     */
    @Test
    public void findsTheStoreByCityAndArea() throws Exception {
        seed("CITYAREA", "RESTAURANT");
        MainActivity main = AppStart.startMain();
        // A city is chosen before an area.
        main.findViewById(R.id.ln_city).performClick();
        choose(main, SelectCityDialog.class, "London");
        main.findViewById(R.id.ln_area).performClick();
        choose(main, SelectAreaDialog.class, "Fitzrovia");
        assertEquals("Fitzrovia", text(main.findViewById(R.id.scr_city_area), R.id.tv_area));

        main.findViewById(R.id.btn_show_restaurants).performClick();
        View store = storeDialog(main).getView();
        assertEquals("Xiongmao Soho", text(store, R.id.tv_name));
        assertEquals("£3.00", text(store, R.id.tv_delivery_fee));
        assertEquals("£15.00", text(store, R.id.tv_min_order));
    }

    /**
     * With radius zones and a RESTAURANT company, a picked place opens the store dialog directly.
     */
    @Test
    public void findsTheStoreByLocation() throws Exception {
        seed("RADIUS_KILOMETRES", "RESTAURANT");
        MainActivity main = AppStart.startMain();
        // The picker's confirm button reads "Order now" in this setup.
        pickPlaceNearSoho(main, "Order now");
        View store = storeDialog(main).getView();
        assertEquals("Xiongmao Soho", text(store, R.id.tv_name));
        // of the branch's zones that take the place, the one of the smallest radius
        AppStart.waitUntil(() -> !text(store, R.id.tv_delivery_fee).isEmpty());
        // £2.50 is the fee of that smallest-radius zone.
        assertEquals("£2.50", text(store, R.id.tv_delivery_fee));
    }

    /**
     * With a PORTAL company the picked place opens a store list. Filtering by the second cuisine
     * leaves only Camden, and a name search finds Soho. A search containing an ampersand finds
     * nothing, and a store chosen from the list opens. Finally the list's basket bar shows the
     * order total.
     */
    @Test
    public void choosesAStoreFromTheListByCuisineAndName() throws Exception {
        seed("RADIUS_KILOMETRES", "PORTAL");
        MainActivity main = AppStart.startMain();
        pickPlaceNearSoho(main, "Find stores");
        // Advancing the looper by 300 ms lets the list dialog be shown before it is looked up by
        // tag.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        DialogFragment list = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
        ListView open = list.getView().findViewById(R.id.list_view);
        // stores joins the open list and the second list, so two stores means both sections are
        // filled.
        AppStart.waitUntil(() -> stores(list).size() == 2);
        assertTrue(rowTexts(open, R.id.tv_name).contains("Xiongmao Soho")); // open all day

        list.getView().findViewById(R.id.img_filters).performClick();
        AppStart.waitUntil(() -> child(list.getChildFragmentManager(), FiltersCuisinesDialog.class) != null);
        FiltersCuisinesDialog filters = child(list.getChildFragmentManager(), FiltersCuisinesDialog.class);
        ListView cuisines = filters.getView().findViewById(R.id.list_view);
        AppStart.waitUntil(() -> cuisines.getChildCount() == 2);
        assertEquals(Arrays.asList("Chinese", "Japanese"), rowTexts(cuisines, R.id.tv_name));
        // Row 1 is Japanese; checking it and applying leaves only Camden.
        cuisines.getChildAt(1).findViewById(R.id.checkbox).performClick();
        filters.getView().findViewById(R.id.btn_apply).performClick();
        AppStart.waitUntil(() -> stores(list).size() == 1);
        assertEquals(Arrays.asList("Xiongmao Camden"), stores(list));

        ((EditText) list.getView().findViewById(R.id.edt_search)).setText("soho");
        list.getView().findViewById(R.id.img_search).performClick();
        AppStart.waitUntil(() -> stores(list).contains("Xiongmao Soho"));
        assertEquals(Arrays.asList("Xiongmao Soho"), stores(list));
        // The name is searched whole, with its ampersand.
        ((EditText) list.getView().findViewById(R.id.edt_search)).setText("soho&");
        // The search sends "soho&" whole, so no store matches and the no-name toast appears.
        list.getView().findViewById(R.id.img_search).performClick();
        String none = main.getString(R.string.no_restaurant_for_name);
        AppStart.waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(none, ShadowToast.getTextOfLatestToast());

        // Row 0 of the open list is Soho after the search.
        open.getAdapter().getView(0, null, open).performClick();
        View store = storeDialog(main).getView();
        assertEquals("Xiongmao Soho", text(store, R.id.tv_name));
        AppStart.waitUntil(() -> !text(store, R.id.tv_delivery_fee).isEmpty());
        assertEquals("£2.50", text(store, R.id.tv_delivery_fee));

        // The list's basket bar shows what the order holds.
        Product rolls = new Product();
        // Two items at £3.50 each: 2 × 3.50 = £7.00 on the basket bar.
        rolls.setPrice(new BigDecimal("3.50"));
        OrderItem item = new OrderItem();
        item.setProduct(rolls);
        item.setQuantity(2);
        item.setOrderItemOptions(new ArrayList<OrderItemOption>());
        // The item is added straight to the activity's basket, and setBasket is called by hand to
        // redraw the bar.
        main.orderItems.add(item);
        ((SelectStoreGeoLocationDialog) list).setBasket();
        assertEquals("£7.00", text(list.getView(), R.id.tv_basket));
    }

    /**
     * In the ZIPCODE2, PORTAL setup a post code opens the store list. A list closed before loading
     * is discarded and the search is repeated. After recreation the list keeps its title, its
     * store count and the cuisine names of its filter dialog.
     */
    @Test
    public void listsThePostCodesStoresAndTheirCuisinesThroughATurn() throws Exception {
        seed("ZIPCODE2", "PORTAL");
        MainActivity main = AppStart.startMain();
        find(main, "W1D 3QF");
        // A list closed before it loads asks for nothing.
        main.getSupportFragmentManager().executePendingTransactions();
        // Running pending transactions first lets the tag lookup find the dialog, so it can be
        // closed before it loads.
        AppStart.closeNow((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("select_store_dialog"));
        // Lets anything the closed list queued run out before the next search.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        find(main, "W1D 3QF");
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment list = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
        // storeCount is 0 until the adapter is set, so this waits for the first loaded stores.
        AppStart.waitUntil(() -> storeCount(list) > 0);
        int count = storeCount(list);
        list.getView().findViewById(R.id.img_filters).performClick();
        AppStart.waitUntil(() -> child(list.getChildFragmentManager(), FiltersCuisinesDialog.class) != null);
        ListView cuisines = child(list.getChildFragmentManager(), FiltersCuisinesDialog.class).getView().findViewById(R.id.list_view);
        AppStart.waitUntil(() -> rowTexts(cuisines, R.id.tv_name).contains("Chinese"));
        List<String> names = rowTexts(cuisines, R.id.tv_name);

        // The stored count and cuisine names are compared with the rebuilt dialogs after
        // recreation.
        MainActivity turned = AppStart.recreateMain();
        DialogFragment again = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
        assertEquals("W1D 3QF", text(again.getView(), R.id.tv_title));
        AppStart.waitUntil(() -> storeCount(again) == count);
        assertEquals(count, storeCount(again));
        ListView rebuilt = child(again.getChildFragmentManager(), FiltersCuisinesDialog.class).getView().findViewById(R.id.list_view);
        assertEquals(names, rowTexts(rebuilt, R.id.tv_name));
    }

    /**
     * The settings item is titled 中文 in English. Selecting it finishes the activity and starts
     * MainActivity again; after loadLocale the new activity runs in zh with intLanguage 2 and
     * offers English.
     */
    @Test
    public void changesTheLanguageOnRestart() throws Exception {
        MainActivity main = AppStart.startMain();
        MenuItem setting = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_setting);
        assertTrue(setting.isVisible());
        assertEquals("中文", setting.getTitle().toString());
        main.onNavigationItemSelected(setting);
        // The activity finishes at once, and the next started activity is MainActivity.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((MainApplication) main.getApplication()).loadLocale(); // as the application does when it starts
        // loadLocale runs first, so this start reads the saved language.
        MainActivity again = AppStart.startMain();
        assertEquals("zh", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals(2, again.intLanguage);
        assertEquals("English", ((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_setting).getTitle().toString());
    }

    /** Runs the backend on a copy of the seed whose company has these zone and company types. */
    private static void seed(String zoneType, String companyType) throws Exception {
        // The seed's name joins both values, for example RADIUS_KILOMETRES-PORTAL, and the copy
        // changes only the company's two fields.
        AppStart.seed(zoneType + "-" + companyType,
                seed -> ((ObjectNode) seed.get("company")).put("deliveryZoneType", zoneType).put("companyType", companyType));
    }

    /**
     * Sets the post code and presses find; it does not wait for any answer.
     */
    private static void find(MainActivity main, String postCode) {
        ((EditText) main.findViewById(R.id.edt_post_code)).setText(postCode);
        main.findViewById(R.id.btn_find).performClick();
    }

    /** The user allows location; the device is near Soho; the map picker returns that place. */
    private static void pickPlaceNearSoho(MainActivity main, String button) {
        // The last known GPS location is set before the button is pressed, so the location is
        // there once permission is granted.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5145);
        here.setLongitude(-0.13);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main.findViewById(R.id.btn_show_restaurants).performClick();
        // Pressing the button must first request fine location.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // The grant is fed to the activity by hand, with the request code the activity defines,
        // because Robolectric does not call it.
        main.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The next started activity is the map picker; it is built from that same intent so it
        // gets the extras the activity sent.
        Intent pick = shadowOf(main).getNextStartedActivity();
        SearchPlaceOnMapActivity picker = Robolectric.buildActivity(SearchPlaceOnMapActivity.class, pick).setup().get();
        // The picker shows the device coordinates joined by ", ", and the confirm label given by
        // the caller.
        assertEquals("51.5145, -0.13", text(picker.findViewById(android.R.id.content), R.id.tv_place));
        assertEquals(button, text(picker.findViewById(android.R.id.content), R.id.btn_confirm));
        picker.findViewById(R.id.btn_confirm).performClick();
        // The picker's result code and intent are returned to the activity as the answer to the
        // same pick intent.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Waits for the dialog and for a row with this name, then clicks the row container of a row
     * view the adapter builds for that index.
     */
    private static void choose(MainActivity main, Class<? extends Fragment> dialog, String name) throws Exception {
        AppStart.waitUntil(() -> child(main.getSupportFragmentManager(), dialog) != null);
        ListView list = child(main.getSupportFragmentManager(), dialog).getView().findViewById(R.id.list_view);
        AppStart.waitUntil(() -> rowTexts(list, R.id.tv_city_area_name).contains(name));
        list.getAdapter().getView(rowTexts(list, R.id.tv_city_area_name).indexOf(name), null, list).findViewById(R.id.ln_container).performClick();
    }

    private static StoreDialog storeDialog(MainActivity main) throws Exception {
        // The store dialog is found by its tag store_dialog; this waits until it has been added.
        AppStart.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("store_dialog") != null);
        return (StoreDialog) main.getSupportFragmentManager().findFragmentByTag("store_dialog");
    }

    /**
     * Looks only at the direct fragments of this manager, not nested ones; returns null when none
     * match.
     */
    private static <T> T child(FragmentManager fragments, Class<T> type) {
        for (Fragment fragment : fragments.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static int storeCount(DialogFragment list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.getView().findViewById(R.id.list_view)).getAdapter();
        // Returns 0 while the RecyclerView has no adapter, so waits can poll before the first
        // load.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The stores listed, open ones first. */
    private static List<String> stores(DialogFragment list) {
        // list_view holds the first group and list_view2 the second, in that order.
        List<String> names = rowTexts(list.getView().findViewById(R.id.list_view), R.id.tv_name);
        names.addAll(rowTexts(list.getView().findViewById(R.id.list_view2), R.id.tv_name));
        return names;
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // An adapter that is not yet set gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(text(adapter.getView(i, null, list), id));
        }
        return texts;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Every child of the group must be a TextView, or the cast throws.
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Text of the TextView with this id under view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
