/*
 * Drives the app's payment paths end to end under Robolectric against the in-process Backend: card
 * entry with Stripe, saved cards in the card book, the web card page and PayPal through Braintree.
 * Each test builds an order with checkout(), picks a payment type in summary(), then opens the
 * payment dialog with pay() or payPal(). Most tests let Backend refuse the first charge and then
 * set Backend.paid and try again. declined() and sent() check the charges, orders and e-mails that
 * Backend records: declined reads the first charge and sent reads the last. checkout() sets main,
 * so every helper that goes through main's fragment manager needs it to have run first.
 */
package evnelia.com.evnelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.fasterxml.jackson.databind.JsonNode;
import com.norlarex.R;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.stripe.StripeChargeRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.AddressService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestTemplate;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import evnelia.com.evnelia.AppStart;
import evnelia.com.evnelia.AppTestRunner;
import evnelia.com.evnelia.dialog.AddCardStripeDialog;
import evnelia.com.evnelia.dialog.CardBookDialog;
import evnelia.com.evnelia.dialog.CheckOutDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.OrderSummaryDialog;
import evnelia.com.evnelia.dialog.PayByCardDialog;
import evnelia.com.evnelia.dialog.PayByStripeDialog;

@RunWith(AppTestRunner.class)
public class PaymentJobsTest {

    /**
     * Set only by checkout(); waitFor, summary and payPal look up fragments through it, so calling
     * them before checkout() fails with a null activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started and reset before every test so each one begins from Backend's reset state,
        // whatever charges, e-mails or paid flag an earlier test left.
        Backend.start();
        Backend.reset();
        // A Wednesday evening: both branches deliver then.
        Backend.clock = Clock.fixed(Instant.parse("2024-01-10T19:30:00Z"), ZoneOffset.UTC);
    }

    @Test
    public void stripeCardIsDeclinedUntilBillingAcceptsThenTheOrderIsSentAndTheCardSaved() throws Exception {
        // Two of product 404 at 9.20 make an 18.40 subtotal; the summary's total then adds
        // whatever delivery and taxes the checkout works out for that post code.
        CheckOutDialog checkout = checkout("W1D 3QF", 404, "9.20");
        OrderSummaryDialog summary = summary(checkout, "Card");
        assertEquals(main.getString(R.string.pay_by_card), text(summary, R.id.btn_submit_order));
        PayByStripeDialog pay = pay(summary, PayByStripeDialog.class);
        // The last digit breaks the card number's check digit, so the app refuses it on the device
        // with a toast and asks for no charge.
        enterCard(pay, "4242424242424241");
        click(pay, R.id.btn_pay_now);
        assertEquals(main.getString(R.string.invalid_card_data), ShadowToast.getTextOfLatestToast());

        enterCard(pay, "4242424242424242");
        click(pay, R.id.btn_pay_now);
        // Backend.paid is still false here, so the backend refuses this first real charge.
        declined(pay, "Your card was declined");
        // The shown total with every non-digit stripped must equal the charged amount, so a total
        // shown as £21.40 has to be charged as 2140 in minor units.
        assertEquals(text(summary, R.id.tv_total_price).replaceAll("\\D", ""), Backend.charges.get(0).path("amount").asText());

        // From here on Backend accepts charges, so the next attempt goes through.
        Backend.paid = true;
        // Trying again leads back to checkout, which is why a fresh summary is taken from the same
        // checkout dialog.
        click(pay, R.id.tv_try_again);
        PayByStripeDialog again = pay(summary(checkout, "Card"), PayByStripeDialog.class);
        ((CheckBox) again.getView().findViewById(R.id.ckb_save_card)).setChecked(true);
        enterCard(again, "4242424242424242");
        click(again, R.id.btn_pay_now);
        // The order is processed and two order e-mails are asked for.
        sent(2);
        StripeUserService users = new StripeUserService();
        users.setRestTemplate(new RestTemplate());
        // The saved card is found the way the app finds it: customer 1's Stripe user gives the
        // Stripe customer, whose first card must end in 4242.
        String stripeCustomer = users.findStripeUserByCustomerID(1).getStripeCustomerId();
        assertEquals("4242", stripe().findCustomerCards(stripeCustomer, 101, "card", 20).getData().iterator().next().getLast4());

        // A token that Stripe refuses makes no customer.
        StripeCustomerRequest refused = new StripeCustomerRequest();
        // This token is unknown to the backend's Stripe handling, so creating a customer with it
        // must fail.
        refused.setToken("tok_unknown");
        try {
            stripe().createStripeCustomer(refused);
            fail();
        } catch (Exception expected) {
            // The error message ends with the HTTP status 402, Payment Required.
            assertTrue(expected.getMessage().endsWith("402"));
        }
    }

    @Test
    public void aPaidOrderThatTheBackendCannotSendIsNotShownAsPlaced() throws Exception {
        PayByStripeDialog pay = pay(summary(checkout("W1D 3QF", 404, "9.20"), "Card"), PayByStripeDialog.class);
        // Ada's account goes first, so the backend has no one to send the order for.
        CustomerService customers = new CustomerService();
        customers.setRestTemplate(new RestTemplate());
        // Deleting customer 1 with her password leaves an open checkout whose order can no longer
        // be sent.
        customers.deleteCustomer("secret1", 1);
        Backend.paid = true;
        enterCard(pay, "4242424242424242");
        click(pay, R.id.btn_pay_now);
        // Although billing accepts, the app shows its general problem message, and declined()
        // checks that the order stays pending with no e-mails.
        declined(pay, main.getString(R.string.there_was_a_problems));
    }

    @Test
    public void cardBookAddsAndDeletesCardsAndPaysWithTheChosenOne() throws Exception {
        // With a saved card already on file, submitting a card order opens the card book rather
        // than the card entry dialog.
        String stripeCustomer = savedCard();
        CheckOutDialog checkout = checkout("W1D 3QF", 404, "9.20");
        CardBookDialog book = pay(summary(checkout, "Card"), CardBookDialog.class);
        ListView cards = book.getView().findViewById(R.id.list_view);
        assertEquals("Ending 4242", row(cards, 0));

        click(book, R.id.tv_add_card);
        // Adding a card reuses the Stripe card widget, so enterCard fills it the same way.
        AddCardStripeDialog add = waitFor(AddCardStripeDialog.class);
        enterCard(add, "5555555555554444");
        click(add, R.id.btn_pay_now);
        // The new card appears in the list only after the backend has saved it, so the test waits
        // for the second row.
        AppStart.waitUntil(() -> cards.getCount() == 2);
        assertEquals("Ending 4444", row(cards, 1));

        // Deleting asks for confirmation in an alert, and the positive button confirms it.
        cards.getChildAt(0).findViewById(R.id.img_delete_address).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitUntil(() -> cards.getCount() == 1);
        assertEquals(main.getString(R.string.deleted_card), ShadowToast.getTextOfLatestToast());
        // Only the card added in this test remains with Stripe after the delete.
        assertEquals("4444", stripe().findCustomerCards(stripeCustomer, 101, "card", 20).getData().iterator().next().getLast4());

        // Tapping the row picks that card as the one to pay with.
        cards.getChildAt(0).findViewById(R.id.ln_container).performClick();
        click(book, R.id.btn_pay_now);
        declined(book, "Your card was declined");
        // The charge names the saved Stripe customer rather than a new card token.
        assertEquals(stripeCustomer, Backend.charges.get(0).path("stripeCustomerID").asText());

        Backend.paid = true;
        click(book, R.id.tv_try_again);
        CardBookDialog again = pay(summary(checkout, "Card"), CardBookDialog.class);
        // Pays only once the reopened card book has drawn its one remaining card.
        AppStart.waitUntil(() -> ((ListView) again.getView().findViewById(R.id.list_view)).getChildCount() == 1);
        click(again, R.id.btn_pay_now);
        // A paid card-book order also asks for two e-mails.
        sent(2);
    }

    @Test
    public void anEarlierPaymentForAnUnfinishedOrderHoldsTheChargeUntilANewOrderIsAskedFor() throws Exception {
        // Set first, so the earlier charge made below succeeds and leaves a paid, pending order.
        Backend.paid = true;
        earlierPaymentForAnUnfinishedOrder();
        PayByStripeDialog pay = pay(summary(checkout("W1D 3QF", 404, "9.20"), "Card"), PayByStripeDialog.class);
        enterCard(pay, "4242424242424242");
        click(pay, R.id.btn_pay_now);
        // Instead of charging again, the dialog shows its panel for an order that has already been
        // paid.
        AppStart.waitUntil(() -> pay.getView().findViewById(R.id.ln_duplicate_idempotencykey).isShown());
        // The notice quotes the earlier payment, and Backend still holds that single charge, so
        // the new attempt charged nothing.
        assertTrue(text(pay, R.id.tv_title_duplicate).startsWith(main.getString(R.string.you_have_already_made_successful) + " 20"));
        assertEquals(1, Backend.charges.size());

        // Only asking for a new order moves things on; sent() then looks at the last charge's
        // order.
        click(pay, R.id.tv_process_new_order);
        sent(2);
    }

    @Test
    public void spreedlyPageTokenIsDeclinedUntilBillingAcceptsThenTheOrderIsProcessed() throws Exception {
        // Two of product 406 at 8.50 make a 17.00 subtotal before delivery and taxes.
        CheckOutDialog checkout = checkout("NW1 7PG", 406, "8.50");
        OrderSummaryDialog summary = summary(checkout, "Card");
        String total = text(summary, R.id.tv_total_price);
        PayByCardDialog pay = pay(summary, PayByCardDialog.class);
        // The HTML written into the WebView must carry 'env102' and the same total text that the
        // summary shows.
        String page = shadowOf((WebView) pay.getView().findViewById(R.id.web_wiew)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("'env102'") && page.contains("Total: " + total));

        pageHandsOver(pay, "pm_card_1");
        // The web card path's refusal message ends in a newline, and startsWith in declined()
        // checks that as well.
        declined(pay, "The payment was declined for the following reason: Declined\n");
        assertEquals(total.replaceAll("\\D", ""), Backend.charges.get(0).path("amount").asText());

        Backend.paid = true;
        click(pay, R.id.tv_try_again);
        pageHandsOver(pay(summary(checkout, "Card"), PayByCardDialog.class), "pm_card_2");
        // Orders paid through the web card page ask for no e-mails.
        sent(0);
    }

    @Test
    public void payPalNonceIsDeclinedUntilBillingAcceptsThenTheOrderIsProcessed() throws Exception {
        CheckOutDialog checkout = checkout("NW1 7PG", 406, "8.50");
        OrderSummaryDialog summary = summary(checkout, "PAYPAL");
        assertEquals(main.getString(R.string.pay_by_paypal), text(summary, R.id.btn_submit_order));
        braintreeHandsOver(payPal(summary));
        // PayPal has no payment dialog of its own, so the refusal is shown on the summary.
        declined(summary, "Your card was declined for the following reason: Processor Declined");
        JsonNode charge = Backend.charges.get(0);
        assertEquals("fake-paypal-nonce", charge.path("paymentMethodNonce").asText());
        // The shown total without its currency sign must equal the charged amount; compareTo
        // ignores scale, so 17.00 and 17.0 match.
        assertEquals(0, new BigDecimal(text(summary, R.id.tv_total_price).substring(1)).compareTo(charge.path("amount").decimalValue()));

        Backend.paid = true;
        click(summary, R.id.tv_try_again);
        braintreeHandsOver(payPal(summary(checkout, "PAYPAL")));
        // Orders paid with PayPal ask for no e-mails.
        sent(0);
    }

    /**
     * Ada, with an address at the post code, logs in, finds the store by that post code, has two of the
     * dish in her basket and opens checkout for that address.
     */
    private CheckOutDialog checkout(String postCode, int productId, String price) throws Exception {
        Address address = new Address();
        address.setCustomerId(1);
        address.setAddressFields(Arrays.asList(field("addressLine1", "1"), field("addressLine2", "Test Street"), field("postcode", postCode)));
        AddressService addresses = new AddressService();
        addresses.setRestTemplate(new RestTemplate());
        // The address is stored before the app starts, so the checkout can offer it once customer
        // 1 logs in.
        addresses.createAddress(address);
        main = AppStart.startMain();
        main.openLogin();
        LoginDialog login = waitFor(LoginDialog.class);
        ((EditText) login.getView().findViewById(R.id.edt_username)).setText("ada@example.com");
        ((EditText) login.getView().findViewById(R.id.edt_password)).setText("secret1");
        click(login, R.id.btn_login);
        // Login runs in the background, so the test waits for the activity's flag before
        // searching.
        AppStart.waitUntil(() -> main.isLogin);
        ((EditText) main.findViewById(R.id.edt_post_code)).setText(postCode);
        main.findViewById(R.id.btn_find).performClick();
        // The store dialog appears only after a branch has been found for the post code.
        AppStart.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("store_dialog") != null);
        Product product = new Product();
        product.setId(productId);
        product.setPrice(new BigDecimal(price));
        OrderItem item = new OrderItem();
        item.setOrderItemId("item1");
        item.setForWho("");
        item.setInstructions("");
        item.setProduct(product);
        item.setQuantity(2);
        // The subtotal is price times quantity, so 9.20 gives 18.40.
        item.setPurchaseSubTotal(product.getPrice().multiply(BigDecimal.valueOf(2)));
        item.setOrderItemOptions(new LinkedList<>());
        main.orderItems.add(item);
        main.openCheckout();
        // Lets the work that openCheckout posts to the main looper run before the dialog is looked
        // for.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        CheckOutDialog checkout = waitFor(CheckOutDialog.class);
        // The payment spinner has more than one entry only once the branch's payment methods have
        // loaded.
        AppStart.waitUntil(() -> ((Spinner) checkout.getView().findViewById(R.id.spin_payment_method)).getCount() > 1);
        checkout.setAddress(1);
        return checkout;
    }

    private static AddressField field(String name, String value) {
        AddressField field = new AddressField();
        field.setFieldName(name);
        field.setFieldValue(value);
        return field;
    }

    /** Chooses the payment type and continues to the order summary with its totals. */
    private OrderSummaryDialog summary(CheckOutDialog checkout, String payment) throws Exception {
        // After a try again, the earlier summary may still be closing; waiting until none is left
        // keeps waitFor from returning the old one.
        AppStart.waitUntil(() -> find(main.getSupportFragmentManager(), OrderSummaryDialog.class) == null);
        Spinner spinner = checkout.getView().findViewById(R.id.spin_payment_method);
        // Selects the entry equal to the payment type; if none matches, the text check below can
        // never be met.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (payment.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        AppStart.waitUntil(() -> text(checkout, R.id.tv_payment_method).endsWith(payment));
        click(checkout, R.id.btn_continue);
        OrderSummaryDialog summary = waitFor(OrderSummaryDialog.class);
        // The total is filled in after the summary opens, so callers always get a summary with its
        // price shown.
        AppStart.waitUntil(() -> text(summary, R.id.tv_total_price).length() > 0);
        return summary;
    }

    /**
     * Taps submit and waits for the dialog of the given class, which is how each test states which
     * payment path it expects.
     */
    private <T extends Fragment> T pay(OrderSummaryDialog summary, Class<T> dialog) throws Exception {
        click(summary, R.id.btn_submit_order);
        return waitFor(dialog);
    }

    private static void enterCard(Fragment dialog, String number) {
        // Only the number changes between calls; expiry, CVC and postcode are always the same
        // valid values.
        View widget = dialog.getView().findViewById(R.id.card_multiline_widget);
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_card_number_ml)).setText(number);
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_expiry_ml)).setText("12/35");
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_cvc_ml)).setText("123");
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_postal_ml)).setText("W1D 4DH");
    }

    /** No JavaScript runs here: this calls the dialog's interface as the page does with the card vault's token. */
    private static void pageHandsOver(PayByCardDialog pay, String token) throws Exception {
        // The dialog registers its interface with the WebView under the name "activity"; the
        // shadow returns that same object.
        Object page = shadowOf((WebView) pay.getView().findViewById(R.id.web_wiew)).getJavascriptInterface("activity");
        ((PayByCardDialog.MyJavaScriptInterface) page).showProgress();
        ((PayByCardDialog.MyJavaScriptInterface) page).processPaymentMethodTokenPOST(token);
    }

    /** Taps PayPal and waits until the app has handed Braintree the backend's client token (it disables the button then). */
    private BraintreeFragment payPal(OrderSummaryDialog summary) throws Exception {
        View button = summary.getView().findViewById(R.id.btn_submit_order);
        button.performClick();
        // A disabled button is the only sign the test waits on before looking for the Braintree
        // fragment.
        AppStart.waitUntil(() -> !button.isEnabled());
        // BraintreeFragment lives in the platform fragment manager, not in the support manager
        // that waitFor searches.
        return (BraintreeFragment) main.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG);
    }

    /**
     * Braintree pins its own certificates, so it can't fetch its configuration from the stand-in, and the browser
     * switch to PayPal can't run here: the nonce goes to the app's listener as Braintree hands it on after the switch.
     */
    private static void braintreeHandsOver(BraintreeFragment braintree) throws Exception {
        // The nonce is built from the same JSON shape that Braintree returns for a PayPal account.
        PayPalAccountNonce nonce = PayPalAccountNonce.fromJson("{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\",\"description\":\"PayPal\",\"details\":{}}]}");
        // Every listener of the fragment that takes nonces gets this one, which includes the app's
        // own listener.
        for (BraintreeListener listener : braintree.getListeners()) {
            if (listener instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
            }
        }
    }

    /** The user is told why, and the order waits unpaid: not processed, not sent. */
    private static void declined(Fragment dialog, String reason) throws Exception {
        // The error panel appears after the backend answers, so the test waits for it before
        // reading the message.
        AppStart.waitUntil(() -> dialog.getView().findViewById(R.id.ln_error_message).isShown());
        assertTrue(text(dialog, R.id.tv_error_message).startsWith(reason));
        // The first charge's order must still be pending, so a refused payment leaves the order
        // unsent.
        assertEquals("PENDING", order(Backend.charges.get(0)).path("orderStatus").asText());
        assertTrue(Backend.emails.isEmpty());
    }

    /** The order detail opens, the last charge's order is processed and the order e-mails asked for. */
    private void sent(int emails) throws Exception {
        assertNotNull(waitFor(OrderHistoryDetailDialog.class));
        // Only the last charge counts, because an earlier declined charge for the same session
        // stays in the list.
        assertEquals("PROCESSED", order(Backend.charges.get(Backend.charges.size() - 1)).path("orderStatus").asText());
        assertEquals(emails, Backend.emails.size());
    }

    /** Ada's card kept with Stripe at an earlier payment: its token, her Stripe customer and her Stripe user. */
    private static String savedCard() throws Exception {
        StripeCustomerRequest request = new StripeCustomerRequest();
        // The card is tokenised with the Stripe SDK on the test key, just as the app's card widget
        // would do it.
        request.setToken(new Stripe(RuntimeEnvironment.getApplication(), "pk_test_stubs101")
                .createTokenSynchronous(new Card("4242424242424242", 12, 2035, "123")).getId());
        request.setCustomerID(1);
        StripeUser user = new StripeUser();
        // The Stripe customer id that the service returns is what links the card to customer 1.
        user.setStripeCustomerId(stripe().createStripeCustomer(request));
        user.setCustomerId(1);
        StripeUserService users = new StripeUserService();
        users.setRestTemplate(new RestTemplate());
        // Storing the Stripe user is what makes the app find this card and open the card book.
        users.createStripeUser(user);
        return user.getStripeCustomerId();
    }

    /** A payment that went through for an order of Ada's that the app never finished. */
    private static void earlierPaymentForAnUnfinishedOrder() throws Exception {
        // A pending order for customer 1 at branch 101 that the app itself never sent.
        CustomerOrder order = new CustomerOrder();
        order.setTransId("2401101900001");
        order.setBranchId(101);
        order.setCustomerId(1);
        order.setOrderStatus("PENDING");
        order.setOrderItems(new LinkedList<>());
        CustomerOrderService orders = new CustomerOrderService();
        orders.setRestTemplate(new RestTemplate());
        orders.createCustomerOrder(order);
        StripeChargeRequest charge = new StripeChargeRequest();
        charge.setCustomerID(1);
        charge.setCustomerOrderID(order.getTransId());
        charge.setTimeZone("Europe/London");
        // With Backend.paid set, this charge succeeds and leaves the order paid but still pending.
        stripe().createCharges(charge);
    }

    private static StripeService stripe() {
        // Builds a new service on a new RestTemplate on each call, so no state is shared between
        // uses.
        StripeService stripe = new StripeService();
        stripe.setRestTemplate(new RestTemplate());
        return stripe;
    }

    /** The order a charge was asked for, as the backend keeps it. */
    private static JsonNode order(JsonNode charge) {
        // A charge names its order either as order_id or as customerOrderID, and order_id wins
        // when present. With no match this returns null, and callers that read a path from it then
        // fail.
        String transId = charge.has("order_id") ? charge.path("order_id").asText() : charge.path("customerOrderID").asText();
        for (JsonNode order : Backend.orders()) {
            if (order.path("transId").asText().equals(transId)) {
                return order;
            }
        }
        return null;
    }

    private static String row(ListView list, int position) {
        // Asks the adapter for a fresh view of the row, so it reads rows that are not drawn on
        // screen as well.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_card_number)).getText().toString();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        AppStart.waitUntil(() -> find(main.getSupportFragmentManager(), type) != null);
        // Looks the fragment up a second time after the wait, so the result is one that is still
        // added.
        return find(main.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // Searches depth first through child managers and skips fragments that are not added
            // or are being removed, so a dismissed dialog is never returned.
            T found = !fragment.isAdded() || fragment.isRemoving() ? null
                    : type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
