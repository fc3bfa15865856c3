/*
 * Runs the sign-up dialog. It validates the form, then chains background requests in which each
 * result decides the next step. Submitting checks the fields and connectivity, fetches the
 * company's first branch, and builds a Customer from the form with that branch and a locale picked
 * from the company. It then looks up members by the e-mail and creates the account only when none
 * is found. On success it closes, sends a registration e-mail without waiting, marks the user
 * logged in and, in checkout mode, moves on to checkout; the customer and branch fields carry data
 * between these steps.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.service.BranchService;
import com.selnenix.core.service.EmailSenderService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.selnenix.core.util.DateUtil;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

@SuppressLint("ValidFragment")
public class CreateAccountDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private EditText edtEmail, edtPassword, edtFirstName, edtLastName, edtPhone;
    private SwitchCompat swSMS, swEmail;
    private Button btnSubmit;
    private ImageView imgBack;
    private FrameLayout frTitle;
    private TextInputLayout tilEmail, tilPassword, tilFirstName, tilLastName, tilPhone;
    /**
     * customer holds the account being registered from the e-mail check onward, and it is this
     * object, not the server's reply, that the registration e-mail reads; existingCustomer is the
     * first lookup match or null.
     */
    private Customer customer, existingCustomer;
    /**
     * Set once the first-branch request succeeds; later passed to the logged-in update and to the
     * registration e-mail.
     */
    private Branch branch;
    private boolean isCheckout = false;
    private ProgressDialog mProgressBar;
    private TextView tvTermsConditions, tvPrivacyPolicy, tvCookiesPolicy;
    /**
     * Built just before the e-mail is sent; null makes the send fall back to the company locale.
     */
    private Locale localeSendMail = null;
    private Company company;

    public CreateAccountDialog() {

    }

    /**
     * Company and isCheckout arrive only here and are not saved, so an instance made through the
     * empty constructor has no company locales to match and never continues to checkout.
     */
    public CreateAccountDialog(Company company, boolean isCheckout) {
        this.company = company;
        this.isCheckout = isCheckout;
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
        // getDialog is null when the fragment is not shown as a dialog, so the animation is set
        // only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast requires a MainActivity host; later steps use its languageCountry,
        // updateNavigationViewIsLogin and openCheckout.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_create_account, parent, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        btnSubmit = view.findViewById(R.id.btn_submit);
        edtEmail = view.findViewById(R.id.edt_email);
        edtPassword = view.findViewById(R.id.edt_password);
        edtFirstName = view.findViewById(R.id.edt_first_name);
        edtLastName = view.findViewById(R.id.edt_last_name);
        edtPhone = view.findViewById(R.id.edt_phone);
        swEmail = view.findViewById(R.id.sw_email);
        swSMS = view.findViewById(R.id.sw_sms);
        tilEmail = view.findViewById(R.id.text_input_email);
        tilPassword = view.findViewById(R.id.text_input_password);
        tilFirstName = view.findViewById(R.id.text_input_first_name);
        tilLastName = view.findViewById(R.id.text_input_last_name);
        tilPhone = view.findViewById(R.id.text_input_phone);
        tvTermsConditions = view.findViewById(R.id.tv_terms_conditions);
        tvPrivacyPolicy = view.findViewById(R.id.tv_privacy_policy);
        tvCookiesPolicy = view.findViewById(R.id.tv_cookies_policy);
        // Builds the consent line from two string resources, with the terms part coloured and a
        // full stop appended; clicking it opens the terms detail.
        tvTermsConditions.setText(Html.fromHtml(activity.getResources().getString(R.string.by_continuing) + " <font color='#6faffa'>" + activity.getResources().getString(R.string.terms_conditions) + "</font>."));
        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvTermsConditions.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
        tvCookiesPolicy.setOnClickListener(this);
        if("BRAND ALPHA".equals("BRAND BETA")){
            Util.overrideFonts(activity, view);
        }
        if("BRAND ALPHA".equals("BRAND GAMMA")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if("BRAND ALPHA".equals("BRAND DELTA")) {
            Util.overrideFontsBaskerville(activity, view);
        }

        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The chat button starts hidden; its listener would open the chat activity once the button
        // is made visible.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnSubmit) {
            // Errors from the previous attempt are cleared first, so only the field failing this
            // validation shows an error.
            resetTextInputLayout();
            if (checkValidate()) {
                // When the connectivity check fails nothing is sent; a toast is shown and the
                // dialog stays open with its input.
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    createAccount();
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        } else if (view == tvTermsConditions) {
            // The detail dialog gets 1 for the terms text, 2 for privacy and 3 for cookies,
            // matching the clicked view.
            new PrivacyTermsDetailDialog(1).show(getFragmentManager(), "");
        } else if (view == tvPrivacyPolicy) {
            new PrivacyTermsDetailDialog(2).show(getFragmentManager(), "");
        } else if (view == tvCookiesPolicy) {
            new PrivacyTermsDetailDialog(3).show(getFragmentManager(), "");
        }
    }

    /**
     * init progress dialog
     * find first branch of the company
     */
    private void createAccount() {
        // The user cannot cancel the progress dialog; each end of the request chain cancels it,
        // whether on a failed request, an existing e-mail or after creation.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_create_account));
        mProgressBar.show();
        // A new service and RestTemplate are made for each submit, and Constants.COMPANY_ID
        // chooses the company whose first branch is fetched.
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... voids) {
                try {
                    // Any exception is printed and turned into null, which onPostExecute reports
                    // as a response error and ends the chain.
                    return branchService.findFirstBranchByCompanyId(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch returnValue) {
                if (returnValue != null) {
                    // Back on the main thread the chain continues with the branch, which decides
                    // the time zone, branch id and later the login state.
                    createCustomer(returnValue);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * set all field create customer
     */
    private void createCustomer(Branch firstBranch) {
        // The local customer below shadows the field until checkEmailAlready stores it.
        branch = firstBranch;
        Customer customer = new Customer();
        customer.setFirstName(edtFirstName.getText().toString());
        customer.setLastName(edtLastName.getText().toString());
        // Whitespace is stripped the same way as in validation, so an e-mail typed with spaces
        // validates and is stored without them.
        customer.setEmail(edtEmail.getText().toString().replaceAll("\\s", ""));
        customer.setPassword(edtPassword.getText().toString());
        customer.setSalt("");
        customer.setPhone(edtPhone.getText().toString());
        customer.setPromotionSms(swSMS.isChecked());
        customer.setPromotionEmail(swEmail.isChecked());
        // Null when no non-loopback interface address is found or the interfaces cannot be read.
        customer.setIpAddress(getLocalIpAddress());
        // The registration date is taken in the branch's time zone, not the device's.
        customer.setRegistrationDate(DateUtil.getCurrentDate(firstBranch.getTimeZone()));
        customer.setCompanyId(Constants.COMPANY_ID);
        customer.setBranchId(firstBranch.getId());
        // Type MEMBER matches the type used by the e-mail lookup, so a second sign-up with the
        // same e-mail is found there.
        customer.setCustomerType("MEMBER");
        // With a language_country string set on the activity, the company locale whose language
        // and country joined by an underscore equal it is used; otherwise the company's default
        // locale is used. Example: languageCountry "en_GB" picks the locale with language "en" and
        // country "GB". If nothing matches, country and language stay unset and the e-mail later
        // uses the company locale.
        if (!activity.languageCountry.equals("")) {
            if (company != null && company.getLanguageLocales() != null) {
                for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                    // The collection is turned into an array on each pass to index it, so the
                    // first match in its iteration order wins.
                    LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                    if ((languageLocale.getLanguage() + "_" + languageLocale.getCountry()).equals(activity.languageCountry)) {
                        customer.setCountry(languageLocale.getCountry());
                        customer.setLanguage(languageLocale.getLanguage());
                        break;
                    }
                }
            }
        } else {
            if (company != null && company.getLanguageLocales() != null) {
                for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                    if (languageLocale.getIsDefault()) {
                        customer.setCountry(languageLocale.getCountry());
                        customer.setLanguage(languageLocale.getLanguage());
                        break;
                    }
                }
            }
        }
        checkEmailAlready(customer);
    }

    private void checkEmailAlready(Customer newCustomer) {
        customer = newCustomer;
        // Cleared before each lookup so that a match from an earlier submit cannot block this one.
        existingCustomer = null;
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Customer>>() {

            @Override
            protected Collection<Customer> doInBackground(Void... voids) {
                try {
                    // An exception gives null, which is treated as a response error rather than as
                    // no match, so no account is created.
                    return customerService.findCustomers(false, 0, 1, customer.getEmail(), "MEMBER", Constants.COMPANY_ID, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Customer> returnValue) {
                if (returnValue != null) {
                    // An empty collection means the e-mail is free; only the first match is kept.
                    if (returnValue.size() > 0) {
                        existingCustomer = returnValue.iterator().next();
                    }
                    if (existingCustomer != null) {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), activity.getResources().getString(R.string.alert_email_exists), Toast.LENGTH_LONG).show();
                    } else {
                        // Creation starts only here, once the lookup has succeeded and found no
                        // match.
                        createCustomer();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * create customer
     */
    private void createCustomer() {
        // Sends the customer field as built by createCustomer(Branch); a null reply, including one
        // caused by an exception, shows the failure toast and leaves the dialog open for another
        // try.
        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Customer>() {

            @Override
            protected Customer doInBackground(Void... voids) {
                try {
                    return customerService.createCustomer(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer returnValue) {
                if (returnValue != null) {
                    // On success the dialog closes first, then the e-mail is sent in the
                    // background without its result being awaited.
                    dismiss();
                    sendRegisterToMail();
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.create_account_success), Toast.LENGTH_LONG).show();
                    // Marks the user as logged in with the branch from the first request and the
                    // customer returned by the server.
                    activity.updateNavigationViewIsLogin(branch, returnValue);
                    if (isCheckout) {
                        // In checkout mode the dialog tagged login is closed too, if it exists,
                        // before checkout opens.
                        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        activity.openCheckout();
                    }
                } else {
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.create_account_fail), Toast.LENGTH_LONG).show();
                }
                // Runs on both outcomes, ending the progress shown since createAccount.
                mProgressBar.cancel();
            }
        }.execute();
    }

    /**
     * send email to customer after success
     */
    private void sendRegisterToMail() {
        // A locale is built only when both country and language are non-null and non-empty; if
        // either one is missing, neither is used.
        if (customer.getCountry() != null && customer.getLanguage() != null && !customer.getCountry().equals("") && !customer.getLanguage().equals("")) {
            localeSendMail = new Locale(customer.getLanguage(), customer.getCountry());
        } else {
            localeSendMail = null;
        }
        final EmailSenderService emailSenderService = new EmailSenderService();
        emailSenderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Send errors are only printed; the user is never told, and nothing waits on
                    // this task.
                    emailSenderService.sendRegisterDetailsToCustomer(customer, company, branch, localeSendMail != null ? localeSendMail : Util.getCompanyLocale(company));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
            }
        }.execute();
    }

    /**
     * Walks each interface and each of its addresses in enumeration order and returns the first
     * non-loopback one, IPv4 or IPv6, logging it; it returns null when there is none or a
     * SocketException occurs.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        Log.i(getClass().getSimpleName(), "***** IP=" + ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
        return null;
    }

    private void resetTextInputLayout() {
        // Turning errors off also hides their messages, which is why checkValidate enables the
        // error again before setting the text.
        tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        tilPhone.setErrorEnabled(false);
    }

    /**
     * validate check email
     */
    public boolean isValidEmailAddress(String strEmail) {
        String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\" +
                ".[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\" +
                ".)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    /**
     * Function to validate Email, Password, First Name, Last Name, Phone
     *
     * @return boolean
     */
    private boolean checkValidate() {
        Pattern mPattern = Patterns.EMAIL_ADDRESS;
        // Checks run in field order and return at the first failure. The raw e-mail is tested for
        // emptiness and the stripped one against the pattern, so an e-mail of only spaces fails
        // with the validity message rather than the required one.
        if (edtEmail.getText().toString().length() == 0) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email_required));
            return false;
        } else if (!isValidEmailAddress(edtEmail.getText().toString().replaceAll("\\s", ""))) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        } else if (edtPassword.getText().toString().length() == 0) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError(getString(R.string.password_required));
            return false;
        } else if ((edtFirstName.length() < 1)) {
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
            return false;
        } else if ((edtLastName.length() < 1)) {
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
            return false;
        } else if (edtPhone.length() == 0) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError(getString(R.string.phone_required));
            return false;
        } else {
            return true;
        }
    }
}
