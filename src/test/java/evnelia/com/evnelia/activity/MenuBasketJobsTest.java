/*
 * Robolectric tests drive MainActivity against a local Backend that is reset before and after each
 * test. Most tests type a postcode, wait for the store dialog, browse menus through a spinner and
 * an expandable list, open products in nested dialog fragments, pick options and check the
 * basket's lines, prices and totals. Menus, options and dialogs appear asynchronously, so each
 * step waits with AppStart.waitUntil or idles the main looper before reading views. Nested dialogs
 * are found by searching child fragment managers recursively, and two tests recreate the activity
 * to check that open dialogs and the basket are kept.
 */
package evnelia.com.evnelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norlarex.R;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import evnelia.com.evnelia.AppStart;
import evnelia.com.evnelia.AppTestRunner;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.dialog.UpdateBasketDialog;
import evnelia.com.evnelia.fragment.FragmentMenuStore;
import evnelia.com.evnelia.util.Util;

@RunWith(AppTestRunner.class)
public class MenuBasketJobsTest {

    @Before
    public void seed() throws Exception {
        Backend.start();
        Backend.reset();
    }

    @After
    public void mainSeed() throws Exception {
        System.clearProperty("backend.seed");
        Backend.reset();
    }

    @Test
    public void browseTheMenusOfTheBranch() throws Exception {
        MainActivity main = AppStart.startMain();
        StoreDialog store = openStore(main, "W1D 3QF");
        ExpandableListView list = menuList(store);
        // The spinner picks which of the branch's menus fills the list; index 1 is the dessert
        // menu here.
        Spinner menus = store.getView().findViewById(R.id.spin_menu);
        assertEquals(View.VISIBLE, store.getView().findViewById(R.id.ln_menus).getVisibility());
        assertEquals("Dessert Menu", menus.getAdapter().getItem(1));
        assertEquals("Starters", list.getExpandableListAdapter().getGroup(0));
        // Child 0 of a group is not a product, so child 1 is the group's first product, which is
        // also the row the add helper taps.
        View kungPao = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
        assertEquals("Kung Pao Chicken", text(kungPao, R.id.tv_name));
        assertEquals("£9.80", text(kungPao, R.id.tv_price));

        menus.setSelection(1);
        // Switching menus reloads the list asynchronously, so the test waits until the first group
        // turns into Desserts before it counts groups.
        AppStart.waitUntil(() -> "Desserts".equals(list.getExpandableListAdapter().getGroup(0)));
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        // A store left before its menu loads asks for no menu.
        AppStart.closeNow(store);
        // Opens a fresh store dialog; the wait ends once its FragmentMenuStore child exists, so
        // the close below happens while the menu may still be loading.
        main.findViewById(R.id.btn_find).performClick();
        AppStart.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("store_dialog") != null
                && child(main.getSupportFragmentManager().findFragmentByTag("store_dialog"), FragmentMenuStore.class) != null);
        AppStart.closeNow((StoreDialog) main.getSupportFragmentManager().findFragmentByTag("store_dialog"));
        // Idling lets the pending dismissal and any menu callback run, and the assertion then
        // checks that nothing reopened the dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("store_dialog"));
    }

    @Test
    public void productOptionsNestedGroupsAndAnotherMenusBasket() throws Exception {
        MainActivity main = AppStart.startMain();
        StoreDialog store = openStore(main, "W1D 3QF");
        ExpandableListView list = menuList(store);
        Spinner menus = store.getView().findViewById(R.id.spin_menu);
        menus.setSelection(1);
        AppStart.waitUntil(() -> "Desserts".equals(list.getExpandableListAdapter().getGroup(0)));
        AddItemDialog fritters = tapProduct(store, list, 0, 1);
        assertEquals("BANANA FRITTERS", text(fritters.getView(), R.id.tv_name));
        ViewGroup groups = fritters.getView().findViewById(R.id.ln_container);
        // Choosing the option in row 1 makes a nested group fill in at row 5, and that group loads
        // later, hence the wait for children.
        groups.getChildAt(1).performClick();
        ViewGroup nested = (ViewGroup) groups.getChildAt(5);
        AppStart.waitUntil(() -> nested.getChildCount() > 0);
        // Adding while the nested Flavour group has no choice is refused with a toast, and the
        // basket stays empty.
        fritters.getView().findViewById(R.id.btn_add_to_cart).performClick();
        assertEquals("Please choose Flavour", ShadowToast.getTextOfLatestToast());
        assertTrue(main.orderItems.isEmpty());

        nested.getChildAt(3).performClick();
        fritters.getView().findViewById(R.id.btn_add_to_cart).performClick();
        AppStart.waitUntil(() -> main.orderItems.size() == 1);
        OrderItem item = main.orderItems.iterator().next();
        assertEquals(2, item.getOrderItemOptions().size());
        // compareTo is used instead of equals so that the scale of the BigDecimal does not matter,
        // because 6.00 and 6.0 differ under equals.
        assertEquals(0, new BigDecimal("6.00").compareTo(item.getPurchaseSubTotal()));

        menus.setSelection(0);
        AppStart.waitUntil(() -> "Starters".equals(list.getExpandableListAdapter().getGroup(0)));
        // The basket already holds a dessert from another menu, so adding a starter first asks
        // whether to change store.
        tapProduct(store, list, 0, 1).getView().findViewById(R.id.btn_add_to_cart).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.change_store), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming replaces the basket rather than extending it: one line remains, and it is
        // product 401.
        AppStart.waitUntil(() -> main.orderItems.size() == 1 && main.orderItems.iterator().next().getProduct().getId() == 401);
        assertEquals("Spring Rolls", main.orderItems.iterator().next().getProduct().getName());
    }

    @Test
    public void changingASingleChoiceInTheBasketDropsTheSubOptionsOfTheOldOne() throws Exception {
        // Edits the seed so that the first option group of the first dessert product allows
        // exactly one choice (min 1, max 1), turning it into a single choice.
        AppStart.seed("single-topping",
                seed -> ((ObjectNode) seed.at("/menus/1/categories/0/products/0/optionGroups/0")).put("minChoice", 1).put("maxChoice", 1));
        MainActivity main = AppStart.startMain();
        StoreDialog store = openStore(main, "W1D 3QF");
        ExpandableListView list = menuList(store);
        ((Spinner) store.getView().findViewById(R.id.spin_menu)).setSelection(1);
        AppStart.waitUntil(() -> "Desserts".equals(list.getExpandableListAdapter().getGroup(0)));
        AddItemDialog fritters = tapProduct(store, list, 0, 1);
        ViewGroup groups = fritters.getView().findViewById(R.id.ln_container);
        groups.getChildAt(1).performClick();
        ViewGroup flavours = (ViewGroup) groups.getChildAt(5);
        AppStart.waitUntil(() -> flavours.getChildCount() > 0);
        flavours.getChildAt(3).performClick();
        fritters.getView().findViewById(R.id.btn_add_to_cart).performClick();
        AppStart.waitUntil(() -> main.orderItems.size() == 1);
        OrderItem item = main.orderItems.iterator().next();
        // Two options are stored: the chosen topping and the flavour from its nested group.
        assertEquals(2, item.getOrderItemOptions().size());

        store.getView().findViewById(R.id.ln_basket).performClick();
        AppStart.waitUntil(() -> child(store, BasketDialog.class) != null);
        BasketDialog basket = child(store, BasketDialog.class);
        UpdateBasketDialog edit = editRow(basket, basket.getView().findViewById(R.id.list_view), 0);
        ViewGroup toppings = edit.getView().findViewById(R.id.ln_container);
        AppStart.waitUntil(() -> ((ViewGroup) toppings.getChildAt(5)).getChildCount() > 0);
        // Picking another topping in the single-choice group replaces the old one, and the price
        // drops to £4.50.
        toppings.getChildAt(3).performClick();
        assertEquals("£4.50", text(edit.getView(), R.id.tv_price));
        edit.getView().findViewById(R.id.btn_add_to_cart).performClick();
        AppStart.waitUntil(() -> child(basket, UpdateBasketDialog.class) == null);
        item = main.orderItems.iterator().next();
        // Only the new topping remains; the flavour that hung under the old topping is dropped
        // with it.
        assertEquals(1, item.getOrderItemOptions().size());
        assertEquals("Honey", item.getOrderItemOptions().iterator().next().getOption().getName());
    }

    @Test
    public void basketShowsItemsEditsQuantitiesDeletesAndClears() throws Exception {
        MainActivity main = AppStart.startMain();
        StoreDialog store = openStore(main, "W1D 3QF");
        ExpandableListView list = menuList(store);
        // Three lines: Kung Pao with option row 1 at quantity two, Kung Pao with option row 3 at
        // quantity one, and the first product of group 0 with no option.
        add(main, store, list, 1, 1, true);
        add(main, store, list, 1, 3, false);
        add(main, store, list, 0, 0, false);
        store.getView().findViewById(R.id.ln_basket).performClick();
        AppStart.waitUntil(() -> child(store, BasketDialog.class) != null);
        BasketDialog basket = child(store, BasketDialog.class);
        ListView rows = basket.getView().findViewById(R.id.list_view);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("2x", text(first, R.id.tv_quantity));
        // The row shows £11.80 next to 2x, and the edit dialog below shows £35.40 for three, which
        // is 3 × £11.80.
        assertEquals("£11.80", text(first, R.id.tv_price));
        assertEquals(" - Egg Fried Rice", ((TextView) ((ViewGroup) ((ViewGroup) first.findViewById(R.id.ln_container)).getChildAt(0)).getChildAt(0)).getText());
        // £39.40 is then 2 × £11.80 for the first line plus £15.80 for the other two lines
        // together.
        assertEquals("£39.40", text(basket.getView(), R.id.tv_total_price));

        UpdateBasketDialog edit = editRow(basket, rows, 0);
        edit.getView().findViewById(R.id.img_plus).performClick();
        assertEquals("£35.40", text(edit.getView(), R.id.tv_price));
        edit.getView().findViewById(R.id.btn_add_to_cart).performClick();
        AppStart.waitUntil(() -> main.orderItems.iterator().next().getQuantity() == 3);
        // One more unit adds £11.80: £39.40 + £11.80 = £51.20, and the store's basket label
        // follows the same total.
        assertEquals("£51.20", text(basket.getView(), R.id.tv_total_price));
        assertEquals("£51.20", text(store.getView(), R.id.tv_basket));

        edit = editRow(basket, rows, 1);
        edit.getView().findViewById(R.id.img_minus).performClick();
        // Lowering the quantity of a one-unit line and saving removes the line: £51.20 − £39.90
        // shows it cost £11.30.
        edit.getView().findViewById(R.id.btn_add_to_cart).performClick();
        assertEquals(2, main.orderItems.size());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("£39.90", text(basket.getView(), R.id.tv_total_price));

        basket.getView().findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item, since the shadow does not
        // open a real menu to click.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemDelete));
        // Choosing Delete from the menu shows a delete control on each row; row 1 is the group 0
        // product.
        View delete = rows.getAdapter().getView(1, null, rows).findViewById(R.id.ln_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting it takes off £4.50, leaving only the first line at £35.40.
        assertEquals("£35.40", text(basket.getView(), R.id.tv_total_price));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemClear));
        assertTrue(main.orderItems.isEmpty());
        assertEquals(View.VISIBLE, basket.getView().findViewById(R.id.ln_basket_no_item).getVisibility());
    }

    @Test
    public void groceryStoreListsMenusThenCategoryProducts() throws Exception {
        // This seed comes from a file under the directory given by backend.dir, and the reset then
        // loads it.
        System.setProperty("backend.seed", System.getProperty("backend.dir") + "/backend/seed-grocery.json");
        Backend.reset();
        MainActivity main = AppStart.startMain();
        ((EditText) main.findViewById(R.id.edt_post_code)).setText("W1D 3QF");
        main.findViewById(R.id.btn_find).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // For this seed the find button opens a store picker instead of going straight to the
        // store dialog.
        RecyclerView stores = main.getSupportFragmentManager().findFragmentByTag("select_store_dialog").getView().findViewById(R.id.list_view);
        AppStart.waitUntil(() -> stores.findViewHolderForAdapterPosition(0) != null);
        stores.findViewHolderForAdapterPosition(0).itemView.performClick();
        StoreDialog store = storeDialog(main);
        ExpandableListView list = menuList(store);
        // In a grocery store the list's groups are menus and their rows are categories, so tapping
        // a row opens a category's products rather than an add dialog.
        assertEquals("Drinks", list.getExpandableListAdapter().getGroup(1));
        assertEquals("Bakery", text(list.getExpandableListAdapter().getChildView(0, 2, false, null, list), R.id.tv_name));

        list.expandGroup(0);
        // The first row of a store describes its menu and opens no category.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(child(store, ProductDialog.class));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
        AppStart.waitUntil(() -> child(store, ProductDialog.class) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The category's products stay when the device turns, and so does a product opened from them.
        MainActivity turned = AppStart.recreateMain();
        // After recreation the dialogs are restored from saved state, so they are looked up again
        // from the new activity instead of being reused from the old one.
        ProductDialog bakery = child(storeDialog(turned), ProductDialog.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView products = bakery.getView().findViewById(R.id.list_view);
        // The restored product list gets its adapter only after its products reload.
        AppStart.waitUntil(() -> products.getAdapter() != null);
        assertEquals("£3.50", text(products.getAdapter().getView(0, null, products), R.id.tv_price));
        products.performItemClick(null, 0, 0);
        AppStart.waitUntil(() -> child(bakery, AddItemDialog.class) != null);
        MainActivity again = AppStart.recreateMain();
        ProductDialog bakeryAgain = child(storeDialog(again), ProductDialog.class);
        AddItemDialog loaf = child(bakeryAgain, AddItemDialog.class);
        assertEquals("SOURDOUGH LOAF", text(loaf.getView(), R.id.tv_name));
        ((ViewGroup) loaf.getView().findViewById(R.id.ln_container)).getChildAt(1).performClick();
        loaf.getView().findViewById(R.id.btn_add_to_cart).performClick();
        AppStart.waitUntil(() -> again.orderItems.size() == 1);
        // The category dialog has its own basket label, and it shows the item added after the
        // second recreation.
        assertEquals("£3.80", text(bakeryAgain.getView(), R.id.tv_basket));
    }

    @Test
    public void equalItemsMergeAndOptionsCountOncePerUnit() throws Exception {
        MainActivity main = AppStart.startMain();
        // The first two items have equal product and option and merge into one line of quantity 3.
        // The third item differs only in its option id and stays a separate line.
        main.addBasket(kungPao(601, "2.00", 1));
        main.addBasket(kungPao(601, "2.00", 2));
        main.addBasket(kungPao(602, "1.50", 1));
        assertEquals(2, main.orderItems.size());
        assertEquals(3, main.orderItems.iterator().next().getQuantity());
        main.setBasket();
        View cart = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).getActionView();
        // The count is units, not lines: 3 + 1 = 4.
        assertEquals("4", text(cart, R.id.tv_amount_basket));
        // Each option counts once per unit: 3 × (£9.80 + £2.00) + 1 × (£9.80 + £1.50) = £35.40 +
        // £11.30 = £46.70.
        assertEquals("£46.70", text(cart, R.id.tv_basket));
        assertEquals(46.70, Util.getTotalPrice(main.orderItems), 0.001);

        // The basket stays when the device turns with it open.
        cart.performClick();
        AppStart.waitUntil(() -> main.getSupportFragmentManager().getFragments().size() > 0);
        MainActivity turned = AppStart.recreateMain();
        // The basket is expected to be the only fragment restored, so index 0 is taken to be it.
        BasketDialog basket = (BasketDialog) turned.getSupportFragmentManager().getFragments().get(0);
        assertEquals(2, ((ListView) basket.getView().findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals("£46.70", text(basket.getView(), R.id.tv_total_price));
        assertEquals(2, turned.orderItems.size());
    }

    /**
     * Builds, without the backend, a Kung Pao order line with one option in rice group 501; items
     * built with the same option id are expected to merge, while different ids are expected not
     * to.
     */
    private static OrderItem kungPao(int optionId, String optionPrice, int quantity) {
        Product product = new Product();
        product.setId(403);
        product.setMenuId(201);
        product.setCategoryId(302);
        product.setName("Kung Pao Chicken");
        product.setPrice(new BigDecimal("9.80"));
        OptionGroup rice = new OptionGroup();
        rice.setId(501);
        product.setOptionGroups(Collections.singletonList(rice));
        Option option = new Option();
        option.setId(optionId);
        option.setOptionGroupId(501);
        option.setName("Rice " + optionId);
        option.setName1("Rice " + optionId);
        option.setPrice(new BigDecimal(optionPrice));
        OrderItemOption itemOption = new OrderItemOption();
        itemOption.setOption(option);
        itemOption.setParentOptionGroup(rice);
        itemOption.setQuantity(1);
        OrderItem item = new OrderItem();
        item.setProduct(product);
        item.setQuantity(quantity);
        item.setInstructions("");
        // The options go into a LinkedList, so the list can be changed after the item is built.
        item.setOrderItemOptions(new LinkedList<>(Collections.singletonList(itemOption)));
        return item;
    }

    /**
     * Types the postcode and presses find, then returns the store dialog once it is shown.
     */
    private static StoreDialog openStore(MainActivity main, String postCode) throws Exception {
        ((EditText) main.findViewById(R.id.edt_post_code)).setText(postCode);
        main.findViewById(R.id.btn_find).performClick();
        return storeDialog(main);
    }

    private static StoreDialog storeDialog(MainActivity main) throws Exception {
        AppStart.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("store_dialog") != null);
        // Idling after the dialog appears lets its view be created before the caller reads views
        // from it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (StoreDialog) main.getSupportFragmentManager().findFragmentByTag("store_dialog");
    }

    /**
     * The list is empty until the menu arrives, and callers read the adapter right after this
     * returns.
     */
    private static ExpandableListView menuList(StoreDialog store) throws Exception {
        ExpandableListView list = store.getView().findViewById(R.id.menu_list);
        AppStart.waitUntil(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    /**
     * Expands the group, clicks the child through its flat position, and returns the add dialog
     * that opens.
     */
    private static AddItemDialog tapProduct(StoreDialog store, ExpandableListView list, int group, int child) throws Exception {
        // Waiting for any earlier add dialog to close first makes sure the dialog returned is the
        // new one and not a leftover.
        AppStart.waitUntil(() -> child(store, AddItemDialog.class) == null);
        // A collapsed group's children have no flat position, so the group is expanded before the
        // click.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        AppStart.waitUntil(() -> child(store, AddItemDialog.class) != null);
        return child(store, AddItemDialog.class);
    }

    /** Adds the first product of the group, choosing the option on row optionRow (0: none). */
    private static void add(MainActivity main, StoreDialog store, ExpandableListView list, int group, int optionRow, boolean two) throws Exception {
        int lines = main.orderItems.size();
        AddItemDialog add = tapProduct(store, list, group, 1);
        if (optionRow > 0) {
            ((ViewGroup) add.getView().findViewById(R.id.ln_container)).getChildAt(optionRow).performClick();
        }
        if (two) {
            add.getView().findViewById(R.id.img_plus).performClick();
        }
        add.getView().findViewById(R.id.btn_add_to_cart).performClick();
        // Waits for the line count to grow and for the dialog to close; each call must therefore
        // create a new line, since an item that merged into an existing one would never raise the
        // count.
        AppStart.waitUntil(() -> main.orderItems.size() > lines && child(store, AddItemDialog.class) == null);
    }

    /**
     * Clicks the basket row at the given position and returns the edit dialog it opens inside the
     * basket.
     */
    private static UpdateBasketDialog editRow(BasketDialog basket, ListView rows, int position) throws Exception {
        rows.performItemClick(null, position, 0);
        AppStart.waitUntil(() -> child(basket, UpdateBasketDialog.class) != null);
        return child(basket, UpdateBasketDialog.class);
    }

    /**
     * Searches depth first through the host's child fragments, not the host itself, and returns
     * the first fragment of the type found at any depth, or null if there is none.
     */
    private static <T> T child(Fragment host, Class<T> type) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : child(f, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the text of the view with that id, so the id must exist under root and name a
     * TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
