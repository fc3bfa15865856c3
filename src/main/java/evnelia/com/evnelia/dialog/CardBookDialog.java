/*
 * Shows the customer's saved Stripe cards in a full-screen dialog, lets them pick, add or delete a
 * card, and on payment runs a chain of background requests that ends with a submitted order. Each
 * step is an AsyncTask whose onPostExecute starts the next one. The chain sets the chosen card as
 * the Stripe customer's default source, then checks whether the order's transaction id is already
 * stored and creates the order if it is not. It then looks up idempotency keys, charges, reloads
 * the order, sends it and updates its date and status. The fields customerOrder, externalAccount
 * and mProgressBar carry state between steps, and failures cancel the progress dialog and show the
 * error panel through refreshGetApiFailed.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.ExternalAccount;
import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.StripeCustomer;
import com.selnenix.core.paymentgateway.request.stripe.StripeChargeRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.IdempotencyKeyService;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.util.DateUtil;
import com.norlarex.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * The ValidFragment lint check is suppressed because the dialog is built through a seven-argument
 * constructor that stores all its inputs in fields rather than in arguments; the no-argument
 * constructor leaves those fields null.
 */
@SuppressLint("ValidFragment")
public class CardBookDialog extends DialogFragment implements OnClickListener {

    private MainActivity activity;
    private ListView listView;
    private ImageView imgBack;
    private Button btnPayNow;
    private TextView tvAddCard;
    private LinearLayout lnErrorMessage;
    private TextView tvErrorMessage;
    private CardBookAdapter adapter;
    /**
     * Card that the charge is made against. The constructor sets it from the starting position,
     * Pay now replaces it with the checked row, and prepareStripeChargeRequest reads its Stripe
     * customer id.
     */
    private ExternalAccount externalAccount;
    private Branch branch;
    private Customer customer;
    /**
     * The same collection object is handed to the adapter, so additions and removals made here
     * show in the list after notifyDataSetChanged. Positions everywhere follow its toArray order.
     */
    private Collection<ExternalAccount> externalAccounts;
    /**
     * Replaced each time a payment or delete starts. The end and failure branches of a chain
     * cancel whichever instance is current at that moment.
     */
    private ProgressDialog mProgressBar;
    private ShoppingCart shoppingCart;
    private PaymentMethod paymentMethod;
    /**
     * Filled in by createCustomerOrder, then replaced in sendOrder by the copy the server returns
     * from findByTransId.
     */
    private CustomerOrder customerOrder;
    /**
     * Adapter position of the row drawn as checked. It is set by the constructor, by row or radio
     * taps, and by addedCard.
     */
    private int positionSelect;
    private Button tvTryAgain;
    /**
     * Static registry of live dialogs: onCreate adds the instance and onDestroy and onDetach
     * remove it. List.remove on an entry that is already gone does nothing, so removing it twice
     * is harmless.
     */
    private static List<CardBookDialog> instances = new ArrayList<CardBookDialog>();
    /**
     * Chooses what the tvTryAgain button does. refreshGetApiFailed sets it to true for
     * payment-system errors and to false for errors that allow a return to checkout.
     */
    private boolean blBackToHome = false;
    /**
     * Panel shown by createCharge when the customer already has idempotency keys. It offers the
     * tvViewLastOrder and tvProcessOrder actions.
     */
    private LinearLayout lnDuplicateIdempotencykey;
    private TextView tvViewLastOrder;
    private TextView tvProcessOrder;
    private TextView tvTitleDuplicate;

    /**
     * Leaves every input field null. Only the seven-argument constructor supplies the data that
     * onCreateView and the payment chain read.
     */
    public CardBookDialog() {
    }

    /**
     * position must be between 0 and size-1 in the collection's toArray order, so the collection
     * cannot be empty. For example, three cards and position 2 select the third card the
     * collection iterates.
     */
    public CardBookDialog(Collection<ExternalAccount> externalAccounts, ShoppingCart shoppingCart,
                          PaymentMethod paymentMethod, CustomerOrder customerOrder,
                          Customer customer, Branch branch, int position) {
        this.externalAccounts = externalAccounts;
        this.shoppingCart = shoppingCart;
        this.paymentMethod = paymentMethod;
        this.customerOrder = customerOrder;
        this.customer = customer;
        this.branch = branch;
        this.positionSelect = position;
        this.externalAccount = (ExternalAccount) externalAccounts.toArray()[position];
    }

    /**
     * Registering here and unregistering in onDestroy/onDetach means getInstances holds only
     * dialogs that have been created and not yet torn down.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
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
     * getDialog can be null when the fragment is not shown as a dialog, so the animation is only
     * set when a dialog window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }


    /**
     * The window is configured before inflating. requestWindowFeature has to run before the dialog
     * gets its content, which DialogFragment sets after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The host must be a MainActivity. Its company field supplies the currency, the locale and
        // the name used in the charge and the order.
        activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.dialog_card_book, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        imgBack = (ImageView) rootView.findViewById(R.id.img_back);
        btnPayNow = (Button) rootView.findViewById(R.id.btn_pay_now);
        tvAddCard = (TextView) rootView.findViewById(R.id.tv_add_card);
        lnErrorMessage = (LinearLayout) rootView.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = (LinearLayout) rootView.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        tvViewLastOrder = (TextView) rootView.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = (TextView) rootView.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = (TextView) rootView.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = (Button) rootView.findViewById(R.id.tv_try_again);
        // The button label is the pay_now string followed by the order subtotal in parentheses,
        // formatted by Util for the company's currency.
        btnPayNow.setText(getResources().getString(R.string.pay_now) + " (" +
                Util.convertStringCurrencyFomatter(activity.company, customerOrder.getSubTotal().doubleValue()) + ")");

        // With no saved cards there is nothing to charge, so Pay now is hidden. deleteCard hides
        // it again when the last card is removed.
        if (externalAccounts.size() == 0) {
            btnPayNow.setVisibility(ViewGroup.GONE);
        }

        // Every clickable view in the layout routes to this fragment's onClick, which dispatches
        // by comparing view identity.
        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        tvAddCard.setOnClickListener(this);
        btnPayNow.setOnClickListener(this);
        adapter = new CardBookAdapter(externalAccounts);
        listView.setAdapter(adapter);

        if ("XIONGMAO".equals("FERAS SWEETS")) {
            Util.overrideFonts(activity, rootView);
        }

        if ("XIONGMAO".equals("MERGELLINA")) {
            Util.overrideFontsBodoni(activity, rootView);
        }

        if ("XIONGMAO".equals("MELANZANA")) {
            Util.overrideFontsBaskerville(activity, rootView);
        }
        return rootView;
    }

    /**
     * Dispatches on which view was tapped. Pay now starts the payment chain, Add card opens the
     * add dialog, Try again or Back to home closes dialogs, and the duplicate-panel actions either
     * open the order history or force a new charge.
     */
    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnPayNow) {
            // Only the rows currently attached to the ListView are scanned. Child index i is offset
            // by the first visible position to give the index into externalAccounts.
            RadioButton radioButton = (RadioButton) listView.findViewById(R.id.radio);
            // If no attached row is checked, the loop ends without showing a progress dialog and
            // nothing is sent.
            for (int i = 0; i < listView.getChildCount(); i++) {
                RadioButton radio = (RadioButton) listView.getChildAt(i).findViewById(R.id.radio);
                if (radio.isChecked()) {
                    System.out.println("AAAA: " + i);
                    // The progress dialog cannot be cancelled by the user, so the screen stays
                    // blocked until a step of the chain cancels it.
                    mProgressBar = new ProgressDialog(getActivity());
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                    mProgressBar.show();

                    externalAccount = (ExternalAccount) externalAccounts.toArray()[listView.getFirstVisiblePosition() + i];
                    updateStripeCustomer(externalAccount);
                    // Only the first checked row is used. The adapter's click handlers keep at
                    // most one attached radio checked.
                    break;
                }
            }
        } else if (view == tvAddCard) {
            // Opened as a child fragment with the current card list and selected card. A new card
            // comes back into this dialog through addedCard.
            new AddCardStripeDialog(externalAccounts, externalAccount, branch, customer).show(getChildFragmentManager(), "");
        } else if (view == tvTryAgain) {
            // blBackToHome false (set for connection failures) closes only the order summary and
            // this dialog, which leaves the user on checkout. When it is true, the whole chain of
            // store, checkout and summary dialogs is closed as well.
            if (!blBackToHome) {
                Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (orderSummary != null) {
                    DialogFragment f = (DialogFragment) orderSummary;
                    f.dismiss();
                }
                dismiss();
            } else {
                // Each tag is looked up and dismissed only if present, so any subset of these
                // dialogs may be open.
                Fragment selectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment store = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkout = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStore != null) {
                    DialogFragment f = (DialogFragment) selectStore;
                    f.dismiss();
                }

                if (store != null) {
                    DialogFragment f = (DialogFragment) store;
                    f.dismiss();
                }

                if (checkout != null) {
                    DialogFragment f = (DialogFragment) checkout;
                    f.dismiss();
                }

                if (orderSummary != null) {
                    DialogFragment f = (DialogFragment) orderSummary;
                    f.dismiss();
                }
                dismiss();

            }
        } else if (view == tvViewLastOrder) {
            // Closes every dialog in the ordering flow before opening the order history, so the
            // history appears on top of the main screen rather than over checkout.
            Fragment selectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment store = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkout = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

            if (selectStore != null) {
                DialogFragment f = (DialogFragment) selectStore;
                f.dismiss();
            }

            if (store != null) {
                DialogFragment f = (DialogFragment) store;
                f.dismiss();
            }

            if (checkout != null) {
                DialogFragment f = (DialogFragment) checkout;
                f.dismiss();
            }

            if (orderSummary != null) {
                DialogFragment f = (DialogFragment) orderSummary;
                f.dismiss();
            }
            dismiss();
            new OrderHistoryDialog(customer, true).show(activity.getSupportFragmentManager(), "order_history");

        } else if (view == tvProcessOrder) {
            // Chosen from the duplicate panel. It skips the customer and idempotency lookups and
            // charges straight away.
            mProgressBar = new ProgressDialog(getActivity());
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
            // A fresh random UUID is sent as the idempotency key, so the server treats this as a
            // new charge rather than a repeat of the earlier one.
            final String uuid = UUID.randomUUID().toString();
            createCharges(prepareStripeChargeRequest(uuid));
        }
    }

    /**
     * Step one of the chain. It makes the chosen card the default source of its Stripe customer
     * for this branch and customer. A non-null result continues to transIDExists; a failure shows
     * stripe_connection_error with the back-to-checkout choice.
     */
    private void updateStripeCustomer(ExternalAccount externalAccount) {
        final StripeCustomerRequest stripeCustomerRequest = new StripeCustomerRequest();
        stripeCustomerRequest.setEmail(customer.getEmail());
        stripeCustomerRequest.setDefaultSource(externalAccount.getId());
        stripeCustomerRequest.setStripeCustomerID(externalAccount.getCustomer());
        stripeCustomerRequest.setBranchID(branch.getId());
        stripeCustomerRequest.setCustomerID(customer.getId());

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        // The request runs in doInBackground off the main thread. onPostExecute runs on the main
        // thread, which is why it may touch views and start the next step.
        new AsyncTask<Void, Void, StripeCustomer>() {
            @Override
            protected StripeCustomer doInBackground(Void... voids) {
                try {
                    return stripeService.updateStripeCustomer(stripeCustomerRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeCustomer stripeCustomer) {
                if (stripeCustomer != null) {
                    transIDExists();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * Asks whether an order with this transaction id is already stored. True skips order creation
     * and goes to findIdempotencyKeys, false goes to hasPlacedCustomerOrder, and null (an
     * exception) shows the connection error.
     */
    private void transIDExists() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    return customerOrderService.transIDExists(customerOrder.getTransId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean != null) {
                    if (!aBoolean) {
                        hasPlacedCustomerOrder();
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
     * The server's answer becomes the first-order flag for createCustomerOrder. A failure stops
     * the chain with the connection error.
     */
    private void hasPlacedCustomerOrder() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean != null) {
                    createCustomerOrder(customerOrder, aBoolean);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * Fills in the order before it is stored: cart items, PENDING status, the current date in the
     * branch time zone, Android as the site, and Stripe as the gateway.
     */
    private void createCustomerOrder(final CustomerOrder customerOrder, boolean hasPlacedOrder) {
        // The flag is inverted: a customer who has already placed an order gets firstCustomerOrder
        // false.
        customerOrder.setFirstCustomerOrder(!hasPlacedOrder);
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PENDING");
        customerOrder.setOrderDate(DateUtil.getCurrentDate(branch.getTimeZone()));
        customerOrder.setSitePreference("Android");
        customerOrder.setPaymentGateway("Stripe");
        // A branch set to ORDERCONFIRMATION starts the order as PENDING confirmation. Any other
        // setting starts it as AUTOCONFIRMED.
        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }

        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder localCustomerOrder) {
                // The returned order is only checked for null. Later steps keep using the
                // customerOrder field, which holds the transaction id they look up.
                if (localCustomerOrder != null) {
                    findIdempotencyKeys();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * Loads the customer's idempotency keys. A null result from an exception shows the connection
     * error, while an empty collection means no earlier charge was recorded.
     */
    private void findIdempotencyKeys() {
        final IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
        idempotencyKeyService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<IdempotencyKey>>() {
            @Override
            protected Collection<IdempotencyKey> doInBackground(Void... voids) {
                try {
                    return idempotencyKeyService.findIdempotencyKeys(customer.getId());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<IdempotencyKey> idempotencyKeys) {
                if (idempotencyKeys != null) {
                    createCharge(idempotencyKeys);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * An empty collection charges with a new UUID key. Otherwise the chain stops: the progress
     * dialog closes and the duplicate panel shows the creation date of the first key in toArray
     * order. The user then chooses between viewing the last order and processing a new one.
     */
    private void createCharge(Collection<IdempotencyKey> idempotencyKeys) {
        if (idempotencyKeys.size() == 0) {
            final String uuid = UUID.randomUUID().toString();
            createCharges(prepareStripeChargeRequest(uuid));
        } else {
            mProgressBar.cancel();
            lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
            IdempotencyKey idempotencyKey = (IdempotencyKey) idempotencyKeys.toArray()[0];
            tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + idempotencyKey.getCustomerDateCreated());
        }
    }

    /**
     * Builds the charge from the order, the branch, the company and the selected card. The given
     * key becomes the idempotency key and the order's transaction id becomes the order reference.
     */
    private StripeChargeRequest prepareStripeChargeRequest(String key) {
        final String currency = Util.getCompanyCurrency(activity.company);
        final String description = "Charge to customer: " + customer.getEmail();
        // Stripe amounts are in the smallest currency unit, so the subtotal is multiplied by 100.
        BigDecimal amount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        amount.setScale(0, 0);

        final StripeChargeRequest stripeChargeRequest = new StripeChargeRequest();
        // toBigInteger drops any fractional part. A subtotal of 12.50 gives 1250.00 and sends
        // "1250", and 12.345 gives 1234.500 and sends "1234".
        stripeChargeRequest.setAmount(String.valueOf(amount.toBigInteger()));
        stripeChargeRequest.setBranchID(branch.getId());
        stripeChargeRequest.setCurrency(currency);
        stripeChargeRequest.setCustomerID(customerOrder.getCustomerId());
        stripeChargeRequest.setCustomerOrderID(customerOrder.getTransId());
        stripeChargeRequest.setDate(customerOrder.getOrderDate());
        stripeChargeRequest.setDescription(description);
        stripeChargeRequest.setName(activity.company.getName());
        stripeChargeRequest.setStripeCustomerID(externalAccount.getCustomer());
        stripeChargeRequest.setTimeZone(branch.getTimeZone());
        stripeChargeRequest.setIdempotencyKey(key);
        return stripeChargeRequest;
    }

    /**
     * Any exception is caught here. A null map from that case reaches createChargesDetail and is
     * reported as a payment-system error.
     */
    private void createCharges(final StripeChargeRequest stripeChargeRequest) {
        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Map<String, Object>>() {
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
            protected void onPostExecute(Map<String, Object> map) {
                createChargesDetail(map, stripeChargeRequest);
            }
        }.execute();
    }

    /**
     * Only the chargesDetails entry is read back. A status of succeeded or pending continues to
     * transIDExistsSubmitCard. Any other status, or a null map, stops the chain with an error that
     * sets blBackToHome.
     */
    private void createChargesDetail(Map<String, Object> map, StripeChargeRequest stripeChargeRequest) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("chargesDetails", map);
        attributes.put("data-currency", stripeChargeRequest.getCurrency());
        attributes.put("data-description", stripeChargeRequest.getDescription());
        attributes.put("stripeToken", stripeChargeRequest.getToken());

        Map<String, Object> chargesDetail = (Map<String, Object>) attributes.get("chargesDetails");
        if (chargesDetail != null) {
            // For example, a status of "failed" with messageKey
            // error.stripe.cardexception.carddeclined reaches the declined branch. A failed status
            // without a messageKey falls to the generic payment-system message.
            if (!chargesDetail.get("status").equals("succeeded") && !chargesDetail.get("status").equals("pending")) {
                final String errorDetailMessageKey = (String) chargesDetail.get("messageKey");
                final String errorDetailMessage = (String) chargesDetail.get("message");
                if (errorDetailMessageKey != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.cancel();
                            // The back arrow is hidden, so the only way out of an error is the
                            // tvTryAgain button, whose action refreshGetApiFailed has just set.
                            imgBack.setVisibility(View.INVISIBLE);
                            if (errorDetailMessageKey.equals("error.stripe.cardexception.carddeclined")) {
                                // Card declines are the only charge error sent with false, which
                                // offers a return to checkout to try another card. The server's
                                // reason text is shown inline.
                                refreshGetApiFailed("Your card was declined for the following reason: " + errorDetailMessage + "\nPlease try another payment method or another card", false);
                            } else if (errorDetailMessageKey.equals("error.stripe.badrequest.authenticationerror")) {
                                refreshGetApiFailed(getResources().getString(R.string.error_stripe_badrequest_authenticationerror), true);
                            } else if (errorDetailMessageKey.equals("error.stripe.badrequest.apiconnectionerror")) {
                                refreshGetApiFailed(getResources().getString(R.string.error_stripe_badrequest_apiconnectionerror), true);
                            } else if (errorDetailMessageKey.equals("error.stripe.paymentsystem.error")) {
                                refreshGetApiFailed(getResources().getString(R.string.error_stripe_paymentsystem_error), true);
                            } else {
                                // Unrecognised keys show the server's message text unchanged.
                                refreshGetApiFailed(errorDetailMessage, true);
                            }
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.cancel();
                            imgBack.setVisibility(View.INVISIBLE);

                            refreshGetApiFailed(getResources().getString(R.string.error_stripe_paymentsystem_error), true);
                        }
                    });
                }
            } else {
                transIDExistsSubmitCard();
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.cancel();
                    imgBack.setVisibility(View.INVISIBLE);

                    refreshGetApiFailed(getResources().getString(R.string.error_stripe_paymentsystem_error), true);
                }
            });
        }


    }

    /**
     * Runs after a successful or pending charge and confirms that the order record exists.
     * Anything but TRUE, including null from an exception, shows trans_id_unknown with the
     * back-to-home choice.
     */
    private void transIDExistsSubmitCard() {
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
            protected void onPostExecute(Boolean aBoolean) {
                // Boolean.TRUE.equals treats a null result as not found instead of failing on
                // unboxing.
                if (Boolean.TRUE.equals(aBoolean)) {
                    findByTransId();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.trans_id_unknown) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }
        }.execute();
    }

    /**
     * Reloads the stored order by transaction id, so sendOrder works on the server's copy. A null
     * result stops the chain with the generic problem message and back-to-home.
     */
    private void findByTransId() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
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
                    sendOrder(customerOrder);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }
        }.execute();
    }

    /**
     * The field is replaced here, so submitOrder and the final detail dialog use the reloaded
     * order.
     */
    private void sendOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
        // Only an order still PENDING moves to PROCESSED and is submitted. For any other status
        // the progress dialog is closed and nothing further runs.
        if (("PENDING").equals(customerOrder.getOrderStatus())) {
            customerOrder.setOrderStatus("PROCESSED");

            // The branch-local date string is parsed and reformatted as yyyy-MM-dd HH:mm:ss. If
            // parsing fails, date keeps the device's current time from new Date(), and that time
            // is formatted instead.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String strDate = DateUtil.getCurrentDate(branch.getTimeZone());
            Date date = new Date();

            try {
                date = dateFormat.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            strDate = dateFormat.format(date).toString();

            customerOrder.setOrderDate(strDate);
            // For AUTOCONFIRMED branches the order is sent through getLastOrderDate and
            // submitOrder before the update. Any other setting marks it PENDING confirmation and
            // goes straight to the update.
            if (branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")) {
                customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");

                getLastOrderDate(customerOrder);
            } else {
                customerOrder.setOrderConfirmationStatus("PENDING");

                updateCustomerOrderOrderDateAndStatus(customerOrder);
            }
        } else {
            mProgressBar.cancel();
        }
    }

    /**
     * Fetches the date of the customer's last order at this branch. A failure yields null, which
     * is still passed on to submitOrder.
     */
    private void getLastOrderDate(CustomerOrder customerOrder) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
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
            protected void onPostExecute(String strLastOrderDate) {
                submitOrder(strLastOrderDate);
            }
        }.execute();
    }

    /**
     * Sends the cart, company, branch, customer, order and payment method with the company locale
     * passed for both locale parameters. The failed flag is written in doInBackground and read in
     * onPostExecute; AsyncTask makes background writes visible to onPostExecute.
     */
    private void submitOrder(final String strLastOrderDate) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Void>() {
            private boolean failed = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    customerOrderService.sendOrder(shoppingCart, activity.company, branch, customer, customerOrder,
                            paymentMethod, strLastOrderDate, Util.getCompanyLocale(activity.company), Util.getCompanyLocale(activity.company));

                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // An order that could not be sent is not marked processed.
                if (failed) {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                    return;
                }
                updateCustomerOrderOrderDateAndStatus(customerOrder);
            }
        }.execute();
    }

    /**
     * Final step. It stores the order's new date and status, closes every dialog in the ordering
     * flow, and opens the order detail.
     */
    private void updateCustomerOrderOrderDateAndStatus(final CustomerOrder customerOrder) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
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
            protected void onPostExecute(CustomerOrder updatedCustomerOrder) {

                // The returned order is not read. The dialogs are closed and the detail dialog
                // shows the customerOrder passed in.
                Fragment selectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment store = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkout = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStore != null) {
                    DialogFragment f = (DialogFragment) selectStore;
                    f.dismiss();
                }

                if (store != null) {
                    DialogFragment f = (DialogFragment) store;
                    f.dismiss();
                }

                if (checkout != null) {
                    DialogFragment f = (DialogFragment) checkout;
                    f.dismiss();
                }

                if (orderSummary != null) {
                    DialogFragment f = (DialogFragment) orderSummary;
                    f.dismiss();
                }
                dismiss();
                mProgressBar.cancel();

                new OrderHistoryDetailDialog(branch, customerOrder, customer, true).show(activity.getSupportFragmentManager(), "");
            }
        }.execute();
    }

    /**
     * Shows the error panel with the message. true switches the button to back_to_home, so
     * tvTryAgain closes the whole ordering flow; false switches it to back_to_checkout, which
     * closes only the summary and this dialog.
     */
    private void refreshGetApiFailed(String message, boolean blPaymentSystemError) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
        if (blPaymentSystemError) {
            blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        } else {
            blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

    /**
     * Returns the static list itself, not a copy, so callers see later additions and removals.
     */
    public static List<CardBookDialog> getInstances() {
        return instances;
    }

    /**
     * Adds the card and makes it the checked row. For example, with three cards the new one gets
     * index 3 and positionSelect becomes 3. The externalAccount field is left as it is; Pay now
     * reads the checked row instead.
     */
    public void addedCard(ExternalAccount externalAccount) {
        this.externalAccounts.add(externalAccount);
        positionSelect = externalAccounts.size() - 1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads positions from the shared collection through toArray on each call. Positions therefore
     * match the outer class's indexing, which uses the same order.
     */
    private class CardBookAdapter extends BaseAdapter {
        private Collection<ExternalAccount> externalAccounts;

        public CardBookAdapter(Collection<ExternalAccount> externalAccounts) {
            this.externalAccounts = externalAccounts;
        }

        @Override
        public int getCount() {
            // A null collection is shown as an empty list.
            return externalAccounts == null ? 0 : externalAccounts.size();
        }

        @Override
        public ExternalAccount getItem(int i) {
            return (ExternalAccount) this.externalAccounts.toArray()[i];
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id; ids are not stable across deletions.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled. The view references are looked up once on inflation and cached in
            // the tag.
            if (view == null) {
                viewHolder = new ViewHolder();

                view = LayoutInflater.from(activity).inflate(R.layout.item_card_book, viewGroup, false);
                viewHolder.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
                viewHolder.imgIcon = (ImageView) view.findViewById(R.id.img_icon_card);
                viewHolder.tvName = (TextView) view.findViewById(R.id.tv_card_number);
                viewHolder.tvType = (TextView) view.findViewById(R.id.tv_type);
                viewHolder.radio = (RadioButton) view.findViewById(R.id.radio);
                viewHolder.imgDelete = (ImageView) view.findViewById(R.id.img_delete_address);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The checked state is set on every bind, so a recycled row does not keep the check
            // from the position it showed before.
            if (position == positionSelect) {
                viewHolder.radio.setChecked(true);
            } else {
                viewHolder.radio.setChecked(false);
            }

            if ("XIONGMAO".equals("FERAS SWEETS")) {
                Util.overrideFonts(activity, view);
            }

            if ("XIONGMAO".equals("MERGELLINA")) {
                Util.overrideFontsBodoni(activity, view);
            }

            if ("XIONGMAO".equals("MELANZANA")) {
                Util.overrideFontsBaskerville(activity, view);
            }
            viewHolder.tvType.setText(getItem(position).getBrand());
            viewHolder.tvName.setText("Ending " + getItem(position).getLast4());

            // The icon is made visible first because a recycled row may have been hidden by an
            // unknown brand earlier.
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
            // Brands are matched by exact, case-sensitive text. Any other brand hides the icon
            // instead of showing a placeholder.
            if (getItem(position).getBrand().equals("Visa")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_visa);
            } else if (getItem(position).getBrand().equals("MasterCard")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_mastercard);
            } else if (getItem(position).getBrand().equals("American Express")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_american);
            } else if (getItem(position).getBrand().equals("Discover")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_discover);
            } else if (getItem(position).getBrand().equals("Diners Club")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_diners_club);
            } else if (getItem(position).getBrand().equals("JCB")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_jcb);
            } else if (getItem(position).getBrand().equals("UnionPay")) {
                viewHolder.imgIcon.setImageResource(R.drawable.icon_unionpay);
            } else {
                viewHolder.imgIcon.setVisibility(View.GONE);
            }

            final ViewHolder holder = viewHolder;
            // Tapping the row checks its radio, records the position and unchecks the other
            // attached rows. Rows outside the visible range pick up the right state from
            // positionSelect when they are rebound.
            viewHolder.lnContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radio.setChecked(true);
                    positionSelect = position;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton radioButton = (RadioButton) listView.getChildAt(i).findViewById(R.id.radio);
                        if (radioButton != holder.radio) {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
            // The radio's own click listener runs the same selection as a row tap, so either tap
            // target keeps exactly one attached radio checked.
            viewHolder.radio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radio.setChecked(true);
                    positionSelect = position;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton radioButton = (RadioButton) listView.getChildAt(i).findViewById(R.id.radio);
                        if (radioButton != holder.radio) {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
            // Deletion asks for confirmation first. No does nothing, and Yes deletes the card at
            // the position this row was bound to.
            viewHolder.imgDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(getResources().getString(R.string.alert_delete_card))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteCard(getItem(position));
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });
            return view;
        }

        class ViewHolder {
            LinearLayout lnContainer;
            ImageView imgIcon;
            TextView tvName;
            TextView tvType;
            RadioButton radio;
            ImageView imgDelete;
        }
    }

    /**
     * Deletes the card on the server using its Stripe customer id, its card id and the branch id.
     * Only after success is it removed from the shared collection, so a failed request leaves the
     * list unchanged.
     */
    private void deleteCard(final ExternalAccount externalAccount) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    stripeService.deleteCustomerCards(externalAccount.getCustomer(), externalAccount.getId(), branch.getId());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // doInBackground returns true or false, never null, so unboxing here is always
                // defined.
                if (aBoolean) {
                    mProgressBar.cancel();
                    externalAccounts.remove(externalAccount);
                    adapter.notifyDataSetChanged();
                    // Removing the last card hides Pay now, the same rule onCreateView applies to
                    // an empty list.
                    if (externalAccounts.size() == 0) {
                        btnPayNow.setVisibility(View.GONE);
                    }
                    Toast.makeText(activity, getResources().getString(R.string.deleted_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.delete_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
