/*
 * Robolectric tests that drive MainActivity through checkout, order history and reviews against
 * the in-process Backend, then check both the screens and the data the Backend stores. Before each
 * test the Backend is started and reset; after each test the backend.seed property is cleared and
 * the Backend is reset again, so a seed chosen with AppStart.seed does not leak into the next
 * test. Every wait goes through settle, which sleeps in real time so background tasks can finish
 * and then advances the main looper. view and find poll the fragment tree until a dialog of the
 * wanted class has a view, and click, type and text read or act on views inside it. The Backend
 * and the default shared preferences are the only state the tests and helpers share.
 */
package evnelia.com.evnelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.norlarex.R;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.ProductService;
import com.selnenix.core.service.api.v1.AddressService;
import com.selnenix.core.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;
import evnelia.com.evnelia.AppStart;
import evnelia.com.evnelia.AppTestRunner;
import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.CheckOutDialog;
import evnelia.com.evnelia.dialog.CreateAccountDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.OrderHistoryDialog;
import evnelia.com.evnelia.dialog.OrderSummaryDialog;
import evnelia.com.evnelia.dialog.ReviewDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.dialog.UserInfoDialog;
import evnelia.com.evnelia.fragment.FragmentReviewStore;

@RunWith(AppTestRunner.class)
public class CheckoutJobsTest {

    /**
     * start comes before reset, so each test begins on the Backend's starting data however the
     * previous test left it.
     */
    @Before
    public void resetBackend() throws Exception {
        Backend.start();
        Backend.reset();
    }

    /**
     * Clearing the property before the reset makes the reset return to the default seed rather
     * than one that a test chose with AppStart.seed.
     */
    @After
    public void mainSeed() throws Exception {
        System.clearProperty("backend.seed");
        Backend.reset();
    }

    /**
     * The figures fit three rolls costing £13.50, a 10% discount of £1.35 and £2.50 delivery:
     * 13.50 + 2.50 − 1.35 = 14.65. The same total appears in the summary, the stored subTotal and
     * the order's detail, before and after the activity is recreated.
     */
    @Test
    public void cashOrderWithPromoCodeReachesTheBackendAndItsDetailTakesAReview() throws Exception {
        MainActivity main = basketAtSoho();
        OrderItem rolls = main.orderItems.iterator().next();
        // The store's answer to a basket closed in the meantime opens nothing.
        click(main, BasketDialog.class, R.id.btn_proceed_checkout);
        // The basket is closed at once, while the store's check for Proceed to checkout may still
        // be in flight.
        AppStart.closeNow((BasketDialog) find(main, BasketDialog.class));
        // Settling lets that pending answer arrive after the close, so the null check below sees
        // what the answer did rather than an answer that has not come yet.
        settle(10);
        assertNull(find(main, LoginDialog.class));
        // The first basket is gone, so it is opened again from the store dialog before a real
        // checkout.
        click(main, StoreDialog.class, R.id.ln_basket);
        click(main, BasketDialog.class, R.id.btn_proceed_checkout);
        type(main, LoginDialog.class, R.id.edt_username, "ada@example.com");
        type(main, LoginDialog.class, R.id.edt_password, "secret1");
        click(main, LoginDialog.class, R.id.btn_login);
        // view only waits for the dialog to exist; the settle that follows lets the spinners and
        // the saved address fill in before they are read.
        View checkout = view(main, CheckOutDialog.class);
        settle(10);
        assertEquals("Delivery, Collection", items(checkout, R.id.spin_order_type));
        assertEquals("Cash, Card", items(checkout, R.id.spin_payment_method));
        assertEquals("12 Greek Street", text(checkout, R.id.tv_address));

        // With the single roll from basketAtSoho the order is below the minimum, so Continue ends
        // on the minimum-order toast instead of opening a summary.
        checkout.findViewById(R.id.btn_continue).performClick();
        settle(30);
        assertEquals("The minimum order value is £10.00", ShadowToast.getTextOfLatestToast());

        // The phone is saved through the contact dialog before the second Continue; order 1 in the
        // Backend later holds this number as customerPhone.
        checkout.findViewById(R.id.ln_contact_details).performClick();
        type(main, UserInfoDialog.class, R.id.edt_phone, "07700900123");
        click(main, UserInfoDialog.class, R.id.btn_save);
        settle(10);
        // rolls is the same object held in main.orderItems, so changing its quantity changes the
        // basket that checkout reads, without adding the item again.
        rolls.setQuantity(3);
        ((EditText) checkout.findViewById(R.id.edt_instructions)).setText("Ring twice");
        ((EditText) checkout.findViewById(R.id.edt_promotional_code)).setText("SAVE10");
        checkout.findViewById(R.id.btn_continue).performClick();
        View summary = view(main, OrderSummaryDialog.class);
        settle(10);
        assertEquals("£2.50", text(summary, R.id.tv_dilivery_charge));
        assertEquals("-£1.35", text(summary, R.id.tv_order_discount));
        assertEquals("£14.65", text(summary, R.id.tv_total_price));

        summary.findViewById(R.id.btn_submit_order).performClick();
        View detail = view(main, OrderHistoryDetailDialog.class);
        // Index 1 is the order just placed, because the seed holds one order (the next test finds
        // a size of 1 after a refused checkout).
        ObjectNode order = Backend.orders().get(1);
        assertEquals("Spring Rolls", order.at("/orderItems/0/product/name").asText());
        assertEquals(3, order.at("/orderItems/0/quantity").asInt());
        assertEquals("14.65", order.get("subTotal").asText());
        assertEquals("CASH", order.get("paymentType").asText());
        assertEquals("ASAP (AROUND 45 minutes)", order.get("orderTime").asText());
        assertEquals("Ring twice", order.get("specialInstructions").asText());
        assertEquals("07700900123", order.get("customerPhone").asText());
        // The Backend records outgoing e-mails; the first one must list the ordered line as "3 x
        // Spring Rolls".
        assertTrue(Backend.emails.get(0).get("text").asText().contains("3 x Spring Rolls"));
        assertEquals("£14.65", text(detail, R.id.tv_total));
        // Reads the first TextView of the first row in the detail's item container, which shows
        // the quantity as "3x".
        assertEquals("3x", text((ViewGroup) ((ViewGroup) detail.findViewById(R.id.ln_container_parent)).getChildAt(0), 0));
        // A submitted order empties the basket in the activity.
        assertTrue(main.orderItems.isEmpty());

        // The order's detail stays when the device turns.
        main = AppStart.recreateMain();
        detail = view(main, OrderHistoryDetailDialog.class);
        assertEquals("£14.65", text(detail, R.id.tv_total));

        // The review is sent from the detail of the order just placed, after recreation, so the
        // button must still work on the rebuilt dialog.
        detail.findViewById(R.id.btn_review).performClick();
        View review = view(main, ReviewDialog.class);
        ((RatingBar) review.findViewById(R.id.rate_value_for_money)).setRating(4);
        ((RatingBar) review.findViewById(R.id.rate_delivery_service)).setRating(3);
        ((RatingBar) review.findViewById(R.id.rate_food_quality)).setRating(5);
        review.findViewById(R.id.btn_submit).performClick();
        settle(10);
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());
        // The review is read back from the Backend through CustomerOrderService by the order's
        // stored id. It is stored with status DISABLED, and its food-quality score is the 5 given
        // above.
        Review stored = orders().findById(order.get("id").asInt()).getReview();
        assertEquals("DISABLED", stored.getStatus());
        assertEquals(5, stored.getFoodQuality().intValue());
    }

    /**
     * A new account has no address, so checkout asks for one. Then NW1 7PG is refused as outside
     * every delivery zone, and the Backend still holds only its seeded order.
     */
    @Test
    public void checkoutAfterSigningUpWantsAnAddressInsideTheDeliveryZones() throws Exception {
        MainActivity main = basketAtSoho();
        click(main, BasketDialog.class, R.id.btn_proceed_checkout);
        click(main, LoginDialog.class, R.id.btn_create_account);
        type(main, CreateAccountDialog.class, R.id.edt_email, "grace@example.com");
        type(main, CreateAccountDialog.class, R.id.edt_password, "secret2");
        type(main, CreateAccountDialog.class, R.id.edt_first_name, "Grace");
        type(main, CreateAccountDialog.class, R.id.edt_last_name, "Hopper");
        type(main, CreateAccountDialog.class, R.id.edt_phone, "02079460002");
        click(main, CreateAccountDialog.class, R.id.btn_submit);
        View checkout = view(main, CheckOutDialog.class);
        settle(10);

        // The first Continue opens AddNewAddressDialog together with a toast that asks for an
        // address.
        checkout.findViewById(R.id.btn_continue).performClick();
        // The test fills only child fields 0 and 2 of the form's field container.
        ViewGroup fields = view(main, AddNewAddressDialog.class).findViewById(R.id.ln_fields);
        assertEquals("Please add a delivery address first.", ShadowToast.getTextOfLatestToast());
        ((EditText) fields.getChildAt(0)).setText("5 Parkway");
        ((EditText) fields.getChildAt(2)).setText("NW1 7PG");
        // Saving the address puts its post code on the open checkout dialog, without reopening it.
        click(main, AddNewAddressDialog.class, R.id.btn_save);
        settle(10);
        assertEquals("NW1 7PG", text(checkout, R.id.tv_post_code));

        checkout.findViewById(R.id.btn_continue).performClick();
        settle(30);
        assertEquals("Sorry, we do not deliver to this post code area.", ShadowToast.getTextOfLatestToast());
        assertNull(find(main, OrderSummaryDialog.class));
        // Only the seeded order remains, so the refused checkout created nothing.
        assertEquals(1, Backend.orders().size());
    }

    /**
     * With the stored post code cut to the outward code W1D, checkout fails on the minimum order
     * value and not on the zone check. That shows the address was matched to the W1D zone.
     */
    @Test
    public void anAddressWithAnOutwardCodeAloneTakesThatAreasZone() throws Exception {
        AddressService addresses = new AddressService();
        addresses.setRestTemplate(new RestTemplate());
        // The address is changed through AddressService on the Backend before the app starts, so
        // login picks up the edited value.
        Address home = addresses.findAddresses(0, 10, 1).iterator().next();
        for (AddressField field : home.getAddressFields()) {
            if (field.getFieldName().equals("postcode")) {
                field.setFieldValue("W1D");
            }
        }
        addresses.updateAddress(home);
        // basketAtSoho holds one roll, below the £10.00 minimum, so the minimum check is the one
        // that fails.
        MainActivity main = basketAtSoho();
        click(main, BasketDialog.class, R.id.btn_proceed_checkout);
        type(main, LoginDialog.class, R.id.edt_username, "ada@example.com");
        type(main, LoginDialog.class, R.id.edt_password, "secret1");
        click(main, LoginDialog.class, R.id.btn_login);
        View checkout = view(main, CheckOutDialog.class);
        settle(10);
        assertEquals("W1D", text(checkout, R.id.tv_post_code));

        checkout.findViewById(R.id.btn_continue).performClick();
        settle(30);
        assertEquals("The minimum order value is £10.00", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Customer 1 ends up with the seeded order, a pending order at branch 102 and an order at
     * branch 109, whose details the Backend cannot give. History lists two of them, pending first.
     * The pending status updates on the open detail, and a detail answer that arrives after the
     * list closes opens nothing.
     */
    @Test
    public void storeListsItsReviewsAndHistoryFollowsAPendingOrder() throws Exception {
        // A store whose details the backend cannot give: its order is left out of the history.
        AppStart.seed("broken-branch", seed -> {
            // The copy of the first branch gets id 109, an unusable dayOpeningTimes value and no
            // delivery zones.
            ObjectNode broken = seed.withArray("branches").get(0).deepCopy();
            broken.put("id", 109).put("dayOpeningTimes", "none").putArray("deliveryZones");
            seed.withArray("branches").add(broken);
        });
        // Copies of order 1 are posted as new orders: the id is nulled so the Backend assigns one,
        // and the review and items are cleared.
        CustomerOrder pending = orders().findById(1);
        // Without clearing the id the create call would carry order 1's id.
        pending.setId(null);
        pending.setReview(null);
        pending.setOrderItems(new ArrayList<OrderItem>());
        pending.setTransId("T102");
        pending.setBranchId(102);
        pending.setOrderConfirmationStatus("PENDING");
        pending.setOrderDate(DateUtil.getCurrentDate(TimeZone.getDefault().getID()));
        orders().createCustomerOrder(pending);
        // The second copy is fetched fresh from the Backend, because the pending object above was
        // already changed.
        CustomerOrder lost = orders().findById(1);
        lost.setId(null);
        lost.setReview(null);
        lost.setOrderItems(new ArrayList<OrderItem>());
        lost.setTransId("T109");
        lost.setBranchId(109);
        orders().createCustomerOrder(lost);
        Customer ada = new Customer();
        ada.setId(1);
        // Writing the customer and isLogin into the default preferences before startMain makes the
        // activity start as a logged-in customer with id 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("customer", new Gson().toJson(ada)).putBoolean("isLogin", true).commit();
        MainActivity main = AppStart.startMain();
        ((EditText) main.findViewById(R.id.edt_post_code)).setText("W1D 4DH");
        main.findViewById(R.id.btn_find).performClick();
        ((TabHost) view(main, StoreDialog.class).findViewById(R.id.tabs)).setCurrentTab(1);
        // Tab 1 of the store dialog is the reviews tab; settling lets its list load.
        settle(10);
        View reviews = view(main, FragmentReviewStore.class);
        ListView list = reviews.findViewById(R.id.list_view);
        // Exactly one review is listed, with its comment text and a 4.5 rating.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hot and quick.", text(row, R.id.tv_comment));
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.rate_bar)).getRating(), 0);
        click(main, StoreDialog.class, R.id.img_back);

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_history_order));
        settle(10);
        ListView history = view(main, OrderHistoryDialog.class).findViewById(R.id.list_view);
        // Two rows for three orders: the branch 109 order is left out.
        assertEquals(2, history.getAdapter().getCount());
        View first = history.getAdapter().getView(0, null, history);
        assertEquals("Xiongmao Camden", text(first, R.id.tv_name));
        assertEquals("Order status: Pending", text(first, R.id.tv_status));
        assertEquals("Xiongmao Soho", text(history.getAdapter().getView(1, null, history), R.id.tv_name));
        // The dropped order ends the page, so scrolling to its end asks for no page again.
        history.setSelection(1);
        settle(10);
        assertEquals(2, history.getAdapter().getCount());

        // Opens the pending order's detail from the first row.
        history.performItemClick(first, 0, 0);
        View detail = view(main, OrderHistoryDetailDialog.class);
        assertEquals("Pending", text(detail, R.id.tv_status));
        // Backend order index 1 is the pending order, the first one created after the seed.
        // Changing its status on the Backend alone must reach the open detail within the settle
        // below.
        Backend.orders().get(1).put("orderConfirmationStatus", "ACCEPTED");
        settle(30);
        assertEquals("Accepted", text(detail, R.id.tv_status));
        detail.findViewById(R.id.img_back).performClick();
        settle(30);
        // The second row is the seeded Soho order; its detail shows the time 12:30.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        settle(10);
        assertEquals("12:30", text(view(main, OrderHistoryDetailDialog.class), R.id.tv_hour_order));

        // A detail that arrives after the list has closed is not shown.
        click(main, OrderHistoryDetailDialog.class, R.id.img_back);
        settle(30);
        // The detail is requested and the list is closed at once, before the answer comes back.
        history.performItemClick(first, 0, 0);
        AppStart.closeNow((OrderHistoryDialog) find(main, OrderHistoryDialog.class));
        settle(10);
        assertNull(find(main, OrderHistoryDetailDialog.class));
    }

    /**
     * Customer 3's history load is cut short by closing the list, then retried, and it must end
     * with an error toast and a stopped spinner. Customer 2's history goes from empty to ten and
     * then thirteen orders, paging as the list is scrolled to its end.
     */
    @Test
    public void historyPagesToItsLastOrderAndStopsItsSpinner() throws Exception {
        // Customer 3's only order can't be read; customer 2 has none yet.
        AppStart.seed("history-pages", seed -> {
            // The copied order gets id 50, customer 3 and an amount that is not a number, so it
            // cannot be read as an order.
            ObjectNode unreadable = seed.withArray("customerOrders").get(0).deepCopy();
            unreadable.put("id", 50).put("customerId", 3).put("amount", "none");
            seed.withArray("customerOrders").add(unreadable);
        });
        MainActivity main = historyOf(3);
        // Settles until the latest dialog is a ProgressDialog, so the close below happens while
        // the first load is under way.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            settle(1);
        }
        // Closing here leaves the first load running with its list gone.
        AppStart.closeNow((OrderHistoryDialog) find(main, OrderHistoryDialog.class));
        settle(10);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_history_order));
        SwipeRefreshLayout spinner = view(main, OrderHistoryDialog.class).findViewById(R.id.swipeRefreshLayout);
        loaded(spinner);
        // The error toast text is matched exactly as the app shows it.
        assertEquals("Reponse Error", ShadowToast.getTextOfLatestToast());
        assertFalse(spinner.isRefreshing());

        // Customer 2 starts with no orders, so the no-order panel shows.
        main = historyOf(2);
        OrderHistoryDialog dialog = (OrderHistoryDialog) find(main, OrderHistoryDialog.class);
        ListView history = dialog.getView().findViewById(R.id.list_view);
        spinner = dialog.getView().findViewById(R.id.swipeRefreshLayout);
        loaded(spinner);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.ln_no_order).getVisibility());
        assertFalse(spinner.isRefreshing());
        // Two passes: orders is 10, then 13. Each pass tops the Backend up to orders + 2, the
        // extra two being the seeded order and customer 3's unreadable one, so customer 2 owns
        // exactly orders orders.
        for (int orders = 10; orders <= 13; orders += 3) {
            // First pass: size 2 → 12, adding ten. Second pass: 12 → 15, adding three.
            while (Backend.orders().size() < orders + 2) {
                CustomerOrder order = orders().findById(1);
                // Each copy loses id, review and items, and gets a new transId and customer 2, so
                // the Backend stores it as a separate order.
                order.setId(null);
                order.setReview(null);
                order.setOrderItems(new ArrayList<OrderItem>());
                order.setTransId("T2-" + Backend.orders().size());
                order.setCustomerId(2);
                order.setBranchId(102);
                orders().createCustomerOrder(order);
            }
            // A manual refresh reloads from the start; the no-order panel must then hide and the
            // list must show.
            dialog.onRefresh();
            loaded(spinner);
            assertEquals(View.VISIBLE, history.getVisibility());
            assertEquals(View.GONE, dialog.getView().findViewById(R.id.ln_no_order).getVisibility());
            // Row 9 is the last row loaded after a refresh. Scrolling there asks for the next
            // page: the count stays 10 in the first pass and becomes 13 in the second.
            history.setSelection(9);
            loaded(spinner);
            assertEquals(orders, history.getAdapter().getCount());
            assertFalse(spinner.isRefreshing());
        }
        // After all 13 orders are loaded, scrolling to the last row must not show another dialog,
        // so no further page is asked for.
        int shown = ShadowDialog.getShownDialogs().size();
        history.setSelection(12);
        loaded(spinner);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Settles until the history's spinner has stopped (10 s at most). */
    private static void loaded(SwipeRefreshLayout spinner) throws InterruptedException {
        // The first two steps let the load start and turn the spinner on, so the loop does not see
        // a spinner that has not begun yet.
        settle(2);
        for (int i = 0; i < 200 && spinner.isRefreshing(); i++) {
            settle(1);
        }
    }

    /** Logs the customer with this id in and opens their order history. */
    private static MainActivity historyOf(int customerId) throws Exception {
        // Only the id is set on the customer; the history query uses nothing else here.
        Customer customer = new Customer();
        customer.setId(customerId);
        // commit writes synchronously, so the activity started next reads the logged-in state.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("customer", new Gson().toJson(customer)).putBoolean("isLogin", true).commit();
        MainActivity main = AppStart.startMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_history_order));
        view(main, OrderHistoryDialog.class);
        return main;
    }

    /** The post code search for W1D 4DH opens Xiongmao Soho; its basket holds one Spring Rolls. */
    private static MainActivity basketAtSoho() throws Exception {
        // The post code search opens the store dialog. The basket item is added straight to
        // main.orderItems with product 401 fetched from the Backend, and the basket is opened from
        // the store dialog.
        MainActivity main = AppStart.startMain();
        ((EditText) main.findViewById(R.id.edt_post_code)).setText("W1D 4DH");
        main.findViewById(R.id.btn_find).performClick();
        // ProductService and RestTemplate are built fresh, outside the app, to fetch the product
        // the app would show.
        ProductService products = new ProductService();
        products.setRestTemplate(new RestTemplate());
        OrderItem rolls = new OrderItem();
        rolls.setProduct(products.findProductByProductId(401));
        rolls.setQuantity(1);
        rolls.setInstructions("");
        rolls.setForWho("");
        rolls.setOrderItemOptions(new ArrayList<OrderItemOption>());
        // Empty instructions, forWho and options give a plain item with no extras.
        main.orderItems.add(rolls);
        click(main, StoreDialog.class, R.id.ln_basket);
        return main;
    }

    /**
     * Each call builds a new service with its own RestTemplate, so tests can call orders() inline.
     */
    private static CustomerOrderService orders() {
        CustomerOrderService orders = new CustomerOrderService();
        orders.setRestTemplate(new RestTemplate());
        return orders;
    }

    /** Runs background tasks and the main looper, moving its clock on 100 ms a step. */
    private static void settle(int steps) throws InterruptedException {
        // Each step costs 50 ms of real time plus 100 ms on the main looper's clock.
        for (int i = 0; i < steps; i++) {
            // The real sleep gives background threads time to finish their requests before the
            // looper runs the callbacks they posted.
            Thread.sleep(50);
            // Runs the main-looper tasks that are due within the next 100 ms, including delayed
            // posts such as polling.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Waits up to 200 settle steps for a matching fragment. If none appears, find returns null and
     * the getView call throws NullPointerException, which fails the test.
     */
    private static View view(MainActivity main, Class<?> type) throws InterruptedException {
        BooleanSupplier shown = () -> find(main, type) != null;
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            settle(1);
        }
        return find(main, type).getView();
    }

    /**
     * Searches breadth-first: managers grows while it is walked by index, so the child managers of
     * each added fragment are searched after the current level.
     */
    private static Fragment find(MainActivity main, Class<?> type) {
        List<FragmentManager> managers = new ArrayList<>();
        managers.add(main.getSupportFragmentManager());
        for (int i = 0; i < managers.size(); i++) {
            for (Fragment f : managers.get(i).getFragments()) {
                // A fragment counts only once it has a view, so a dialog that is added but not yet
                // created is passed over.
                if (type.isInstance(f) && f.getView() != null) {
                    return f;
                }
                // Only added fragments have child managers worth searching.
                if (f.isAdded()) {
                    managers.add(f.getChildFragmentManager());
                }
            }
        }
        return null;
    }

    /**
     * Waits for the dialog and then clicks the view with this id inside it.
     */
    private static void click(MainActivity main, Class<?> type, int id) throws InterruptedException {
        view(main, type).findViewById(id).performClick();
    }

    /**
     * Waits for the dialog and sets the text of its EditText with this id.
     */
    private static void type(MainActivity main, Class<?> type, int id, String text) throws InterruptedException {
        ((EditText) view(main, type).findViewById(id)).setText(text);
    }

    /**
     * Text of a TextView found by id under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Overload chosen when the first argument is typed as a ViewGroup; it reads the child at this
     * position, which must be a TextView.
     */
    private static String text(ViewGroup row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    /**
     * Lists every adapter item of the spinner in order, joined as "a, b", so a whole option list
     * is compared with one string.
     */
    private static String items(View root, int spinner) {
        Spinner s = root.findViewById(spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            items.add(s.getAdapter().getItem(i).toString());
        }
        return String.join(", ", items);
    }
}
