/*
 * Shows the final order summary, with the item list, charges, discounts, taxes and total, and then
 * submits the order. The path is either a plain order submission or a PayPal (Braintree), Stripe
 * or card-entry payment, chosen from the order's payment type and the payment method's vendor.
 * Each server call runs in its own AsyncTask, and each step's onPostExecute starts the next one,
 * so every flow is a strict chain; a null result stops the chain, cancels the shared progress
 * dialog and shows a toast or the in-dialog error panel. The chains share the model fields and
 * mProgressBar, and they rely on setValue having already written the taxed total into the order's
 * subTotal. A completed flow dismisses the tagged ordering dialogs and opens the order detail
 * dialog.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.ExternalAccountCollection;
import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.TokenPaypal;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.paypal.PayPalChargeRequest;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.MobilinkService;
import com.selnenix.core.service.PayPalService;
import com.selnenix.core.service.api.v1.IdempotencyKeyService;
import com.selnenix.core.service.api.v1.PreOrderingService;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.selnenix.core.util.DateUtil;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.OrderSummaryAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Needed because the fragment has constructors with arguments, while the system recreates
 * fragments through the no-argument constructor; the JSON round-trip in onSaveInstanceState and
 * onCreate is what refills the model fields in that case.
 */
@SuppressLint("ValidFragment")
public class OrderSummaryDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateView; its company field supplies currency, locale, company
     * type and id throughout, so the dialog only works when hosted by MainActivity.
     */
    private MainActivity activity;

    private OrderSummaryAdapter adapter;
    /**
     * Created again for each PayPal attempt from that attempt's client token; its nonce listener
     * hands the approved nonce on to transCheckIDExistsPayPal.
     */
    private BraintreeFragment mBraintreeFragment;
    /**
     * Consulted only when the submit button is tapped; when its check fails, a no-internet toast
     * is shown and no payment path starts.
     */
    private CheckConnectInternet checkConnectInternet;

    // View
    private ImageView imgBack;
    /**
     * tvTryAgain is a Button despite its name; it is the action on the error panel, and what it
     * dismisses depends on blBackToHome.
     */
    private Button btnSubmitOrder, tvTryAgain;
    private TextView tvSubTotal, tvDelivery, tvInstructions, tvSecurityMessage, tvDeliveryCharge, tvOrderDiscount, tvTotal, tvSurCharge, tvErrorMessage, tvViewLastOrder, tvProcessOrder, tvTitleDuplicate, tvPaymentType, tvInstructionsTitle;
    /**
     * lnContainer receives the tax rows built in getTaxes; lnErrorMessage is made visible by
     * refreshGetApiFailed and lnDuplicateIdempotencykey by createCharge.
     */
    private LinearLayout lnErrorMessage, lnDeliveryCharge, lnOrderDiscount, lnContainer, lnSurCharge, lnDuplicateIdempotencykey;
    private FrameLayout frTitle;
    private ListView listView;
    /**
     * One progress dialog shared by every chain: the chain's first step replaces it with a new
     * instance, and the later steps cancel it, assuming it was already set for their chain.
     */
    private ProgressDialog mProgressBar;

    /**
     * onCreateView sets at most one payment flag; onClick tests isPayPal, then isPaySpreedly, then
     * isPayStripe, and falls back to the plain order submission. blBackToHome is set by
     * refreshGetApiFailed and decides what the error panel's button closes.
     */
    private boolean isPaySpreedly = false, isPayPal = false, isPayStripe = false, blBackToHome = false;
    /**
     * Braintree nonce from the latest PayPal approval; it stays empty until the listener in
     * processPaypal stores one, and processThreadPaypal sends whatever value is here.
     */
    private String paymentMethodNonce = "";

    // Object
    private ShoppingCart shoppingCart;
    private Branch branch;
    private Customer customer;
    /**
     * customerOrder is replaced by the server's copy after creation (getLastOrderDate) or reload
     * (sendOrderPaypal), so later steps and the detail dialog see the server's version.
     */
    private CustomerOrder customerOrder;
    private PaymentMethod paymentMethod;
    private PreOrderTimeSlot preOrderTimeSlot;

    /**
     * Used when the system recreates the dialog; the fields are then restored in onCreate from the
     * saved bundle.
     */
    public OrderSummaryDialog() {

    }

    /**
     * Builds a summary without a pre-order time slot; preOrderTimeSlot stays null, so both submit
     * flows skip the slot confirmation step.
     */
    public OrderSummaryDialog(ShoppingCart shoppingCart, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;

    }

    /**
     * Same as the other constructor but with a time slot; a non-null slot makes the plain flow and
     * the PayPal flow confirm it with the server before ordering or charging.
     */
    public OrderSummaryDialog(ShoppingCart shoppingCart, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod, PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // sits in onCreate rather than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Restores only when the fields are empty, which is the state after recreation through the
        // no-argument constructor; an instance built with the argument constructors keeps its own
        // values. A key missing from the bundle gives a null string, and Gson turns that into a
        // null field.
        if (shoppingCart == null && savedInstanceState != null) {
            shoppingCart = Util.gsonWithoutItemOrders().fromJson(savedInstanceState.getString("shoppingCart"), ShoppingCart.class);
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
            customerOrder = Util.gsonWithoutItemOrders().fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            paymentMethod = new Gson().fromJson(savedInstanceState.getString("paymentMethod"), PaymentMethod.class);
            preOrderTimeSlot = new Gson().fromJson(savedInstanceState.getString("preOrderTimeSlot"), PreOrderTimeSlot.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each model is written as JSON under the fixed key that onCreate reads back. The cart and
        // the order go through Util.gsonWithoutItemOrders and the rest through a plain Gson; a
        // null preOrderTimeSlot is written as the JSON text null and is restored as null.
        outState.putString("shoppingCart", Util.gsonWithoutItemOrders().toJson(shoppingCart));
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("customer", new Gson().toJson(customer));
        outState.putString("customerOrder", Util.gsonWithoutItemOrders().toJson(customerOrder));
        outState.putString("paymentMethod", new Gson().toJson(paymentMethod));
        outState.putString("preOrderTimeSlot", new Gson().toJson(preOrderTimeSlot));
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
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, hence the
        // check before setting the fade animation.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(
                    R.style.dialog_animation_fade);
        }
    }

    /*
     * The system calls this to get the DialogFragment's layout, regardless of
     * whether it's being displayed as a dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast throws ClassCastException if the host is any other activity.
        activity = (MainActivity) getActivity();
        View view;


        view = inflater.inflate(R.layout.dialog_order_summary, container, false);
        frTitle = view.findViewById(R.id.fr_title);
        checkConnectInternet = new CheckConnectInternet(activity);

        listView = view.findViewById(R.id.list_view);
        adapter = new OrderSummaryAdapter(getActivity(), shoppingCart.getItems(), activity.company, activity);
        listView.setAdapter(adapter);
        Util.setListViewHeightBasedOnItems(listView);

        // View
        imgBack = view.findViewById(R.id.img_back);
        btnSubmitOrder = view.findViewById(R.id.btn_submit_order);
        tvSubTotal = view.findViewById(R.id.tv_sub_total);
        tvDeliveryCharge = view.findViewById(R.id.tv_dilivery_charge);
        tvOrderDiscount = view.findViewById(R.id.tv_order_discount);
        tvTotal = view.findViewById(R.id.tv_total_price);
        tvSurCharge = view.findViewById(R.id.tv_sur_charge);

        // Linear
        lnSurCharge = view.findViewById(R.id.ln_sur_charge);
        lnDeliveryCharge = view.findViewById(R.id.ln_delivery_charge);
        lnOrderDiscount = view.findViewById(R.id.ln_order_discount);
        lnContainer = view.findViewById(R.id.ln_container);
        tvPaymentType = view.findViewById(R.id.tv_payment_type);
        tvDelivery = view.findViewById(R.id.tv_delivery);
        tvInstructions = view.findViewById(R.id.tv_instruction);
        tvInstructionsTitle = view.findViewById(R.id.tv_instruction_title);
        tvSecurityMessage = view.findViewById(R.id.tv_security_message);
        lnErrorMessage = view.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = view.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        tvViewLastOrder = view.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = view.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = view.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = view.findViewById(R.id.tv_try_again);
        // These three buttons sit in the error panel and the duplicate-charge panel; onClick tells
        // them apart by view identity.
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);

        // Grocery-portal companies hide the special-instructions block; the text is still filled
        // in below but not shown.
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            tvInstructions.setVisibility(View.GONE);
            tvInstructionsTitle.setVisibility(View.GONE);
        }

        // Chooses the submit label, the security note and the payment flag. For a CARD order the
        // lowercased vendor name picks paypal or stripe; otherwise a payment form of 9 on a branch
        // without Stripe setup picks the card-entry dialog, and anything else submits directly
        // with the security note visible. A PAYPAL payment type always takes the PayPal flow.
        if (customerOrder.getPaymentType().equals("CARD")) {
            if (paymentMethod.getBranchIntegration().getVendorName().toLowerCase().equals("paypal")) {
                btnSubmitOrder.setText(getString(R.string.pay_by_paypal));
                tvSecurityMessage.setVisibility(View.GONE);
                isPayPal = true;
            } else if (paymentMethod.getBranchIntegration().getVendorName().toLowerCase().equals("stripe")) {
                btnSubmitOrder.setText(getString(R.string.pay_by_card));
                tvSecurityMessage.setVisibility(View.GONE);
                isPayStripe = true;
            } else if (paymentMethod.getPaymentForm() == 9 && branch.getStripe() == null) {
                btnSubmitOrder.setText(getString(R.string.pay_by_card));
                tvSecurityMessage.setVisibility(View.GONE);
                isPaySpreedly = true;
            } else {
                btnSubmitOrder.setText(getString(R.string.submit_order));
                tvSecurityMessage.setVisibility(View.VISIBLE);
            }
        } else if (customerOrder.getPaymentType().equals("PAYPAL")) {
            btnSubmitOrder.setText(getString(R.string.pay_by_paypal));
            tvSecurityMessage.setVisibility(View.GONE);
            isPayPal = true;
        } else {
            btnSubmitOrder.setText(getString(R.string.submit_order));
            tvSecurityMessage.setVisibility(View.GONE);
        }

        // The surcharge row shows only for CARD orders whose surcharge text is not "0.00". The
        // test compares the BigDecimal's text, so a zero stored with another scale, such as "0" or
        // "0.0", still shows the row.
        if (customerOrder.getPaymentType().equals("CARD") && !String.valueOf(customerOrder.getSurCharge()).equals("0.00")) {
            lnSurCharge.setVisibility(View.VISIBLE);
            tvSurCharge.setText(Util.convertStringCurrencyFomatter(activity.company, customerOrder.getSurCharge().doubleValue()));
        } else {
            lnSurCharge.setVisibility(View.GONE);
        }

        // CARD and CASH get translated labels; any other payment type string is shown as received.
        if (customerOrder.getPaymentType().equals("CARD")) {
            tvPaymentType.setText(getString(R.string.payment_type) + " " + getResources().getString(R.string.card));
        } else if (customerOrder.getPaymentType().equals("CASH")) {
            tvPaymentType.setText(getString(R.string.payment_type) + " " + getResources().getString(R.string.cash));
        } else {
            tvPaymentType.setText(getString(R.string.payment_type) + " " + customerOrder.getPaymentType());
        }

        // The English ASAP prefix and minutes suffix in the order time are swapped for translated
        // strings, so "ASAP (AROUND 30 minutes)" becomes the translated ASAP phrase, " 30 ", then
        // the translated minutes word. Any order type other than DELIVERY and COLLECTION gets the
        // curb-side label.
        if (customerOrder.getOrderType().equals("DELIVERY")) {
            tvDelivery.setText(getString(R.string.storeinfo_delivery) + " " + "[" + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)) + "]");
        } else if (customerOrder.getOrderType().equals("COLLECTION")) {
            tvDelivery.setText(getString(R.string.storeinfo_collection) + " " + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)) + "]");
        } else {
            tvDelivery.setText(getString(R.string.storeinfo_curb_side) + " " + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)) + "]");
        }

        // An empty instruction string shows the placeholder text instead of a blank line.
        if (customerOrder.getSpecialInstructions().equals("")) {
            tvInstructions.setText(getString(R.string.no_special_instruction));
        } else {
            tvInstructions.setText(customerOrder.getSpecialInstructions());
        }

        // The button stays disabled until checkFirstCustomerOrder's callback runs setValue, which
        // computes the total that every payment path uses; if that lookup fails, the button stays
        // disabled.
        btnSubmitOrder.setEnabled(false);
        checkFirstCustomerOrder();

        imgBack.setOnClickListener(this);
        btnSubmitOrder.setOnClickListener(this);

        if ("XIONGMAO".equals("FERAS SWEETS")) {
            Util.overrideFonts(activity, view);
        }
        if ("XIONGMAO".equals("MERGELLINA")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("XIONGMAO".equals("MELANZANA")) {
            Util.overrideFontsBaskerville(activity, view);
        }


        FloatingActionButton fab = view.findViewById(R.id.fab);
        if (!"XIONGMAO".equals("HIFOOD") && !"XIONGMAO".equals("DES PARDES") && !"XIONGMAO".equals("WANG FU") && !"XIONGMAO".equals("SUBWAY") && !"XIONGMAO".equals("SALT N PEPPER") && !"XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") && !"XIONGMAO".equals("CHECKERS COFFEE EATERY") && !"XIONGMAO".equals("KINGOO") && !"XIONGMAO".equals("MALE")) {
            fab.setVisibility(View.GONE);
        }
        // The chat button opens the chat activity when tapped; its visibility is set by the check
        // above.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });


        return view;
    }

    /**
     * Fills the price rows and writes the final total into customerOrder.subTotal. Worked example:
     * items 20.00, delivery 2.50, surcharge 0.50, order discount 2.00, promo 1.00 and no
     * first-order discount give a pre-tax total of 20.00 + 2.50 + 0.50 - 1.00 - 2.00 = 20.00. One
     * matching tax of 1.60 then makes the total 21.60, and the discount row shows -3.00.
     */
    private void setValue(boolean isFristCustomerOrder) {

        double deliveryCharge = customerOrder.getDeliveryCharge().doubleValue();
        // A null order discount or surcharge counts as zero; a promo discount that is null, zero
        // or negative is ignored.
        double orderDiscount = customerOrder.getOrderDiscount() != null ? customerOrder.getOrderDiscount().doubleValue() : 0;
        double promoCodeDiscount = (customerOrder.getPromoCodeDiscount() != null && customerOrder.getPromoCodeDiscount().doubleValue() > 0) ? (customerOrder.getPromoCodeDiscount().doubleValue() + 0) : 0;
        double surCharge = customerOrder.getSurCharge() != null ? customerOrder.getSurCharge().doubleValue() : 0;
        double firstTimeCustomerDiscount = 0;


        shoppingCart.setValue(shoppingCart.getItems());
        Collection<OrderItem> orderItems = shoppingCart.getItems();
        // The subtotal is summed from the cart items by Util.getTotalPrice and stored on the
        // order; the end of this method overwrites it with the grand total.
        customerOrder.setSubTotal(BigDecimal.valueOf(Util.getTotalPrice(orderItems)));
        double finalSubTotal = customerOrder.getSubTotal().doubleValue();
        tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity.company, finalSubTotal));

        // Show Delivery Charge
        if (deliveryCharge != 0) {
            lnDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText(Util.convertStringCurrencyFomatter(activity.company, deliveryCharge));
        } else {
            lnDeliveryCharge.setVisibility(View.GONE);
        }


        // First order discount
        if (isFristCustomerOrder && "XIONGMAO".equals("NEW LUCKY STAR")) {
            firstTimeCustomerDiscount = finalSubTotal * 0.15d;
            customerOrder.setOrderDiscount(BigDecimal.valueOf(orderDiscount + firstTimeCustomerDiscount));
        } else if (isFristCustomerOrder && ("XIONGMAO".equals("OCEANS TAKEAWAY") || "XIONGMAO".equals("MELTMONGERS"))) {
            firstTimeCustomerDiscount = finalSubTotal * 0.10d;
            customerOrder.setOrderDiscount(BigDecimal.valueOf(orderDiscount + firstTimeCustomerDiscount));
        }


        // Show Order Discount
        double totalOrderDiscountandPromoDiscount = orderDiscount + promoCodeDiscount + firstTimeCustomerDiscount;
        if (totalOrderDiscountandPromoDiscount != 0) {
            lnOrderDiscount.setVisibility(View.VISIBLE);
            tvOrderDiscount.setText("-" + Util.convertStringCurrencyFomatter(activity.company, totalOrderDiscountandPromoDiscount));
        } else {
            lnOrderDiscount.setVisibility(View.GONE);
        }


        // From here on subTotal holds the taxed grand total, not the item subtotal. The PayPal
        // approval amount, the PayPal charge request and the SMS texts all read this value, and
        // the card dialogs receive the tvTotal text set from it.
        double preTaxTotal = finalSubTotal + deliveryCharge + surCharge - promoCodeDiscount - orderDiscount - firstTimeCustomerDiscount;
        customerOrder.setSubTotal(BigDecimal.valueOf(getTaxes(preTaxTotal)));
        tvTotal.setText(Util.convertStringCurrencyFomatter(activity.company, customerOrder.getSubTotal().doubleValue()));
        // Enabled only once the total exists; apart from the three-second re-enable after a PayPal
        // token, this is the one place that enables the button.
        btnSubmitOrder.setEnabled(true);
    }

    /**
     * Asks the server whether the customer has ordered before, only to decide the first-order
     * discount in setValue. On failure the result is null, a toast is shown and setValue never
     * runs.
     */
    private void checkFirstCustomerOrder() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mProgressBar != null) {
                        mProgressBar.cancel();
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean hasPlacedCustomerOrder) {
                // Null means the call threw. Otherwise true from the server means an earlier order
                // exists, so the first-order flag is its negation.
                if (hasPlacedCustomerOrder != null) {
                    boolean isFristCustomerOrder = !hasPlacedCustomerOrder;
                    setValue(isFristCustomerOrder);
                } else {
                    if (mProgressBar != null) {
                        mProgressBar.cancel();
                    }
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Adds every tax whose order type equals the order's type to the given total and appends one
     * row per such tax to lnContainer. Taxes for other order types are neither shown nor added,
     * and the amount comes from the tax record, not from the rate. For example, 20.00 with
     * DELIVERY taxes of 1.00 and 0.60 and a COLLECTION tax of 0.80 returns 21.60 for a delivery
     * order and adds two rows. Each call adds rows, so it runs once per view.
     */
    private double getTaxes(double total) {
        double taxes = total;
        for (CustomerOrderTax taxItem : customerOrder.getCustomerOrderTaxes()) {
            if (customerOrder.getOrderType().equals(taxItem.getOrderType())) {
                LinearLayout.LayoutParams lnTaxChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams lnRecommendedParams = null;
                LinearLayout.LayoutParams tvTaxParams = null;

                LinearLayout lnTaxContainer = new LinearLayout(activity);
                lnTaxContainer.setOrientation(LinearLayout.HORIZONTAL);
                lnTaxContainer.setLayoutParams(lnTaxChild);
                // Padding and margins are raw pixel values, so their size on screen varies with
                // screen density.
                lnTaxContainer.setPadding(15, 0, 15, 0);
                lnTaxContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));

                tvTaxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView tvTaxTitle = new TextView(activity);
                tvTaxTitle.setLayoutParams(tvTaxParams);
                tvTaxTitle.setBackgroundColor(activity.getResources().getColor(R.color.white));
                tvTaxTitle.setTextSize(14);
                tvTaxTitle.setTextColor(activity.getResources().getColor(R.color.bg_edittext));

                // With charge mode 2 the title carries the rate as a rounded percentage, so a rate
                // of 0.125 shows as 13% because 12.5 rounds up; other modes show only the label.
                if (taxItem.getChargeMode() == 2) {
                    // Rate shown as a percentage
                    tvTaxTitle.setText(taxItem.getTaxLabel() + " (" + Math.round((taxItem.getRate().floatValue() * 100)) + "%" + ")");
                } else {
                    tvTaxTitle.setText("" + taxItem.getTaxLabel());
                }

                // Zero width with weight 1 lets the price take the rest of the row, and end
                // gravity puts the amount at the right edge.
                lnRecommendedParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                lnRecommendedParams.setMargins(0, 0, 15, 0);
                TextView tvTaxPrice = new TextView(activity);
                tvTaxPrice.setLayoutParams(lnRecommendedParams);
                tvTaxPrice.setGravity(Gravity.END);
                tvTaxPrice.setBackgroundColor(activity.getResources().getColor(R.color.white));
                tvTaxPrice.setTextSize(14);
                tvTaxPrice.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
                tvTaxPrice.setText(Util.convertStringCurrencyFomatter(activity.company, taxItem.getTaxAmount().doubleValue()));
                // The running sum returned to setValue includes only the taxes that got a row.
                taxes += taxItem.getTaxAmount().doubleValue();

                lnTaxContainer.addView(tvTaxTitle);
                lnTaxContainer.addView(tvTaxPrice);
                lnContainer.addView(lnTaxContainer);
            }

        }
        return taxes;
    }

    /**
     * Dispatches by view identity. The submit button first requires mobile internet and then
     * follows the payment flag set in onCreateView; the error panel's button and the
     * duplicate-charge panel's two buttons handle recovery after a failed or repeated payment.
     */
    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnSubmitOrder) {
            if (checkConnectInternet.checkMobileInternetConnect()) {
                if (isPayPal) {
                    processPaypal();
                } else if (isPaySpreedly) {
                    // Card entry happens in a separate dialog, which receives the displayed total
                    // text rather than the numeric total.
                    new PayByCardDialog(shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder).show(activity.getSupportFragmentManager(), "pay_by_card");
                } else if (isPayStripe) {
                    findStripeUserByCustomerID();
                } else {
                    // With no payment flag set, the order is submitted without online payment,
                    // starting with the trans-id check.
                    transIDExists();
                }
            } else {
                Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        } else if (view == tvTryAgain) {
            // With blBackToHome false the user goes back to checkout, and only the summary dialogs
            // close; with it true, the store, category and checkout dialogs found by their tags
            // close as well.
            if (!blBackToHome) {
                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (orderSummaryDialog != null) {
                    ((DialogFragment) orderSummaryDialog).dismiss();
                }
                dismiss();
            } else {
                Fragment selectCategoriesDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDetailDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectCategoriesDialog != null) {
                    ((DialogFragment) selectCategoriesDialog).dismiss();
                }

                if (storeDetailDialog != null) {
                    ((DialogFragment) storeDetailDialog).dismiss();
                }

                if (checkoutDialog != null) {
                    ((DialogFragment) checkoutDialog).dismiss();
                }

                if (orderSummaryDialog != null) {
                    ((DialogFragment) orderSummaryDialog).dismiss();
                }
                dismiss();
            }
        } else if (view == tvViewLastOrder) {
            // Closes the whole ordering stack and opens the order history; this is the choice
            // offered when an earlier charge was found.
            Fragment selectCategoriesDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment storeDetailDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (selectCategoriesDialog != null) {
                ((DialogFragment) selectCategoriesDialog).dismiss();
            }
            if (storeDetailDialog != null) {
                ((DialogFragment) storeDetailDialog).dismiss();
            }
            if (checkoutDialog != null) {
                ((DialogFragment) checkoutDialog).dismiss();
            }
            if (orderSummaryDialog != null) {
                ((DialogFragment) orderSummaryDialog).dismiss();
            }
            dismiss();
            new OrderHistoryDialog(customer, true).show(activity.getSupportFragmentManager(), "order_history");
        } else if (view == tvProcessOrder) {
            // Lets the user charge again despite the earlier charge: it goes straight to
            // processThreadPaypal with the stored nonce and skips the idempotency-key and
            // time-slot checks.
            mProgressBar = new ProgressDialog(getActivity());
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
            processThreadPaypal();
        }
    }

    // PAYPAL
    private void processPaypal() {
        // First step of the PayPal chain. It fetches a client token for the branch, payment method
        // and customer, then starts a one-time Braintree PayPal approval for the taxed total in
        // the company currency. The approval result arrives later through the nonce listener,
        // which continues with transCheckIDExistsPayPal.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final PayPalService payPalService = new PayPalService();
        payPalService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, TokenPaypal>() {
            @Override
            protected TokenPaypal doInBackground(Void... params) {
                try {
                    return payPalService.getClientTokenWithBranchID(branch.getId(), paymentMethod.getId(), customer.getId(), customer.getFirstName(), customer.getLastName());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TokenPaypal tokenPaypal) {
                if (tokenPaypal != null) {
                    mProgressBar.cancel();
                    // Disables the button for 3000 ms so a quick second tap cannot start another
                    // approval.
                    btnSubmitOrder.setEnabled(false);
                    btnSubmitOrder.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnSubmitOrder.setEnabled(true);
                        }
                    }, 3000);

                    try {
                        // newInstance throws InvalidArgumentException for a token it rejects; the
                        // catch shows the exception message as a toast, and the chain ends there.
                        mBraintreeFragment = BraintreeFragment.newInstance(activity, tokenPaypal.getToken());
                        mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                            @Override
                            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                                // A stored nonce is what processThreadPaypal later sends; a null
                                // nonce ends the flow with a toast.
                                if (paymentMethodNonce != null) {
                                    OrderSummaryDialog.this.paymentMethodNonce = paymentMethodNonce.getNonce();
                                    transCheckIDExistsPayPal();
                                } else {
                                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The amount is the double value of subTotal as text, so 21.60 is sent as
                        // "21.6"; it is the grand total because setValue stored that there.
                        PayPalRequest request = new PayPalRequest(String.valueOf(customerOrder.getSubTotal().doubleValue()))
                                .currencyCode(Util.getCompanyCurrency(activity.company))
                                .intent(PayPalRequest.INTENT_AUTHORIZE);
                        PayPal.requestOneTimePayment(mBraintreeFragment, request);
                    } catch (InvalidArgumentException e) {
                        // Handle error
                        Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    // PAY BY STRIPE
    private void findStripeUserByCustomerID() {
        // Stripe path. It looks up the customer's stored Stripe user: with none, or on any lookup
        // error, it opens the Stripe card-entry dialog without a user; with one, it goes on to
        // fetch the saved cards.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final StripeUserService stripeUserService = new StripeUserService();
        stripeUserService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... params) {
                try {
                    return stripeUserService.findStripeUserByCustomerID(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (stripeUser != null) {
                    findCustomerCards(stripeUser);
                } else {
                    mProgressBar.cancel();
                    new PayByStripeDialog(shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder, preOrderTimeSlot).show(activity.getSupportFragmentManager(), "pay_by_card");
                }
            }
        }.execute();
    }

    /**
     * Fetches the Stripe customer's saved cards for this branch. A non-empty list opens the card
     * book as a child dialog, an empty list opens the Stripe card-entry dialog with the known
     * user, and a failed call shows a toast; the progress dialog is cancelled in every case.
     */
    private void findCustomerCards(final StripeUser stripeUser) {
        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, ExternalAccountCollection>() {
            @Override
            protected ExternalAccountCollection doInBackground(Void... params) {
                try {
                    return stripeService.findCustomerCards(stripeUser.getStripeCustomerId().toString(), branch.getId(), "card", 20);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ExternalAccountCollection externalAccountCollection) {
                if (externalAccountCollection != null) {
                    if (externalAccountCollection.getData().size() > 0) {
                        new CardBookDialog(externalAccountCollection.getData(), shoppingCart, paymentMethod, customerOrder, customer, branch, 0).show(getChildFragmentManager(), "");
                    } else {
                        new PayByStripeDialog(stripeUser, shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder, preOrderTimeSlot).show(activity.getSupportFragmentManager(), "pay_by_card");

                    }
                    mProgressBar.cancel();
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    // SUBMIT ORDER WITHOUT ONLINE PAYMENT
    private void transIDExists() {
        // Plain order chain, step one. A trans id the server already knows stops the submission
        // with an "Order Already" toast, so the same order is not sent twice. The steps run in
        // order: trans-id check, first-order check, optional time-slot confirmation, order
        // creation, last-order-date lookup, sendOrder.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_submit_order));
        mProgressBar.show();

        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.transIDExists(customerOrder.getTransId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean isExists) {
                if (isExists != null) {
                    if (!isExists) {
                        hasPlacedCustomerOrder();
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, "Order Already", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Step two: finds out whether this is the customer's first order, a flag that getLastOrderDate
     * stores on the created order, and confirms the time slot first when one was chosen.
     */
    private void hasPlacedCustomerOrder() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressBar.cancel();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean hasPlacedCustomerOrder) {
                if (hasPlacedCustomerOrder != null) {
                    if (preOrderTimeSlot != null) {
                        confirmPreOrderTimeSlot(customerOrder, hasPlacedCustomerOrder);
                    } else {
                        createCustomerOrder(customerOrder, hasPlacedCustomerOrder);
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Reserves the pre-order time slot on the server. False means the slot is no longer available,
     * and null means the call failed; both stop the chain with a toast before any order is
     * created.
     */
    private void confirmPreOrderTimeSlot(final CustomerOrder customerOrder, final Boolean hasPlacedCustomerOrder) {
        PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean confirmed) {
                if (confirmed != null) {
                    if (confirmed) {
                        createCustomerOrder(customerOrder, hasPlacedCustomerOrder);
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available_order), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Completes the order fields and creates the order on the server with status PROCESSED. The
     * confirmation status is PENDING when the branch setting is ORDERCONFIRMATION and
     * AUTOCONFIRMED for any other setting, and every item option is sent with a zero purchase
     * subtotal and quantity 1.
     */
    private void createCustomerOrder(final CustomerOrder customerOrder, final Boolean hasPlacedCustomerOrder) {

        final boolean isFristCustomerOrder = !hasPlacedCustomerOrder;
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PROCESSED");

        // Set Order Date
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The branch-local time string from DateUtil is parsed and reformatted in the same
        // pattern; if parsing fails, the device's current time, formatted in the device time zone,
        // is used instead.
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        Date date = new Date();
        try {
            date = format.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        customerOrder.setOrderDate(format.format(date).toString());
        customerOrder.setSitePreference("Android");
        customerOrder.setCustomerType("MEMBER");

        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }

        for (OrderItem orderItem : customerOrder.getOrderItems()) {
            for (OrderItemOption option : orderItem.getOrderItemOptions()) {
                option.setPurchaseSubTotal(BigDecimal.ZERO);
                option.setQuantity(1);
            }
        }

        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("==========================================");
                    System.out.println("\nERROR: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrderResult) {
                // The server's returned order carries the chain on and becomes the dialog's order
                // in getLastOrderDate; null means creation failed.
                if (customerOrderResult != null) {
                    getLastOrderDate(customerOrderResult, isFristCustomerOrder);
                } else {

                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Marks the created order with the first-order flag and the cart items, makes it the dialog's
     * current order, then fetches the customer's last order date at this branch. A failed lookup
     * passes null on, and submitOrder still runs.
     */
    private void getLastOrderDate(CustomerOrder customerOrder, Boolean isFristCustomerOrder) {
        customerOrder.setFirstCustomerOrder(isFristCustomerOrder);
        customerOrder.setOrderItems(shoppingCart.getItems());
        this.customerOrder = customerOrder;
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String lastOrderDate) {
                submitOrder(lastOrderDate);
            }

        }.execute();

    }

    /**
     * Sends the order, with the company locale used for both locale arguments. Errors are only
     * printed, so the dialogs close and the order detail opens whether or not sendOrder succeeded;
     * the SMS step runs afterwards only for the listed company ids.
     */
    private void submitOrder(final String lastOrderDate) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    customerOrderService.sendOrder(shoppingCart,
                            activity.company,
                            branch,
                            customer,
                            customerOrder,
                            paymentMethod,
                            lastOrderDate,
                            Util.getCompanyLocale(activity.company),
                            Util.getCompanyLocale(activity.company));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mProgressBar.cancel();
                Fragment selectCategoriesDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDetailDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");

                if (selectCategoriesDialog != null) {
                    ((DialogFragment) selectCategoriesDialog).dismiss();
                }

                if (storeDetailDialog != null) {
                    ((DialogFragment) storeDetailDialog).dismiss();
                }

                if (checkoutDialog != null) {
                    ((DialogFragment) checkoutDialog).dismiss();
                }
                dismiss();
                // The detail dialog uses the activity's fragment manager because this dialog has
                // just been dismissed.
                new OrderHistoryDetailDialog(branch, customerOrder, customer, true).show(activity.getSupportFragmentManager(), "");


                // Only these company ids trigger the SMS messages.
                if (activity.company.getId() == 48 || activity.company.getId() == 82 || activity.company.getId() == 68 || activity.company.getId() == 83
                        || activity.company.getId() == 100 || activity.company.getId() == 106) {
                    setSMS();
                }
            }
        }).execute();
    }

    /**
     * Texts the customer only when the order phone starts with "03". The text quotes the taxed
     * total from subTotal and the order time, using the delivery wording for DELIVERY and the
     * collect wording for any other type; any other phone skips the customer and sends support the
     * not-sent notice.
     */
    private void setSMS() {
        if (customerOrder.getCustomerPhone().startsWith("03")) {
            String normal = "Thank you for ordering with " + activity.company.getName() + ". " + "Your order of Rs. " + customerOrder.getSubTotal() + " has been received. Please collect your food " + customerOrder.getOrderTime() + ".";
            if (customerOrder.getOrderType().equalsIgnoreCase("DELIVERY")) {
                normal = "Thank you for ordering with " + activity.company.getName() + ". " + "Your order of Rs. " + customerOrder.getSubTotal() + " has been received. Your food will be delivered " + customerOrder.getOrderTime() + " at your door-step.";
            }
            this.sendSMS(normal);
        } else {
            this.sendSMSToSupportMessageNotSent();
        }
    }

    /**
     * Sends the customer text; its result decides whether support gets the normal notice, plus the
     * branch text, or the not-sent notice.
     */
    private void sendSMS(final String customerSMS) {
        final MobilinkService mobilinkService = new MobilinkService();
        (new AsyncTask<Void, Void, Future<Boolean>>() {
            @Override
            protected Future<Boolean> doInBackground(Void... params) {
                return mobilinkService.sendSMS(customerOrder.getCustomerPhone(), customerSMS);
            }

            @Override
            protected void onPostExecute(Future<Boolean> future) {
                try {
                    // The SMS call has already finished in the background, so get() returns at
                    // once. A true result also notifies support and, when possible, the branch.
                    if (future.get()) {
                        sendSMSToSupport();
                        if (StringUtils.hasText(branch.getPhone()) && branch.getPhone().contains("03")) {
                            // This takes up to 12 characters starting at the first "03" in the
                            // branch phone. For example, "Tel 0300-1234567" gives "0300-1234567",
                            // and the dashes are then removed to give "03001234567". The branch
                            // SMS is sent only when that segment contains a dash.
                            String branchPhoneNumber = branch.getPhone().substring(branch.getPhone().indexOf("03"), Math.min(branch.getPhone().indexOf("03") + 12, branch.getPhone().length()));

                            if (branchPhoneNumber.contains("-")) {
                                String plainPhoneNumber = branchPhoneNumber.replaceAll("-", "");
                                final String branchSMS = "You have an order from Example Eats, please check your email or Example Eats Customer Care will call you shortly.";
                                // The result of this branch send is not read.
                                mobilinkService.sendSMS(plainPhoneNumber, branchSMS);
                            }
                        }
                    } else {
                        sendSMSToSupportMessageNotSent();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * Notifies the fixed support number with the branch name and the taxed total; the result is
     * not used.
     */
    private void sendSMSToSupport() {
        final MobilinkService mobilinkService = new MobilinkService();
        (new AsyncTask<Void, Void, Future<Boolean>>() {
            @Override
            protected Future<Boolean> doInBackground(Void... params) {
                final String SMSBody = "Order for " + branch.getName() + " of Rs. " + customerOrder.getSubTotal() + " received, please follow the procedure immediately.";
                return mobilinkService.sendSMS("03000000000", SMSBody);
            }

            @Override
            protected void onPostExecute(Future<Boolean> future) {

            }
        }).execute();
    }

    /**
     * Same notice as sendSMSToSupport, with a note that the customer was not texted; the result is
     * not used.
     */
    private void sendSMSToSupportMessageNotSent() {
        final MobilinkService mobilinkService = new MobilinkService();
        (new AsyncTask<Void, Void, Future<Boolean>>() {
            @Override
            protected Future<Boolean> doInBackground(Void... params) {
                final String SMSBody = "Order for " + branch.getName() + " of Rs. " + customerOrder.getSubTotal() + " received, please follow the procedure immediately. NOTE: message not sent to the customer.";
                return mobilinkService.sendSMS("03000000000", SMSBody);
            }

            @Override
            protected void onPostExecute(Future<Boolean> future) {

            }
        }).execute();
    }

    /**
     * PayPal chain after approval. An unknown trans id means the order record must first be
     * created as PENDING, while a known one means it exists, so the chain goes straight to the
     * duplicate-charge check; a failed call shows the error panel with the back-to-checkout
     * action.
     */
    private void transCheckIDExistsPayPal() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_submit_order));
        mProgressBar.show();
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.transIDExists(customerOrder.getTransId());
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressBar.cancel();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean isExists) {
                if (isExists != null) {
                    if (!isExists) {
                        hasPlacedCustomerOrderPayPal();
                    } else {
                        findIdempotencyKeys();
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * Finds out whether the customer has ordered before, for the first-order flag on the PENDING
     * order.
     */
    private void hasPlacedCustomerOrderPayPal() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressBar.cancel();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean hasPlacedCustomerOrder) {
                if (hasPlacedCustomerOrder != null) {
                    createCustomerOrderPaypal(customerOrder, hasPlacedCustomerOrder);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Creates the order record before charging, with status PENDING and gateway PayPal, so
     * sendOrderPaypal can later find it by trans id and move it to PROCESSED. The confirmation
     * status is PENDING for ORDERCONFIRMATION and AUTOCONFIRMED otherwise; a null result shows the
     * error panel.
     */
    private void createCustomerOrderPaypal(final CustomerOrder customerOrder, Boolean hasPlacedCustomerOrder) {
        final boolean isFristCustomerOrder = !hasPlacedCustomerOrder;
        customerOrder.setFirstCustomerOrder(isFristCustomerOrder);
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PENDING");

        // Set Order Date
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        Date date = new Date();
        try {
            date = format.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        customerOrder.setOrderDate(format.format(date).toString());
        customerOrder.setSitePreference("Android");
        customerOrder.setPaymentGateway("PayPal");
        customerOrder.setCustomerType("MEMBER");

        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }

        for (OrderItem orderItem : customerOrder.getOrderItems()) {
            for (OrderItemOption option : orderItem.getOrderItemOptions()) {
                option.setPurchaseSubTotal(BigDecimal.ZERO);
                option.setQuantity(1);
            }
        }

        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception e) {
                    mProgressBar.cancel();
                    e.printStackTrace();
                    System.out.println("==========================================");
                    System.out.println("\nERROR: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrderResult) {
                if (customerOrderResult != null) {
                    // The created order is not stored in the field here; sendOrderPaypal later
                    // takes the server's copy.
                    findIdempotencyKeys();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * Fetches the idempotency keys recorded for the customer, and createCharge treats any key as
     * an earlier charge. Errors become null, which shows the error panel.
     */
    private void findIdempotencyKeys() {
        IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
        idempotencyKeyService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<IdempotencyKey>>() {

            @Override
            protected Collection<IdempotencyKey> doInBackground(Void... params) {
                try {
                    return idempotencyKeyService.findIdempotencyKeys(customer.getId());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<IdempotencyKey> result) {
                if (result != null) {
                    createCharge(result);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }

        }.execute();
    }

    /**
     * An empty key list lets the charge go ahead, after slot confirmation when a slot was chosen.
     * Any keys instead show the duplicate-charge panel with the creation time of the first key in
     * iteration order, and the user then picks view last order or process new order.
     */
    private void createCharge(Collection<IdempotencyKey> result) {
        if (result.size() == 0) {
            if (preOrderTimeSlot != null) {
                confirmPreOrderTimeSlotPaypal();
            } else {
                processThreadPaypal();
            }
        } else {
            mProgressBar.cancel();
            lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
            Object[] objects = result.toArray();
            IdempotencyKey key = (IdempotencyKey) objects[0];
            tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + key.getCustomerDateCreated());
        }
    }

    /**
     * The same slot confirmation as in the plain flow, except that success leads to the charge
     * rather than to order creation.
     */
    private void confirmPreOrderTimeSlotPaypal() {
        PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean confirmed) {
                if (confirmed != null) {
                    if (confirmed) {
                        processThreadPaypal();
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available_order), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Builds the charge request from the taxed total, branch, payment method, customer, trans id,
     * order date, time zone and stored nonce. A true success flag continues to the check of the
     * order record; false shows the decline text, and a null map means the call itself failed.
     */
    private void processThreadPaypal() {
        PayPalChargeRequest payPalChargeRequest = new PayPalChargeRequest();
        payPalChargeRequest.setAmount(customerOrder.getSubTotal());
        payPalChargeRequest.setBranchID(branch.getId());
        payPalChargeRequest.setPaymentMethodID(paymentMethod.getId());
        payPalChargeRequest.setCustomerID(customer.getId());
        payPalChargeRequest.setCustomerOrderID(customerOrder.getTransId());
        payPalChargeRequest.setDate(customerOrder.getOrderDate());
        payPalChargeRequest.setTimeZone(branch.getTimeZone());
        // A new UUID on each call means every attempt, including one from the process-new-order
        // button, carries a different key.
        payPalChargeRequest.setIdempotencyKey(UUID.randomUUID().toString());
        payPalChargeRequest.setPaymentMethodNonce(paymentMethodNonce);
        payPalChargeRequest.setCurrency(Util.getCompanyCurrency(activity.company));
        payPalChargeRequest.setDeviceData("");

        /** INSERT CHARGE **/
        final PayPalService payPalService = new PayPalService();
        payPalService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                try {
                    return payPalService.createTransaction(payPalChargeRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> results) {
                if (results != null) {
                    // The success entry is cast to boolean, so the map must contain it as a
                    // Boolean.
                    boolean success = (boolean) results.get("success");
                    if (success) {
                        transIDExistsSubmitPaypal();
                    } else {
                        mProgressBar.cancel();
                        String errorDeclinedMessage = (String) results.get("message");

                        // An empty gateway message is replaced by a generic payment-system error
                        // before it goes into the decline text.
                        String data = errorDeclinedMessage.equals("") ? getResources().getString(R.string.error_stripe_paymentsystem_error) : errorDeclinedMessage;
                        refreshGetApiFailed("Your card was declined for the following reason: " + data + "\nPlease try another payment method or another card", false);
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * After a successful charge the order record must exist. If it does not, or the check fails,
     * the error panel asks the user to call and offers back-to-home, since the charge has already
     * gone through.
     */
    private void transIDExistsSubmitPaypal() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.transIDExists(customerOrder.getTransId());
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressBar.cancel();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean isExists) {
                if (isExists != null && isExists) {
                    findByTransIdPaypal();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.trans_id_unknown) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }
        }.execute();
    }

    /**
     * Reloads the order record from the server so that its current status decides the next step.
     */
    private void findByTransIdPaypal() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.findByTransId(customerOrder.getTransId());
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressBar.cancel();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder) {
                if (customerOrder != null) {
                    sendOrderPaypal(customerOrder);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }
        }.execute();
    }

    /**
     * The reloaded record replaces the dialog's order, so the later steps and the detail dialog
     * use the server's copy.
     */
    private void sendOrderPaypal(CustomerOrder customerOrderResult) {
        this.customerOrder = customerOrderResult;
        // Only an order still PENDING is processed. Any other status ends the chain here with the error panel.
        boolean isOrderPeding = "PENDING".equals(customerOrderResult.getOrderStatus());
        if (isOrderPeding) {

            customerOrderResult.setOrderStatus("PROCESSED");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
            Date date = new Date();
            try {
                date = format.parse(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            customerOrderResult.setOrderDate(format.format(date).toString());

            // Here only the exact setting AUTOCONFIRMED goes on to sendOrder before the update;
            // any other setting stores PENDING confirmation and updates only the date and status,
            // without calling sendOrder.
            if (branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")) {
                customerOrderResult.setOrderConfirmationStatus("AUTOCONFIRMED");
                getLastOrderDatePaypal(customerOrderResult);
            } else {
                customerOrderResult.setOrderConfirmationStatus("PENDING");
                updateCustomerOrderOrderDateAndStatus(customerOrderResult);
            }
        } else {
            mProgressBar.cancel();
            refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
        }
    }

    /**
     * Fetches the last order date for sendOrder; a failed lookup passes null, and the order is
     * still sent.
     */
    private void getLastOrderDatePaypal(final CustomerOrder customerOrderResult) {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String lastOrderDate) {
                submitOrderPaypal(lastOrderDate);
            }

        }.execute();
    }

    private void submitOrderPaypal(String lastOrderDate) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        (new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
            // order and makes the write visible to the main thread.
            private boolean failed = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    customerOrderService.sendOrder(shoppingCart,
                            activity.company,
                            branch,
                            customer,
                            customerOrder,
                            paymentMethod,
                            lastOrderDate,
                            Util.getCompanyLocale(activity.company),
                            Util.getCompanyLocale(activity.company));
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The date and status are updated only once sendOrder has succeeded.
                if (failed) {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                    return;
                }
                updateCustomerOrderOrderDateAndStatus(customerOrder);
            }
        }).execute();
    }

    /**
     * Saves the new date and status on the server. The result is not checked: the dialogs close
     * and the order detail opens even when the update returns null.
     */
    private void updateCustomerOrderOrderDateAndStatus(final CustomerOrder customerOrder) {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.updateCustomerOrderOrderDateAndStatus(customerOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder order) {

                Fragment selectCategoriesDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDetailDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectCategoriesDialog != null) {
                    ((DialogFragment) selectCategoriesDialog).dismiss();
                }

                if (storeDetailDialog != null) {
                    ((DialogFragment) storeDetailDialog).dismiss();
                }

                if (checkoutDialog != null) {
                    ((DialogFragment) checkoutDialog).dismiss();
                }

                if (orderSummaryDialog != null) {
                    ((DialogFragment) orderSummaryDialog).dismiss();
                }
                dismiss();

                // The progress dialog is cancelled only after the dismissals, just before the
                // detail dialog opens.
                mProgressBar.cancel();
                new OrderHistoryDetailDialog(branch, customerOrder, customer, true).show(activity.getSupportFragmentManager(), "");
            }
        }.execute();
    }

    /**
     * Shows the in-dialog error panel with the message. The flag decides whether its button only
     * returns to checkout or closes the whole ordering stack, as handled in onClick.
     */
    private void refreshGetApiFailed(String message, boolean blBackToHome) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
        if (blBackToHome) {
            OrderSummaryDialog.this.blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        } else {
            OrderSummaryDialog.this.blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

}
