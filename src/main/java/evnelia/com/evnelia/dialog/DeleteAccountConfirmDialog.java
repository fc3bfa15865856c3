/*
 * Second step of account deletion: it takes the password and sends it with the customer id to the
 * delete request, then reacts to the returned code. The customer comes from the constructor or,
 * after recreation, from the JSON kept in the saved state. A 204 reply notifies the
 * DeleteAccountListener singleton, then closes the first-step dialog by its tag and this one; any
 * other reply shows a message and keeps the dialog open.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.norlarex.R;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.DeleteAccountListener;

@SuppressLint("ValidFragment")
public class DeleteAccountConfirmDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private EditText edtCofirmPass;
    private TextInputLayout tilCofirmPass;
    private TextView tvTitle, tvDelete;
    private ImageView imgBack;
    private FrameLayout frTitle;
    private ProgressDialog mProgressBar;
    private Customer customer;

    public DeleteAccountConfirmDialog() {
    }

    /**
     * The customer is held in a field and kept in the saved state, so a fragment recreated through
     * the empty constructor gets it back.
     */
    @SuppressLint("ValidFragment")
    public DeleteAccountConfirmDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Restored only when the constructor supplied no customer and a saved state exists.
        if (customer == null && savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialised to JSON under the key customer and read back in onCreate.
        outState.putString("customer", new Gson().toJson(customer));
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
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast requires a MainActivity host, whose fragment manager finds the first-step
        // dialog later.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_delete_account_confirm, parent, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDelete = view.findViewById(R.id.btn_delete_account);
        tilCofirmPass = view.findViewById(R.id.text_input_confirm_pass);
        edtCofirmPass = view.findViewById(R.id.edt_confirm_pass);
        imgBack.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == tvDelete) {
            // An empty password stops here with an error and no request is sent; text of only
            // spaces counts as non-empty.
            tilCofirmPass.setErrorEnabled(false);
            if (edtCofirmPass.getText().toString().equals("")) {
                tilCofirmPass.setErrorEnabled(true);
                tilCofirmPass.setError(getString(R.string.password_required));
            } else {
                deleteCustomer();
            }
        }
    }

    /**
     * delete customer
     */
    private void deleteCustomer() {
        // The user cannot cancel the progress dialog; it is cancelled before any result is shown.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // Exceptions become null and are reported with the same generic error as an
                    // unrecognised code.
                    return customerService.deleteCustomer(edtCofirmPass.getText().toString(), customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer returnvalue) {
                if (returnvalue != null) {
                    mProgressBar.cancel();
                    // 204 counts as deleted, and 422 as refused with its own message; any other
                    // code shows the generic error and leaves the dialog open for another try.
                    if (returnvalue == 204) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.deleted_account), Toast.LENGTH_LONG).show();
                        DeleteAccountListener.getIntance().deleteAcount();
                        // A dialog that has left its activity in the meantime has nothing to close.
                        if (!isAdded()) {
                            return;
                        }
                        // The first-step dialog is found by the tag delete_account, so it closes
                        // here only if it was shown under that tag.
                        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_account");
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        dismiss();
                    } else if (returnvalue == 422) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.unable_delete_account), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "Response Error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
