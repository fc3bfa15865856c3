/*
 * Takes a card through the Stripe card widget, turns it into a Stripe token, and then runs a chain
 * of network calls that places and pays for the customer's order. Each step runs its service call
 * in an AsyncTask and starts the next step from onPostExecute on the UI thread, so the steps run
 * strictly in order and never overlap. The chain goes from the token to a Stripe customer, then to
 * an order-existence check, order creation, a duplicate-payment check, an optional pre-order slot
 * confirmation, the charge, reloading and processing the stored order, optionally saving the card,
 * and finally the order detail dialog. The steps share state through fields: the token, the Stripe
 * customer id, the order and the progress dialog. Any failed step cancels the progress dialog and
 * shows the error panel through refreshGetApiFailed, whose flag decides whether the try-again
 * button returns to checkout or closes the whole store flow.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.ExternalAccount;
import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.StripeCustomer;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.stripe.StripeChargeRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerCardRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.IdempotencyKeyService;
import com.selnenix.core.service.api.v1.PreOrderingService;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.selnenix.core.util.DateUtil;
import com.norlarex.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Lint's ValidFragment check is suppressed because the order data arrives through constructor
 * arguments rather than a Bundle. The dialog must therefore be shown through one of the argument
 * constructors. An instance built by the no-arg constructor has null order fields, and init
 * dereferences customerOrder at once.
 */
@SuppressLint("ValidFragment")
public class PayByStripeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateView before init runs. It supplies the company (currency, name, locale), the
     * fragment manager used to close the flow's dialogs, and system services.
     */
    private MainActivity activity;

    private FrameLayout frTitle;

    private ImageView imgBack;

    private TextView tvErrorMessage, tvViewLastOrder, tvProcessOrder, tvTitleDuplicate;
    private LinearLayout lnErrorMessage, lnDuplicateIdempotencykey;
    private Button tvTryAgain, btnPay;

    /**
     * Read twice: in the token callback to choose between attaching the card to an existing Stripe
     * customer and creating a new one, and after the order update to decide whether a StripeUser
     * record is created.
     */
    private CheckBox ckbSaveCard;
    private TextView tvContent;
    /**
     * Created anew each time a payment starts, either from the pay button or from the
     * process-new-order option. Every async step that ends the chain, whether it fails or
     * succeeds, cancels it.
     */
    private ProgressDialog mProgressBar;
    private int timesRefresh = 0;

    /**
     * Non-null only when the second constructor was used. It marks that the customer already has a
     * saved Stripe customer that new cards can be added to.
     */
    private StripeUser stripeUser;
    private ShoppingCart shoppingCart;
    private PaymentMethod paymentMethod;
    private Branch branch;
    /**
     * Its transId identifies the order in the existence checks and in the charge request.
     * sendOrder replaces it with the copy loaded from the server, so every later step works on
     * that copy.
     */
    private CustomerOrder customerOrder;
    private Customer customer;
    /**
     * Set by the token callback in loadData. Read when creating the Stripe customer or card, when
     * preparing every charge request, and when setting the default card after saving a new
     * StripeUser.
     */
    private Token stripeToken;
    private PreOrderTimeSlot preOrderTimeSlot;
    private WebView htmlWebView;
    private CardMultilineWidget mCardMultilineWidget;

    private String totalPrice;
    /**
     * Written only by refreshGetApiFailed and read when try-again is clicked. false closes just
     * this dialog and the order summary; true also closes the store selection, store and checkout
     * dialogs.
     */
    private boolean blBackToHome = false;
    /**
     * Filled from the Stripe customer step, either the id returned by createStripeCustomer or the
     * customer of the card added by createCustomerCard. It is then copied into the charge request
     * and into any StripeUser created at the end.
     */
    private String stripeCustomerId = "";

    public PayByStripeDialog() { }

    /**
     * Without a StripeUser, loadData always creates a new Stripe customer for the token, whether
     * or not the save-card box is checked.
     */
    public PayByStripeDialog(ShoppingCart shoppingCart, Customer customer, PaymentMethod paymentMethod, Branch branch, String totalPrice, CustomerOrder customerOrder, PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    /**
     * With a StripeUser, a checked save-card box makes the new card an additional source on that
     * user's existing Stripe customer instead of creating a new customer.
     */
    public PayByStripeDialog(StripeUser stripeUser, ShoppingCart shoppingCart, Customer customer, PaymentMethod paymentMethod, Branch branch, String totalPrice, CustomerOrder customerOrder, PreOrderTimeSlot preOrderTimeSlot) {
        this.stripeUser = stripeUser;
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog and its view are built, for it to
        // take effect.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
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
        // getDialog returns null when the fragment is not shown as a dialog. The window animation
        // is therefore applied only when a dialog window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a MainActivity, or this cast throws. It is captured before
        // init because init reads activity.company to format the price.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_pay_by_stripe, container, false);
        init(view);

        return view;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);

        imgBack = (ImageView) view.findViewById(R.id.img_back);

        mCardMultilineWidget = (CardMultilineWidget) view.findViewById(R.id.card_multiline_widget);
        btnPay = (Button) view.findViewById(R.id.btn_pay_now);

        lnErrorMessage = (LinearLayout) view.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = (LinearLayout) view.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = (TextView) view.findViewById(R.id.tv_error_message);
        tvViewLastOrder = (TextView) view.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = (TextView) view.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = (TextView) view.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = (Button) view.findViewById(R.id.tv_try_again);
        ckbSaveCard = (CheckBox) view.findViewById(R.id.ckb_save_card);

        // The label shows the order subtotal in the company's currency format. The charge amount
        // is also built from getSubTotal, so the shown price and the charged amount come from the
        // same value.
        String price = Util.convertStringCurrencyFomatter(activity.company, customerOrder.getSubTotal().doubleValue());
        btnPay.setText(getResources().getString(R.string.pay_now) + " (" + price + ")");

        // All clickable views share this dialog as their listener; onClick tells them apart by
        // comparing the clicked view's identity.
        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        btnPay.setOnClickListener(this);

        //Override Fonts
        if ("STORE ONE".equals("STORE TWO")) {
            Util.overrideFonts(activity, view);
        }
        if ("STORE ONE".equals("STORE THREE")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("STORE ONE".equals("STORE FOUR")) {
            Util.overrideFontsBaskerville(activity, view);
        }
    }
    /**
     * Handles clicks on the dialog's buttons.
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {

        if (view == imgBack) {
            dismiss();
        } else if (view == tvTryAgain) {
            // The flag was set by the last refreshGetApiFailed call. false leaves the earlier flow
            // dialogs open, so the user can go back to checkout and try again.
            if (!blBackToHome) {
                Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (checkoutFragment != null) {
                    DialogFragment df = (DialogFragment) checkoutFragment;
                    df.dismiss();
                }
                dismiss();
            } else {
                // Each tag may be absent when that dialog was never shown or has already closed,
                // so every lookup is null-checked before it is cast and dismissed.
                Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStoreFragment != null) {
                    DialogFragment df = (DialogFragment) selectStoreFragment;
                    df.dismiss();
                }
                if (storeFragment != null) {
                    DialogFragment df = (DialogFragment) storeFragment;
                    df.dismiss();
                }
                if (checkoutFragment != null) {
                    DialogFragment df = (DialogFragment) checkoutFragment;
                    df.dismiss();
                }
                if (orderSummaryFragment != null) {
                    DialogFragment df = (DialogFragment) orderSummaryFragment;
                    df.dismiss();
                }
                dismiss();
            }
        } else if (view == btnPay) {
            // Closes the soft keyboard opened by the card widget before the payment chain starts.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            loadData();
        } else if (view == tvViewLastOrder) {
            // Reached from the duplicate-payment panel. It closes the whole flow and opens the
            // order history instead of paying again.
            Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

            if (selectStoreFragment != null) {
                DialogFragment df = (DialogFragment) selectStoreFragment;
                df.dismiss();
            }
            if (storeFragment != null) {
                DialogFragment df = (DialogFragment) storeFragment;
                df.dismiss();
            }
            if (checkoutFragment != null) {
                DialogFragment df = (DialogFragment) checkoutFragment;
                df.dismiss();
            }
            if (orderSummaryFragment != null) {
                DialogFragment df = (DialogFragment) orderSummaryFragment;
                df.dismiss();
            }
            dismiss();

            OrderHistoryDialog orderHistoryDialog = new OrderHistoryDialog(customer, true);
            orderHistoryDialog.show(activity.getSupportFragmentManager(), "order_history");
        }
        else if (view == tvProcessOrder) {
            // The process-new-order option on the duplicate-payment panel starts from the charge.
            // It skips tokenizing, the Stripe customer step and the order checks, reusing the
            // token and Stripe customer id from the attempt that found the duplicate.
            mProgressBar = new ProgressDialog(getActivity());
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();

            // A new random UUID gives this charge its own idempotency key, separate from the
            // earlier key that triggered the duplicate panel.
            String idempotencyKey =  UUID.randomUUID().toString();
            StripeChargeRequest stripeChargeRequest = prepareStripeChargeRequest(idempotencyKey);

            // A pre-order slot is confirmed with the server before any charge. createCharge below
            // uses the same branching.
            if (preOrderTimeSlot != null) {
                confirmPreOrderTimeSlot(stripeChargeRequest);
            } else {
                createCharges(stripeChargeRequest);
            }
        }
    }

    private void loadData() {
        // The widget returns null when the entered card details are incomplete or invalid. In that
        // case only a toast is shown and nothing is sent.
        final Card card = mCardMultilineWidget.getCard();

        if (card == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
            return;
        }
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        // The token is created with the branch's own Stripe public key, so each branch tokenizes
        // against its own account.
        Stripe stripe = new Stripe(activity, branch.getStripe().getPublicAPIKey());
        stripe.createToken(
                card,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        stripeToken = token;

                        // Attaching to an existing customer needs both a saved StripeUser and a
                        // checked box. Every other case creates a new Stripe customer, including
                        // an unchecked box with a saved user.
                        if (stripeUser != null && ckbSaveCard.isChecked()) {
                            createCustomerCard();
                        } else {
                            createStripeCustomer();
                        }
                    }
                    public void onError(Exception error) {
                        // A tokenizing error leaves the card form in place with a toast. The error
                        // panel is not shown.
                        mProgressBar.cancel();
                        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Registers a new Stripe customer from the token, the customer's email, their id and the
     * branch. The returned string is kept as stripeCustomerId before the order-existence check.
     */
    private void createStripeCustomer() {
        //Create request
        final StripeCustomerRequest stripeCustomerRequest = new StripeCustomerRequest();

        stripeCustomerRequest.setEmail(customer.getEmail());
        stripeCustomerRequest.setToken(stripeToken.getId());
        stripeCustomerRequest.setCustomerID(customer.getId());
        stripeCustomerRequest.setBranchID(branch.getId());

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        // Like every service call in this class, it catches any exception in the background, logs
        // it and returns null. onPostExecute then treats null as failure.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return stripeService.createStripeCustomer(stripeCustomerRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                if (response != null) {
                    stripeCustomerId = response;
                    transIDExists();
                } else {
                    mProgressBar.cancel();
                    // false makes try-again lead back to checkout, because no charge has been made
                    // yet.
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Adds the token as a new source on the saved user's Stripe customer. The returned
     * ExternalAccount names the customer it was added to.
     */
    private void createCustomerCard() {
        //Create request
        final StripeCustomerCardRequest stripeCustomerCardRequest = new StripeCustomerCardRequest();

        stripeCustomerCardRequest.setSource(stripeToken.getId());
        stripeCustomerCardRequest.setBranchID(branch.getId());

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, ExternalAccount> asyncTask = new AsyncTask<Void, Void, ExternalAccount>() {
            @Override
            protected ExternalAccount doInBackground(Void... params) {
                try {
                    return stripeService.createCustomerCards(stripeUser.getStripeCustomerId(), stripeCustomerCardRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ExternalAccount response) {
                if (response != null) {
                    stripeCustomerId = response.getCustomer();
                    updateStripeCustomer(response);
                } else {
                    mProgressBar.cancel();
                    // A failure here shows only a toast, without the error panel, so the card form
                    // stays usable.
                    Toast.makeText(activity, getResources().getString(R.string.stripe_connection_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Makes the newly added card the default source of its Stripe customer and then continues to
     * the order-existence check. The StripeUser overload below does the same update but ends the
     * flow instead.
     */
    private void updateStripeCustomer(ExternalAccount response) {
        //Create request
        final StripeCustomerRequest stripeCustomerRequest = new StripeCustomerRequest();

        stripeCustomerRequest.setEmail(customer.getEmail());
        stripeCustomerRequest.setDefaultSource(response.getId());
        stripeCustomerRequest.setStripeCustomerID(response.getCustomer());
        stripeCustomerRequest.setBranchID(branch.getId());
        stripeCustomerRequest.setCustomerID(customer.getId());

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, StripeCustomer> asyncTask = new AsyncTask<Void, Void, StripeCustomer>() {
            @Override
            protected StripeCustomer doInBackground(Void... params) {
                try {
                    return stripeService.updateStripeCustomer(stripeCustomerRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeCustomer response) {
                if (response != null) {
                    transIDExists();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Asks whether an order with this transId is already stored. A stored order is not created
     * again, and the chain moves straight to the duplicate-payment check.
     */
    private void transIDExists() {
        //check TRANS_ID
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, Boolean> asyncTask = new android.os.AsyncTask<Void, Void, Boolean>() {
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
            protected void onPostExecute(Boolean response) {
                if (response != null) {
                    // For example, a first attempt that created the order but failed before the
                    // charge returns true on the next attempt. That skips hasPlacedCustomerOrder
                    // and createCustomerOrder.
                    if (!response.booleanValue()) {
                        hasPlacedCustomerOrder();
                    } else {
                        findIdempotencyKeys();
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Finds whether the customer has placed any order before. Its answer sets the first-order flag
     * in createCustomerOrder.
     */
    private void hasPlacedCustomerOrder() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, Boolean> asyncTask = new android.os.AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean response) {
                if (response != null) {
                    createCustomerOrder(customerOrder, response.booleanValue());
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * param is the customerOrder field when called from hasPlacedCustomerOrder, so the fields set
     * here also change the dialog's order that prepareStripeChargeRequest later reads.
     */
    private void createCustomerOrder(final CustomerOrder param, boolean hasPlacedCustomerOrder) {
        final CustomerOrder customerOrder = param;

        // The server's answer means the customer has placed an order before, so a true answer
        // gives false here.
        customerOrder.setFirstCustomerOrder(!hasPlacedCustomerOrder);
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PENDING");
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        customerOrder.setOrderDate(currentDate);
        customerOrder.setSitePreference("Android");
        customerOrder.setPaymentGateway("Stripe");

        // Only the ORDERCONFIRMATION setting leaves confirmation pending; any other value gets
        // AUTOCONFIRMED.
        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }

        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, CustomerOrder> asyncTask = new android.os.AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    // The returned order is only checked for null. The dialog keeps using its own
                    // customerOrder object.
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder response) {
                if (response != null) {
                    findIdempotencyKeys();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Loads the customer's stored idempotency keys. Unlike the other steps, a failure here is not
     * logged; it only yields null and shows the error panel.
     */
    private void findIdempotencyKeys() {
        final IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
        idempotencyKeyService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, Collection<IdempotencyKey>> asyncTask = new android.os.AsyncTask<Void, Void, Collection<IdempotencyKey>>() {
            @Override
            protected Collection<IdempotencyKey> doInBackground(Void... params) {
                try {
                    return idempotencyKeyService.findIdempotencyKeys(customer.getId());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<IdempotencyKey> response) {
                if (response != null) {
                    createCharge(response);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * An empty collection means no earlier payment was recorded, so a new key is made and the
     * charge goes ahead. Any key stops the chain and shows the duplicate panel, leaving the choice
     * to view the last order or process a new one.
     */
    private void createCharge(Collection<IdempotencyKey> response) {
        if (response.size() == 0) {
            String idempotencyKey =  UUID.randomUUID().toString();
            StripeChargeRequest stripeChargeRequest = prepareStripeChargeRequest(idempotencyKey);

            if (preOrderTimeSlot != null) {
                confirmPreOrderTimeSlot(stripeChargeRequest);
            } else {
                createCharges(stripeChargeRequest);
            }
        } else {
            mProgressBar.cancel();

            lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
            // The date shown comes from whichever key the collection returns first in its
            // iteration order.
            IdempotencyKey idempotencyKey = (IdempotencyKey) response.toArray()[0];
            tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + idempotencyKey.getCustomerDateCreated());
        }
    }

    /**
     * The slot must be confirmed before charging. false means the slot was taken, which shows a
     * toast and makes no charge. null means the call failed, which shows the error panel.
     */
    private void confirmPreOrderTimeSlot(final StripeChargeRequest stripeChargeRequest) {
        final PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, Boolean> asyncTask = new android.os.AsyncTask<Void, Void, Boolean>() {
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
            protected void onPostExecute(Boolean response) {
                if (response != null) {
                    if (response.booleanValue()) {
                        createCharges(stripeChargeRequest);
                    }
                    else {
                        mProgressBar.cancel();

                        Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available_order), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Hands the result to createChargesDetail even when it is null, so every outcome of the
     * charge, including an exception, is handled in one place.
     */
    private void createCharges(final StripeChargeRequest stripeChargeRequest) {
        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, Map<String, Object>> asyncTask = new android.os.AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                try {
                    return stripeService.createCharges(stripeChargeRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> response) {
                createChargesDetail(response, stripeChargeRequest);
            }
        };

        asyncTask.execute();
    }

    private void createChargesDetail(Map<String, Object> response, StripeChargeRequest stripeChargeRequest) {
        // The map collects the charge result with the request's currency, description and token.
        // The chargesDetails entry read back is the service response object itself.
        Map<String, Object> params = new HashMap<>();

        params.put("chargesDetails", response);
        params.put("data-currency", stripeChargeRequest.getCurrency());
        params.put("data-description", stripeChargeRequest.getDescription());
        params.put("stripeToken", stripeChargeRequest.getToken());

        final Map<String, Object> chargesDetails = (Map) params.get("chargesDetails");

        // A null response covers an exception in createCharges and any null result from the
        // service. Both are shown as a generic payment-system error, with the try-again button
        // leading home.
        if (chargesDetails != null) {
            // succeeded and pending both count as paid and continue to processing the order. Any
            // other status goes to the error handling below; for example, a failed status with a
            // messageKey shows the message mapped from that key.
            if ((chargesDetails.get("status").equals("succeeded")) || (chargesDetails.get("status").equals("pending"))) {
                transIDExistsSubmitCard();
            } else {
                final String errorDetailMessageKey = (String) chargesDetails.get("messageKey");
                final String errorDetailMessage = (String) chargesDetails.get("message");

                // Known message keys map to fixed messages. A declined card goes back to checkout
                // so another card can be tried; every other error leads home, because a charge was
                // attempted.
                if (errorDetailMessageKey != null) {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs this
                    // block right away.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressBar.cancel();
                            // Hiding the back arrow leaves the try-again button as the only way
                            // out after a failed charge.
                            imgBack.setVisibility(View.INVISIBLE);

                            if (errorDetailMessageKey.equals("error.stripe.cardexception.carddeclined")) {
                                refreshGetApiFailed("Your card was declined for the following reason: " + errorDetailMessage + "\nPlease try another payment method or another card", false);
                            } else if (errorDetailMessageKey.equals("error.stripe.badrequest.authenticationerror")) {
                                refreshGetApiFailed(getResources().getString(R.string.error_stripe_badrequest_authenticationerror), true);
                            } else if (errorDetailMessageKey.equals("error.stripe.badrequest.apiconnectionerror")) {
                                refreshGetApiFailed(getResources().getString(R.string.error_stripe_badrequest_apiconnectionerror), true);
                            } else if (errorDetailMessageKey.equals("error.stripe.paymentsystem.error")) {
                                refreshGetApiFailed(getResources().getString(R.string.error_stripe_paymentsystem_error), true);
                            } else{
                                refreshGetApiFailed(errorDetailMessage, true);
                            }
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressBar.cancel();
                            imgBack.setVisibility(View.INVISIBLE);
                            refreshGetApiFailed(getResources().getString(R.string.error_stripe_paymentsystem_error), true);
                        }
                    });
                }
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mProgressBar.cancel();
                    imgBack.setVisibility(View.INVISIBLE);
                    refreshGetApiFailed(getResources().getString(R.string.error_stripe_paymentsystem_error), true);
                }
            });
        }
    }

    /**
     * Builds the charge request. The amount is in the currency's minor units, taken from the order
     * subtotal times 100 and cut to a whole number by toBigInteger. For example, 12.50 gives
     * 1250.00 and then 1250, while 12.345 gives 1234.500 and then 1234.
     */
    private StripeChargeRequest prepareStripeChargeRequest(String idempotencyKey) {
        //Create request
        StripeChargeRequest stripeChargeRequest = new StripeChargeRequest();

        String currency = Util.getCompanyCurrency(activity.company);
        String description = "Charge to customer: " + customer.getEmail();
        this.stripeToken.getId();
        BigDecimal totalAmount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        totalAmount.setScale(0, 0);

        stripeChargeRequest.setAmount(String.valueOf(totalAmount.toBigInteger()));
        stripeChargeRequest.setBranchID(branch.getId());
        stripeChargeRequest.setCurrency(currency);
        // The customer, order id and date come from customerOrder, so createCustomerOrder must
        // have run on this object first for the order date set there to be used.
        stripeChargeRequest.setCustomerID(customerOrder.getCustomerId());
        stripeChargeRequest.setCustomerOrderID(customerOrder.getTransId());
        stripeChargeRequest.setDate(customerOrder.getOrderDate());
        stripeChargeRequest.setDescription(description);
        stripeChargeRequest.setName(activity.company.getName());
        stripeChargeRequest.setStripeCustomerID(stripeCustomerId);
        stripeChargeRequest.setTimeZone(branch.getTimeZone());
        stripeChargeRequest.setIdempotencyKey(idempotencyKey);
        return stripeChargeRequest;
    }

    /**
     * Runs after a successful charge. The paid order must now exist on the server; if it is
     * missing or the check fails, the error panel tells the customer the transaction is unknown
     * and leads home.
     */
    private void transIDExistsSubmitCard() {
        //check TRANS_ID
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, Boolean> asyncTask = new android.os.AsyncTask<Void, Void, Boolean>() {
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
            protected void onPostExecute(Boolean response) {
                // Boolean.TRUE.equals treats a null result from a failed call the same as false.
                if (Boolean.TRUE.equals(response)) {
                    findByTransId();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.trans_id_unknown) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Loads the stored copy of the paid order so that processing works on the server's state
     * rather than the local object.
     */
    private void findByTransId() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, CustomerOrder> asyncTask = new android.os.AsyncTask<Void, Void, CustomerOrder>() {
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
            protected void onPostExecute(CustomerOrder response) {
                if (response != null) {
                    sendOrder(response);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }
        };

        asyncTask.execute();
    }

    private void sendOrder(final CustomerOrder param) {
        // The field is replaced before any branch, so submitOrder and the final detail dialog use
        // the loaded copy.
        this.customerOrder = param;
        // The order is only submitted when it is still PENDING. Otherwise the progress dialog is
        // closed and the error panel is shown.
        if ("PENDING".equals(param.getOrderStatus())) {
            param.setOrderStatus("PROCESSED");

            // The branch-local current time is parsed and formatted again with the same pattern.
            // If parsing fails, the device's current time is formatted instead.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
            Date date = new Date();
            try {
                date = df.parse(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            currentDate = df.format(date).toString();

            param.setOrderDate(currentDate);

            // Here only the AUTOCONFIRMED setting sends the order out, after fetching the last
            // order date. Any other setting keeps confirmation pending and only updates the stored
            // order. createCustomerOrder tests for ORDERCONFIRMATION instead, so the two agree
            // when the setting is one of those two values.
            if (branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")) {
                param.setOrderConfirmationStatus("AUTOCONFIRMED");
                getLastOrderDate(param);
            } else {
                param.setOrderConfirmationStatus("PENDING");
                updateCustomerOrderOrderDateAndStatus(param);
            }
        } else {
            mProgressBar.cancel();
            refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
        }
    }

    /**
     * Fetches the customer's last order date at this branch for submitOrder. A failed call passes
     * null on, and the order is still sent.
     */
    private void getLastOrderDate(final CustomerOrder param) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        android.os.AsyncTask<Void, Void, String> asyncTask = new android.os.AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // A service exception in the background thread is logged and turned into a null
                // result.
                try {
                    return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                submitOrder(response);
            }
        };
        asyncTask.execute();
    }

    /**
     * Sends the processed order with the cart, company, branch, customer and payment method,
     * passing the company locale for both locale arguments. The failed flag is set in the
     * background and read in onPostExecute within the same task instance.
     */
    private void submitOrder(final String lastOrderDate) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        android.os.AsyncTask<Void, Void, Void> asyncTask = new android.os.AsyncTask<Void, Void, Void>() {
            private boolean failed = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    customerOrderService.sendOrder(shoppingCart, activity.company, branch, customer, customerOrder, paymentMethod, lastOrderDate, Util.getCompanyLocale(activity.company), Util.getCompanyLocale(activity.company));
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void response) {
                // An order that could not be sent is not marked processed.
                if (failed) {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                    return;
                }
                updateCustomerOrderOrderDateAndStatus(customerOrder);
            }
        };
        asyncTask.execute();
    }

    /**
     * Stores the order's new status and date. Success either saves the card as a new StripeUser or
     * closes the flow and shows the order detail.
     */
    private void updateCustomerOrderOrderDateAndStatus(final CustomerOrder param) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        android.os.AsyncTask<Void, Void, CustomerOrder> asyncTask = new android.os.AsyncTask<Void, Void, CustomerOrder>() {
            private boolean failed = false;

            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.updateCustomerOrderOrderDateAndStatus(param);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder response) {
                if (failed) {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                    return;
                }
                // A new StripeUser is created only when the box is checked and none existed. An
                // existing user's card was already attached in createCustomerCard.
                if (ckbSaveCard.isChecked() & (stripeUser == null)) {
                    createStripeUser();
                } else {
                    // Closes every dialog of the store and checkout flow that is still open, then
                    // this one, before showing the result.
                    Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                    Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                    Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                    Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                    if (selectStoreFragment != null) {
                        DialogFragment df = (DialogFragment) selectStoreFragment;
                        df.dismiss();
                    }
                    if (storeFragment != null) {
                        DialogFragment df = (DialogFragment) storeFragment;
                        df.dismiss();
                    }
                    if (checkoutFragment != null) {
                        DialogFragment df = (DialogFragment) checkoutFragment;
                        df.dismiss();
                    }
                    if (orderSummaryFragment != null) {
                        DialogFragment df = (DialogFragment) orderSummaryFragment;
                        df.dismiss();
                    }
                    dismiss();
                    mProgressBar.cancel();

                    // Shows param, the processed order stored by this update.
                    OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, param, customer, true);
                    orderHistoryDetailDialog.show(activity.getSupportFragmentManager(), "");
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Links the customer to the Stripe customer created earlier in this payment. The local
     * stripeUser shadows the field, which stays null.
     */
    private void createStripeUser() {
        final StripeUser stripeUser = new StripeUser();

        stripeUser.setStripeCustomerId(stripeCustomerId);
        stripeUser.setCustomerId(customer.getId());

        final StripeUserService stripeUserService = new StripeUserService();
        stripeUserService.setRestTemplate(new RestTemplate());

        android.os.AsyncTask<Void, Void, StripeUser> asyncTask = new android.os.AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... params) {
                try {
                    return stripeUserService.createStripeUser(stripeUser);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeUser response) {
                // A null response means the StripeUser could not be created and is reported.
                if (response != null) {
                    // Calls the StripeUser overload, which sets the token's card as the default
                    // source and then ends the flow.
                    updateStripeCustomer(response);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), true);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Sets the token's card as the default source of the newly saved Stripe customer. A failure
     * shows the error panel with try-again leading back to checkout.
     */
    private void updateStripeCustomer(StripeUser param) {
        //Create request
        final StripeCustomerRequest stripeCustomerRequest = new StripeCustomerRequest();

        stripeCustomerRequest.setEmail(customer.getEmail());
        stripeCustomerRequest.setDefaultSource(stripeToken.getCard().getId());
        stripeCustomerRequest.setStripeCustomerID(param.getStripeCustomerId());
        stripeCustomerRequest.setBranchID(branch.getId());
        stripeCustomerRequest.setCustomerID(customer.getId());

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, StripeCustomer> asyncTask = new AsyncTask<Void, Void, StripeCustomer>() {
            @Override
            protected StripeCustomer doInBackground(Void... params) {
                try {
                    return stripeService.updateStripeCustomer(stripeCustomerRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeCustomer response) {
                if (response != null) {
                    Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                    Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                    Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                    Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                    if (selectStoreFragment != null) {
                        DialogFragment df = (DialogFragment) selectStoreFragment;
                        df.dismiss();
                    }
                    if (storeFragment != null) {
                        DialogFragment df = (DialogFragment) storeFragment;
                        df.dismiss();
                    }
                    if (checkoutFragment != null) {
                        DialogFragment df = (DialogFragment) checkoutFragment;
                        df.dismiss();
                    }
                    if (orderSummaryFragment != null) {
                        DialogFragment df = (DialogFragment) orderSummaryFragment;
                        df.dismiss();
                    }
                    dismiss();
                    mProgressBar.cancel();

                    // customerOrder holds the copy that sendOrder loaded from the server.
                    OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
                    orderHistoryDetailDialog.show(activity.getSupportFragmentManager(), "");
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Shows the error panel and sets where the try-again button leads.
     */
    private void refreshGetApiFailed(String message, boolean blBackToHome) {
        // Both the message and the button label are replaced on each call, so the panel always
        // reflects the latest failure.
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);

        if (blBackToHome) {
            // The parameter shadows the field, so this. is needed to store where try-again leads.
            this.blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        }
        else {
            this.blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }
}
