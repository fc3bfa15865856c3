/*
 * Lets the user enter card details and saves them as a card on their Stripe customer, reporting
 * the new account to AddCardListener. A click on the button hides the keyboard and calls loadData,
 * which checks the card, shows a blocking progress dialog and asks Stripe for a token using the
 * branch's public key. On success the token is stored in stripeToken and createCustomerCard sends
 * it to the backend on a background thread. The result then closes the progress dialog and either
 * notifies the listener and dismisses, or shows an error. The branch, account and customer come
 * only from the four-argument constructor.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.ExternalAccount;
import com.selnenix.core.model.StripeCustomer;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerCardRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.service.api.v1.StripeService;
import com.norlarex.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

import java.util.Collection;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddCardListener;
import evnelia.com.evnelia.util.Util;

/**
 * Lint's ValidFragment check is silenced for the non-default constructor. Values passed that way
 * are not kept in the fragment's arguments, so they are null if the system recreates the fragment.
 */
@SuppressLint("ValidFragment")
public class AddCardStripeDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;

    //Views
    private FrameLayout frTitle;
    private TextView tvTitle;
    private ImageView imgBack;
    private CheckBox ckbSaveCard;
    private CardMultilineWidget mCardMultilineWidget;
    private Button btnPay;

    //ProgressBar
    private ProgressDialog mProgressBar;

    //Others
    private Collection<ExternalAccount> externalAccounts;
    /**
     * Its getCustomer() value is passed to createCustomerCards as the customer the new card is
     * attached to, so it must be non-null before the button is pressed.
     */
    private ExternalAccount externalAccount;
    private Branch branch;
    private Customer customer;
    /**
     * Written by the token callback and read by createCustomerCard; it stays empty until a token
     * request succeeds.
     */
    private String stripeToken = "";

    /**
     * The framework needs this no-argument constructor to recreate the fragment; it leaves every
     * model field null.
     */
    public AddCardStripeDialog() {
    }

    public AddCardStripeDialog(Collection<ExternalAccount> externalAccounts, ExternalAccount externalAccount, Branch branch, Customer customer) {
        this.externalAccounts = externalAccounts;
        this.externalAccount = externalAccount;
        this.branch = branch;
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_pay_by_stripe, container, false);
        //initialize
        init(view);
        return view;
    }

    private void init(View view) {
        //Views
        frTitle = view.findViewById(R.id.fr_title);
        tvTitle = view.findViewById(R.id.tv_title);
        imgBack = view.findViewById(R.id.img_back);
        ckbSaveCard = view.findViewById(R.id.ckb_save_card);
        mCardMultilineWidget = view.findViewById(R.id.card_multiline_widget);
        btnPay = view.findViewById(R.id.btn_pay_now);

        // The payment layout is reused here to add a card, so the title and button are relabelled
        // and the save-card checkbox is hidden.
        tvTitle.setText(getResources().getString(R.string.add_card));
        btnPay.setText(getResources().getString(R.string.add_card));

        //visible
        ckbSaveCard.setVisibility(View.GONE);

        //Listeners
        imgBack.setOnClickListener(this);
        btnPay.setOnClickListener(this);

        //Change fonts per brand
        if ("NORTHWIND".equals("ALPHA BAKERY")) {
            Util.overrideFonts(activity, view);
        }
        if ("NORTHWIND".equals("BRAVO BISTRO")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("NORTHWIND".equals("CHARLIE CAFE")) {
            Util.overrideFontsBaskerville(activity, view);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnPay) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the soft keyboard attached to the card widget's window unconditionally.
            imm.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            loadData();
        }
    }

    private void loadData() {
        // getCard returns null when the widget's fields do not make a valid card; then only a
        // toast is shown and no network request is made.
        Card card = mCardMultilineWidget.getCard();
        if (card == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
            return;
        }
        //Show progress loading
        mProgressBar = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot close it while the token and service calls run; every
        // outcome path cancels it explicitly.
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        // branch and its Stripe settings must be non-null here; a dialog built with the
        // no-argument constructor fails at this line.
        Stripe stripe = new Stripe(activity, branch.getStripe().getPublicAPIKey());
        stripe.createToken(
                card,
                new TokenCallback() {
                    @Override
                    public void onSuccess(Token token) {
                        // The progress dialog stays up across this step; it is closed only in
                        // createCustomerCard's result handler.
                        stripeToken = token.getId();
                        createCustomerCard();
                    }

                    @Override
                    public void onError(Exception error) {
                        // On a token error the add-card dialog stays open, so the user can correct
                        // the fields and press the button again.
                        mProgressBar.cancel();
                        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    private void createCustomerCard() {
        final StripeCustomerCardRequest stripeCustomerCardRequest = new StripeCustomerCardRequest();
        stripeCustomerCardRequest.setSource(stripeToken);
        stripeCustomerCardRequest.setBranchID(branch.getId());
        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());
        // The network call runs in doInBackground off the main thread, and onPostExecute runs back
        // on the main thread, where the views and toasts may be touched.
        new AsyncTask<Void, Void, ExternalAccount>() {
            @Override
            protected ExternalAccount doInBackground(Void... voids) {
                try {
                    return stripeService.createCustomerCards(externalAccount.getCustomer(), stripeCustomerCardRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ExternalAccount externalAccount) {
                // The parameter shadows the field, so the listener receives the account returned
                // by the service, not the one given to the constructor.
                if (externalAccount != null) {
                    mProgressBar.cancel();
                    AddCardListener.getIntance().addedCard(externalAccount);
                    dismiss();
                    Toast.makeText(activity, getResources().getString(R.string.added_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.stripe_connection_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Sets the given account as the customer's default source, sending the customer's email and
     * ids along with the branch id. It follows the same background pattern as createCustomerCard.
     * It cancels mProgressBar on completion, so loadData must already have created that progress
     * dialog.
     */
    private void updateStripeCustomer(final ExternalAccount externalAccount) {
        final StripeCustomerRequest stripeCustomerRequest = new StripeCustomerRequest();
        stripeCustomerRequest.setEmail(customer.getEmail());
        stripeCustomerRequest.setDefaultSource(externalAccount.getId());
        stripeCustomerRequest.setStripeCustomerID(externalAccount.getCustomer());
        stripeCustomerRequest.setBranchID(branch.getId());
        stripeCustomerRequest.setCustomerID(customer.getId());

        final StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());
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
                // Both outcomes cancel the progress dialog; only a non-null customer notifies the
                // listener and closes this dialog.
                if (stripeCustomer != null) {
                    mProgressBar.cancel();
                    AddCardListener.getIntance().addedCard(externalAccount);
                    dismiss();
                    Toast.makeText(activity, getResources().getString(R.string.added_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.stripe_connection_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
