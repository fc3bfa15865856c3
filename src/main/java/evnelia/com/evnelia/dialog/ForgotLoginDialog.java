/*
 * Lets a member request their password by e-mail. The entered address is stripped of whitespace
 * and checked, then three background tasks run one after another, each started from the previous
 * one's onPostExecute. The first looks the address up among customers, the second fetches the
 * matching customer's branch, and the third asks the mail service to send the password in the
 * customer's or the company's locale. A single non-cancelable progress dialog, held in
 * mProgressBar, stays open across all three steps and is cancelled by whichever step ends the
 * flow, together with a toast for the outcome.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.BranchService;
import com.selnenix.core.service.EmailSenderService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class ForgotLoginDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private Button btnResetPass;
    private EditText edtEmail;
    private String email;
    private Customer customer;
    private ProgressDialog mProgressBar;
    /**
     * Set by sendPassword just before its task starts and read on that task's background thread;
     * null means the company locale is used instead.
     */
    private Locale localeSendMail = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog if the fragment is destroyed while a request is still
        // running, so its window does not outlive the fragment.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; activity is later used for resources,
        // toasts and the company passed to the mail service.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_forgot_login, container, false);
        init(view);
        return view;
    }

    /**
     * Binds the views and click handlers; brand-name checks decide which font override runs and
     * whether the chat button stays visible.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnResetPass = (Button) view.findViewById(R.id.btn_reset_password);
        edtEmail = (EditText) view.findViewById(R.id.edt_email);

        imgBack.setOnClickListener(this);
        btnResetPass.setOnClickListener(this);

        // Brand-specific fonts
        if ("SAMPLE KITCHEN".equals("DEMO BAKERY")) {
            Util.overrideFonts(activity, view);
        }
        if ("SAMPLE KITCHEN".equals("DEMO TRATTORIA")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("SAMPLE KITCHEN".equals("DEMO BISTRO")) {
            Util.overrideFontsBaskerville(activity, view);
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Chat button is only shown for some brands
        if ("SAMPLE KITCHEN".equals("DEMO DINER") || "SAMPLE KITCHEN".equals("DEMO GRILL") || "SAMPLE KITCHEN".equals("DEMO NOODLES") || "SAMPLE KITCHEN".equals("DEMO SANDWICH") ||
                "SAMPLE KITCHEN".equals("DEMO SPICE") || "SAMPLE KITCHEN".equals("DEMO CARRYOUT") || "SAMPLE KITCHEN".equals("DEMO CAFE") || "SAMPLE KITCHEN".equals("DEMO WOK") || "SAMPLE KITCHEN".equals("DEMO HOUSE")) {

        } else {
            fab.setVisibility(View.GONE);
        }
        // The listener is set even when the button is hidden; a GONE view receives no clicks, so
        // chat opens only where the button shows.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnResetPass) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            email = edtEmail.getText().toString().replaceAll("\\s", "");
            if (email.equals("")) {
                Toast.makeText(getActivity(), getString(R.string.email2_required), Toast.LENGTH_LONG).show();
            } else if (!emailPattern.matcher(email).matches()) {
                Toast.makeText(getActivity(), getString(R.string.email_invalid), Toast.LENGTH_LONG).show();
            } else {
                // The progress dialog is created and the lookup started only when the connectivity
                // check passes; the dialog is non-cancelable, so it cannot be dismissed while the
                // requests run.
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    mProgressBar = new ProgressDialog(getActivity());
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(getResources().getString(R.string.sending_password));
                    mProgressBar.show();
                    findByEmail();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void findByEmail() {
        // Cleared first so that a customer found by an earlier reset attempt cannot be reused when
        // this lookup returns no match.
        customer = null;
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Customer>>() {
            @Override
            protected Collection<Customer> doInBackground(Void... params) {
                try {
                    // Exceptions are caught and turned into null, which onPostExecute reports as a
                    // response error, distinct from an empty result, which means the address is
                    // unknown.
                    return customerService.findCustomers(false, 0, 1, email, "MEMBER", Constants.COMPANY_ID, null);

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

            }

            @Override
            protected void onPostExecute(Collection<Customer> customers) {
                if (customers != null) {
                    if (customers.size() > 0) {
                        // Only the first customer returned is used.
                        customer = customers.iterator().next();
                    }
                    if (customer != null) {
                        getRandomPassword(customer);
                    } else {
                        // The progress dialog is cancelled on every path that ends the flow,
                        // because onClick made it non-cancelable.
                        mProgressBar.cancel();
                        Toast.makeText(activity, activity.getResources().getString(R.string.email_not_exist), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();

                }
            }
        }.execute();
    }

    /**
     * Fetches the customer's branch by getBranchId(); no password is produced here, and a non-null
     * branch continues to sendPassword through updateCustomer.
     */
    private void getRandomPassword(Customer customer) {
        final Customer newCustomer =customer;
        final BranchService branchService= new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {
            private boolean failed;

            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return branchService.findById(newCustomer.getBranchId());
                } catch (Exception e) {
                    // A failed branch lookup ends the flow here with a generic response error;
                    // an empty one ends it with the no-email message. Nothing is sent.
                    e.printStackTrace();
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Branch branch) {
                if (branch != null) {
                    updateCustomer(newCustomer, branch);
                } else if (failed) {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_email_installed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Passes both values straight to sendPassword; the customer is not changed here.
     */
    private void updateCustomer(Customer customer, Branch branch) {
        sendPassword(customer, branch);
    }

    private void sendPassword(final Customer newCustomer, final Branch branch) {
        // Language and country must both be non-null and non-empty: language "fr" with country
        // "CA" gives Locale fr_CA, while an empty country leaves localeSendMail null, so the
        // company locale is used.
        if (newCustomer.getCountry() != null && newCustomer.getLanguage() != null && !newCustomer.getCountry().equals("") && !newCustomer.getLanguage().equals("")) {
            localeSendMail = new Locale(newCustomer.getLanguage(), newCustomer.getCountry());
        } else {
            localeSendMail = null;
        }
        final EmailSenderService emailSenderService = new EmailSenderService();
        emailSenderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Void>() {
            private boolean failed;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread; activity and localeSendMail are read here, so they
                // must not be cleared before the task runs. An exception here is caught and
                // reported by onPostExecute, which closes the progress dialog.
                try {
                    emailSenderService.sendPassword(newCustomer, activity.company, branch, (localeSendMail != null) ? localeSendMail : Util.getCompanyLocale(activity.company));
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Reached whenever doInBackground returns; unless the call threw, the success
                // toast is shown without checking a result from the mail service.
                mProgressBar.cancel();
                if (failed) {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.sent_to_email), Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
