/*
 * Edits a customer's name, e-mail and phone in a dialog fragment. init fills the form from the
 * customer. Save clears old errors, and checkValidate flags the first bad field. updateCustomer
 * then writes the trimmed text into the customer and sends it to CustomerService on a background
 * AsyncTask. On a non-null reply, the reply is stored as JSON in the default shared preferences,
 * the host MainActivity gets the customer and redraws its user details, and the dialog closes; on
 * a null reply the dialog stays open.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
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

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.gson.Gson;
import com.norlarex.R;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;

/**
 * Shows and edits the customer's name, e-mail address and phone. The customer passed in is changed
 * in place, so the checkout that opened this dialog orders with the new details; the drawer header
 * follows through MainActivity.setUserDetail once the server has saved them.
 */
@SuppressLint("ValidFragment")
public class UserInfoDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateView from the host, which must be a MainActivity or the cast there throws
     * ClassCastException. updateCustomer and its callback use it for the progress dialog, the
     * toasts and the preferences.
     */
    private MainActivity activity;
    private Customer customer;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private Button btnSave;
    private EditText edtFirstName, edtLastName, edtEmail, edtPhone;
    private TextInputLayout tilFirstName, tilLastName, tilEmail, tilPhone;
    private ProgressDialog mProgressBar;

    /**
     * The system recreates the fragment through this constructor, which leaves customer null until
     * onCreate reads it back from the saved state.
     */
    public UserInfoDialog() {}

    public UserInfoDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Only a recreation needs the bundle: a customer given to the constructor is kept, and on
        // first creation there is no bundle. The key "customer" matches the one written in
        // onSaveInstanceState.
        if (customer == null && savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written as a JSON string, which onCreate parses back into a Customer with Gson.
        outState.putString("customer", new Gson().toJson(customer));
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // fade animation is set only when there is a window.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_user_info, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnSave = (Button) view.findViewById(R.id.btn_save);
        edtFirstName = (EditText) view.findViewById(R.id.edt_first_name);
        edtLastName = (EditText) view.findViewById(R.id.edt_last_name);
        edtEmail = (EditText) view.findViewById(R.id.edt_email);
        edtPhone = (EditText) view.findViewById(R.id.edt_phone);
        tilFirstName = (TextInputLayout) view.findViewById(R.id.text_input_first_name);
        tilLastName = (TextInputLayout) view.findViewById(R.id.text_input_last_name);
        tilEmail = (TextInputLayout) view.findViewById(R.id.text_input_email);
        tilPhone = (TextInputLayout) view.findViewById(R.id.text_input_phone);

        // customer must be non-null here; it comes from the constructor or from the restored
        // bundle.
        edtFirstName.setText(customer.getFirstName());
        edtLastName.setText(customer.getLastName());
        edtEmail.setText(customer.getEmail());
        edtPhone.setText(customer.getPhone());

        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSave) {
            // Errors from an earlier attempt are cleared first, so a field fixed since then loses
            // its message; checkValidate then sets at most one new error.
            tilFirstName.setErrorEnabled(false);
            tilLastName.setErrorEnabled(false);
            tilEmail.setErrorEnabled(false);
            tilPhone.setErrorEnabled(false);
            if (checkValidate()) {
                updateCustomer();
            }
        }
    }

    /**
     * Stops at the first empty field, or at an e-mail address that is not valid.
     */
    private boolean checkValidate() {
        if (edtFirstName.getText().toString().trim().equals("")) {
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
            return false;
        } else if (edtLastName.getText().toString().trim().equals("")) {
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
            return false;
        } else if (edtEmail.getText().toString().trim().equals("")) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email_required));
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString().trim()).matches()) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        } else if (edtPhone.getText().toString().trim().equals("")) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError(getString(R.string.phone_required));
            return false;
        }
        return true;
    }

    private void updateCustomer() {
        // The customer object is changed before the request, so the new values stay in it even
        // when the save fails.
        customer.setFirstName(edtFirstName.getText().toString().trim());
        customer.setLastName(edtLastName.getText().toString().trim());
        customer.setEmail(edtEmail.getText().toString().trim());
        customer.setPhone(edtPhone.getText().toString().trim());

        // Not cancelable, so the form can't be touched until onPostExecute cancels the progress
        // dialog.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.updating));
        mProgressBar.show();

        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                // Any exception from the call becomes null, which onPostExecute treats as a failed
                // save.
                try {
                    return customerService.updateCustomerProfile(customer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Customer customerUpdate) {
                mProgressBar.cancel();
                // Preferences get the server's returned copy, while the activity gets the locally
                // edited object. The dialog closes only on success, so after a failure Save can be
                // pressed again.
                if (customerUpdate != null) {
                    saveSharedPreferences(customerUpdate);
                    activity.customer = customer;
                    activity.setUserDetail();
                    Toast.makeText(activity, getResources().getString(R.string.account_user_info_saved), Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.account_user_info_not_saved), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void saveSharedPreferences(Customer customerUpdate) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        ed.putString("customer", new Gson().toJson(customerUpdate));
        // commit writes synchronously on the calling thread, here the UI thread, and finishes
        // before the activity is updated.
        ed.commit();
    }
}
