/*
 * Lets a logged-in customer switch marketing opt-ins on and off: email, SMS, and push
 * notifications when the company allows them. Every switch change copies all switch states into
 * the shared customer object in place and sends the whole profile to the server in a background
 * task. On success the returned customer is saved to preferences and the activity's customer is
 * updated. On failure the previous values are written back to both the object and the switches.
 * The customer and company survive recreation as JSON in the saved instance state.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.gson.Gson;
import com.norlarex.R;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;

@SuppressLint("ValidFragment")
public class MarketingPreferencesDialog extends DialogFragment implements View.OnClickListener {
    private ImageView imgBack;
    private Company company;
    private MainActivity activity;
    private Customer customer;
    private FrameLayout frTitle;
    private LinearLayout lnPushNotification;
    private SwitchCompat swEmail, swSMS, swNotification;
    private ProgressDialog mProgressBar;
    /**
     * Set only while onPostExecute writes the old values back. setChecked fires the change
     * listeners, and this flag stops that revert from starting another update request.
     */
    private boolean reverting;

    public MarketingPreferencesDialog(){}

    /**
     * Requires a non-null customer and company. Both are kept in the saved state, so a fragment
     * recreated through the no-argument constructor gets them back.
     */
    public MarketingPreferencesDialog(Customer customer, Company company){
        this.customer = customer;
        this.company = company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Restoring happens only when the fields are empty, which is the case for an instance
        // rebuilt through the no-argument constructor.
        if (customer == null && savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("customer", new Gson().toJson(customer));
        outState.putString("company", new Gson().toJson(company));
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
        // safety check
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = null;
        view = inflater.inflate(R.layout.dialog_marketing_preferences, container, false);
        init(view);
        return view;
    }

    private void init(View view){
        frTitle = (FrameLayout) view. findViewById(R.id.fr_title);
        imgBack = (ImageView) view. findViewById(R.id.img_back);
        lnPushNotification = (LinearLayout) view. findViewById(R.id.ln_push_notification);
        swEmail = (SwitchCompat) view. findViewById(R.id.sw_email);
        swSMS = (SwitchCompat) view. findViewById(R.id.sw_sms_text_message);
        swNotification = (SwitchCompat) view. findViewById(R.id.sw_app_push_notification);

        imgBack.setOnClickListener(this);

        // Initial states are set before the listeners are attached further down, so filling the
        // switches does not send any update.
        swEmail.setChecked(customer.getPromotionEmail() ? customer.getPromotionEmail() : false);
        swSMS.setChecked(customer.getPromotionSms() ? customer.getPromotionSms() : false);

        // When the company does not allow push, the row is hidden and the customer's push value is
        // never changed by this dialog.
        if(!company.isClientSendPushNotification()){
            lnPushNotification.setVisibility(View.GONE);
        }else{
            lnPushNotification.setVisibility(View.VISIBLE);
            swNotification.setChecked(customer.getReceivePushNotification() ? customer.getReceivePushNotification() : false);
        }

        swEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCustomer();
            }
        });

        swSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCustomer();
            }
        });

        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCustomer();
            }
        });
    }

    private void updateCustomer() {
        if (reverting) {
            return;
        }
        // The previous values are captured before the in-place changes so a failed request can
        // undo them. Example: email was true and the user switches it off; the object becomes
        // false, the request fails, and both the object and the switch go back to true.
        final Boolean oldEmail = customer.getPromotionEmail();
        final Boolean oldSms = customer.getPromotionSms();
        final Boolean oldPush = customer.getReceivePushNotification();
        customer.setPromotionEmail(swEmail.isChecked());
        customer.setPromotionSms(swSMS.isChecked());
        // The push value is written only under the same company condition that decides whether its
        // row is visible.
        if(company.isClientSendPushNotification()){
            customer.setReceivePushNotification(swNotification.isChecked());
        }

        // The non-cancellable progress dialog covers the switches while the request runs, so new
        // toggles wait until it closes.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                Customer customerUpdate = null;
                try {
                    // The customer object is already changed in place before the request. On
                    // failure the previous values are put back in onPostExecute.
                    customerUpdate = customerService.updateCustomerProfile(customer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return customerUpdate;
            }

            @Override
            protected void onPostExecute(Customer customerUpdate) {
                if (customerUpdate != null) {
                    // Preferences get the copy returned by the server, while activity.customer is
                    // set to the locally edited object.
                    saveSharedPreferences(customerUpdate);
                    activity.customer = customer;
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.update_success), Toast.LENGTH_LONG).show();
                } else {
                    customer.setPromotionEmail(oldEmail);
                    customer.setPromotionSms(oldSms);
                    reverting = true;
                    swEmail.setChecked(oldEmail);
                    swSMS.setChecked(oldSms);
                    // The push value is restored under the same condition it was changed under at
                    // the start of updateCustomer.
                    if(company.isClientSendPushNotification()){
                        customer.setReceivePushNotification(oldPush);
                        swNotification.setChecked(oldPush);
                    }
                    reverting = false;
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.update_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void saveSharedPreferences(Customer customerUpdate) {
        // Only the "customer" key is overwritten; this is the same key LoginDialog writes, and the
        // branch and isLogin entries stay as they are.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Gson gson = new Gson();
        String customerGSON = gson.toJson(customerUpdate);

        ed.putString("customer", customerGSON);
        ed.commit();
    }


    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        }
    }
}
