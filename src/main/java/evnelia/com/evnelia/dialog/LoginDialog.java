/*
 * Shows a login form in a dialog over MainActivity and signs the customer in with two background
 * requests run one after the other. It first authenticates against the activity's company and then
 * loads that customer's branch. On success it stores both objects as JSON in the default shared
 * preferences, keeps or clears remembered credentials on the activity, dismisses itself and
 * refreshes the activity's navigation. The mProgressBar field is shared by both tasks and
 * onDestroy. It is shown when authentication starts and cancelled by whichever step ends the
 * chain. The create-account and forgot-password actions open child dialogs instead.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.gson.Gson;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * isCheckout is set only through the argument constructor, so an instance the system recreates
 * through the no-argument constructor has it false.
 */
@SuppressLint("ValidFragment")
public class LoginDialog extends DialogFragment implements View.OnClickListener {
    private Button btnLogin, btnCreateAccount;
    private TextView tvForgotPass;
    private TextInputLayout tilEmail, tilPassword;
    private CheckBox ckRemember;
    private EditText edtUserName, edtPassword;
    private CheckConnectInternet checkConnectInternet;
    private Customer customer;
    private MainActivity activity;
    private ProgressDialog mProgressBar;
    private ImageView imgBack;
    /**
     * When true, the fade animation is skipped in onStart, the flag is passed on to
     * CreateAccountDialog, and activity.openCheckout() runs after a successful login.
     */
    private boolean isCheckout = false;

    public LoginDialog(){}

    public LoginDialog(boolean isCheckout){
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run in onCreate, before the dialog window is built, for the style to
        // take effect.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A login still running is dropped with its dialog, so its progress dialog goes too.
        if (mProgressBar != null) {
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
        // safety check
        if (getDialog() == null || isCheckout) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws; company, isRemember and the
        // remembered credentials are all read from this field later.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = null;
        if ("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("SPUD")) {
            view = inflater.inflate(R.layout.dialog_login_hifood, container, false);
            FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(activity, ZopimChatActivity.class));
                }
            });

        } else {
            view = inflater.inflate(R.layout.dialog_login, container, false);
        }
        // init expects every view id it looks up to exist in whichever layout was inflated above.
        init(view);
        return view;
    }

    private void init(View view) {
        edtUserName = (EditText) view.findViewById(R.id.edt_username);
        edtPassword = (EditText) view.findViewById(R.id.edt_password);
        ckRemember = (CheckBox) view.findViewById(R.id.activity_login_chk_remember_login);

        btnLogin = (Button) view.findViewById(R.id.btn_login);
        btnCreateAccount = (Button) view.findViewById(R.id.btn_create_account);
        tvForgotPass = (TextView) view.findViewById(R.id.tv_forgot_pass);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tilEmail = (TextInputLayout) view.findViewById(R.id.text_input_email);
        tilPassword = (TextInputLayout) view.findViewById(R.id.text_input_password);


        btnLogin.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
        tvForgotPass.setOnClickListener(this);

        // The remembered values are the ones saveSharedPreferences put on the activity after an
        // earlier login with the box ticked.
        if (activity.isRemember) {
            edtUserName.setText(activity.userNameRemember);
            edtPassword.setText(activity.passwordRemember);
            ckRemember.setChecked(true);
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
    }

    @Override
    public void onClick(View v) {
        // Old errors are cleared first so only the current validation result is shown. The request
        // starts only after input is valid and checkMobileInternetConnect reports a connection.
        if (v == btnLogin) {
            resetTextInputLayout();
            if (checkValidate()) {
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    authenticateCustomer();
                } else
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        } else if (v == btnCreateAccount) {
            // Both child dialogs use getChildFragmentManager, so they belong to this dialog rather
            // than to the activity.
            CreateAccountDialog createAccountDialog = new CreateAccountDialog(activity.company, isCheckout);
            createAccountDialog.show(getChildFragmentManager(), "");
        } else if (v == tvForgotPass) {
            ForgotLoginDialog forgotLoginDialog = new ForgotLoginDialog();
            forgotLoginDialog.show(getChildFragmentManager(), "");
        } else if (v == imgBack) {
            dismiss();
        }
    }


    private void authenticateCustomer() {
        final String email = edtUserName.getText().toString().replaceAll("\\s", "");
        final String password = edtPassword.getText().toString();

        customer = null;
        // The progress dialog cannot be cancelled, so it stays up across both requests. It is
        // closed by a failure in either task, by branch success, or by onDestroy.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_login));
        mProgressBar.show();

        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                Customer customer = null;
                try {
                    // Any exception is printed and turned into null, so a network failure gives
                    // the same wrong email/password toast as rejected credentials.
                    customer = customerService.authenticateCustomer(email, password, activity.company.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return customer;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                // onPostExecute runs on the UI thread. This is where the chained branch lookup is
                // started, unless the dialog has left its activity.
                if (!isAdded()) {
                    return;
                }
                if (customer != null) {
                    // The progress dialog is left open here; findBranchByID closes it when the
                    // second request finishes.
                    findBranchByID(customer);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.wrong_email_pass), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void findBranchByID(final Customer customer) {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... params) {
                Branch branch = null;
                try {
                    // As with authentication, any exception becomes a null branch, which leads to
                    // the error toast below.
                    branch = branchService.findBranchByID(false, customer.getBranchId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return branch;
            }

            @Override
            protected void onPostExecute(Branch branch) {
                // Preferences are saved before dismiss and before the activity is updated, so the
                // stored login exists when the navigation view refreshes. Checkout opens only
                // after all of that. A dialog that has left its activity drops the login.
                if (!isAdded()) {
                    return;
                }
                if (branch != null) {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), getResources().getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    saveSharedPreferences(branch, customer);
                    dismiss();
                    activity.updateNavigationViewIsLogin(branch, customer);
                    // Checkout opens only after dismiss and the navigation update, and only for a
                    // dialog created with isCheckout true.
                    if (isCheckout) activity.openCheckout();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * The customer is stored under "customer" and the branch under "branchCustomer", with isLogin
     * set to true. commit writes synchronously, so the values are stored before the method
     * returns.
     */
    private void saveSharedPreferences(Branch branch, Customer customer) {

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Gson gson = new Gson();
        String customerGSON = gson.toJson(customer);
        String branchGSON = gson.toJson(branch);

        ed.putString("customer", customerGSON);
        ed.putString("branchCustomer", branchGSON);
        ed.putBoolean("isLogin", true);
        ed.commit();

        // The remembered username is the raw field text, spaces included, not the stripped address
        // that was sent. Unticking the box clears any earlier remembered values on the activity.
        if (ckRemember.isChecked()) {
            activity.isRemember = true;
            activity.userNameRemember = edtUserName.getText().toString();
            activity.passwordRemember = edtPassword.getText().toString();
        } else {
            activity.isRemember = false;
            activity.userNameRemember = "";
            activity.passwordRemember = "";
        }
    }

    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
    }

    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows. The
     * order is both empty (message on the email field), email empty, password empty, then format.
     * Emptiness is tested on the raw text, so an email of "  " passes that test but fails the
     * format check once its whitespace is removed.
     */
    private boolean checkValidate() {
        Pattern emailValidation = Patterns.EMAIL_ADDRESS;
        if (edtUserName.getText().toString().equals("") && edtPassword.getText().toString().equals("")) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailandpassword_required));
            return false;
        } else if (edtUserName.getText().toString().equals("")) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email2_required));
            return false;
        } else if (edtPassword.getText().toString().equals("")) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError(getString(R.string.password_required));
            return false;
        } else if (!isValidEmailAddress(edtUserName.getText().toString().replaceAll("\\s", ""))) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        }
        return true;
    }
}
