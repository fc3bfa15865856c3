/*
 * Shows the customer's saved delivery addresses in a full-screen dialog and lets the user open one
 * for editing, start adding one through the host activity, or delete one. A delete calls the
 * address service on a background task. A 204 reply triggers a reload of the list, which is then
 * written into both the activity's customer and this dialog's customer, into the adapter, and as
 * JSON into default shared preferences. Live instances are tracked in a static list exposed by
 * getInstances, and addAddress refreshes the list from the activity's customer. The customer
 * survives recreation as JSON in the saved state.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v1.AddressService;
import com.google.gson.Gson;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

@SuppressLint("ValidFragment")
public class DeliveryAddressDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Shared by every instance of this dialog. An instance is added in onCreate and removed in
     * both onDetach and onDestroy; the second removal just returns false because the element is
     * already gone.
     */
    private static List<DeliveryAddressDialog> instances = new ArrayList<>();
    private MainActivity activity;

    private ImageView imgBack;
    private Button btnAddNewAddress;
    private ListView listView;

    /**
     * Created in onCreateView, so addAddress and findAddresses must not run before the view
     * exists.
     */
    private DeliveryAddressAdapter adapter;

    /**
     * Must be non-null by the time onCreateView runs, because its addresses feed the adapter
     * there.
     */
    private Customer customer;
    private FrameLayout frTitle;
    private RelativeLayout layoutLoading;
    /**
     * A new one is created for each delete, and it is cancelled by whichever of deleteAddress or
     * findAddresses ends that flow.
     */
    private ProgressDialog mProgressBar;

    private CheckConnectInternet checkConnectInternet;

    public DeliveryAddressDialog() {
    }

    /**
     * The customer is held in a field and kept in the saved state, so a fragment recreated through
     * the no-arg constructor gets it back.
     */
    public DeliveryAddressDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
        // Restores only when the constructor set nothing and there is saved state, which is the
        // case after recreation through the no-arg constructor.
        if (customer == null && savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written as a JSON string because Bundle has no slot for the model type; the key matches
        // the read in onCreate.
        outState.putString("customer", new Gson().toJson(customer));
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

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is not shown as a dialog, so the animation is
        // set only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup comes before inflation, since requestWindowFeature must precede the
        // dialog's content, which DialogFragment sets after onCreateView returns.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The cast requires MainActivity as the host, and any other host throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_delivery_address, container, false);
        frTitle = (FrameLayout) view.findViewById(com.onesignal.R.id.title);
        listView = (ListView) view.findViewById(R.id.list_view);
        // The adapter starts on the customer's own collection, not a copy, until updateAddressList
        // swaps in a new list.
        adapter = new DeliveryAddressAdapter(customer.getAddresses());
        listView.setAdapter(adapter);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnAddNewAddress = (Button) view.findViewById(R.id.btn_add_new_address);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);

        checkConnectInternet = new CheckConnectInternet(activity);

        imgBack.setOnClickListener(this);
        btnAddNewAddress.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Maps the tapped position through the collection's iteration order, the same
                // order the adapter's getItem uses, so the row and the opened address match.
                Address address = (Address) customer.getAddresses().toArray()[i];
                EditAddressDialog dialog = new EditAddressDialog(address);
                dialog.show(activity.getSupportFragmentManager(), "");
                // Blocks repeat taps while the edit dialog opens; 2500 ms later the list is
                // re-enabled and this dialog dismisses itself, leaving the edit dialog on screen.
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                        DeliveryAddressDialog.this.dismiss();
                    }
                }, 2500);
            }
        });

        if ("XIONGMAO".equals("FERAS SWEETS")) {
            Util.overrideFonts(activity, view);
        }

        if ("XIONGMAO".equals("MERGELLINA")) {
            Util.overrideFontsBodoni(activity, view);
        }

        if ("XIONGMAO".equals("MELANZANA")) {
            Util.overrideFontsBaskerville(activity, view);
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if (!"XIONGMAO".equals("HIFOOD") && !"XIONGMAO".equals("DES PARDES") && !"XIONGMAO".equals("WANG FU") && !"XIONGMAO".equals("SUBWAY") && !"XIONGMAO".equals("SALT N PEPPER") &&
                !"XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") && !"XIONGMAO".equals("CHECKERS COFFEE EATERY") && !"XIONGMAO".equals("KINGOO") && !"XIONGMAO".equals("MALE")) {
            fab.setVisibility(View.GONE);
        }
        // The button opens the support chat activity.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        // The back icon only dismisses, while the add button hands off to the activity and leaves
        // this dialog open.
        if (view == imgBack) {

            dismiss();
        } else if (view == btnAddNewAddress) {
            activity.openAddNewAddress();
        }
    }

    /**
     * Reads activity.customer, not this dialog's customer, so the activity must already hold the
     * updated addresses before this is called.
     */
    public void addAddress() {
        Collection<Address> addresses = activity.customer.getAddresses();
        customer.setAddresses(addresses);
        adapter.updateAddressList(addresses);
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<DeliveryAddressDialog> getInstances() {
        return instances;
    }

    private class DeliveryAddressAdapter extends BaseAdapter {

        private Collection<Address> addresses;

        public DeliveryAddressAdapter(Collection<Address> addresses) {
            this.addresses = addresses;
        }

        @Override
        public int getCount() {
            // A null collection shows as an empty list.
            return addresses == null ? 0 : addresses.size();
        }

        @Override
        public Address getItem(int i) {
            // Builds an array on every call, so a lookup costs time proportional to the list size.
            return (Address) addresses.toArray()[i];
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids do not follow an address across list updates.
            return i;
        }

        public void updateAddressList(Collection<Address> addresses) {
            // Copies into a fresh LinkedList, so later membership changes to the passed collection
            // do not reach the adapter until the next update.
            this.addresses = new LinkedList<>();
            this.addresses.addAll(addresses);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row and caches its child views in the tag only for new rows; recycled
            // rows reuse the cached holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).
                        inflate(R.layout.item_delivery_address, parent, false);
                viewHolder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_address_name);
                viewHolder.tvPostCode = (TextView) convertView.findViewById(R.id.tv_post_code);
                viewHolder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete_address);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if ("XIONGMAO".equals("FERAS SWEETS")) {
                Util.overrideFonts(activity, convertView);
            }

            if ("XIONGMAO".equals("MERGELLINA")) {
                Util.overrideFontsBodoni(activity, convertView);
            }

            if ("XIONGMAO".equals("MELANZANA")) {
                Util.overrideFontsBaskerville(activity, convertView);
            }

            // Walks the company's field rules in order, and for each displayed rule takes the
            // first address field whose name matches, ignoring case. Non-empty values at rule
            // index 0 or 1 go into postCode and the rest into address, joined with ", ". For
            // example, displayed rules postcode, city, street with values "123", "" and "Main"
            // give postCode "123" and address "Main".
            String postCode = "";
            String address = "";
            Collection<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
            for (int i = 0; i < addressFieldRules.size(); i++) {
                // The rule's index i, not its name, decides which of the two lines a value goes
                // to.
                AddressFieldRule addressFieldRule = (AddressFieldRule) addressFieldRules.toArray()[i];
                if (addressFieldRule.isDisplay()) {
                    for (AddressField addressField : getItem(position).getAddressFields()) {
                        if (addressField.getFieldName().toLowerCase().equals(addressFieldRule.getFieldName().toLowerCase())) {
                            if (addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")) {
                                if (i == 0 || i == 1) {
                                    if (postCode.equals("")) {
                                        postCode += addressField.getFieldValue();
                                    } else postCode += ", " + addressField.getFieldValue();
                                } else {
                                    if (address.equals("")) {
                                        address += addressField.getFieldValue();
                                    } else address += ", " + addressField.getFieldValue();
                                }
                            }
                            // Stops at the first name match even when its value was empty, so a
                            // second field with the same name is never used.
                            break;
                        }
                    }
                }
            }

            // Plain substring replacement, so these words are swapped for localized strings
            // wherever they appear inside the joined text.
            address = address.replace("Home", getResources().getString(R.string.home))
                    .replace("Apartment", getResources().getString(R.string.apartment))
                    .replace("Office", getResources().getString(R.string.office));
            viewHolder.tvName.setText(address);
            viewHolder.tvPostCode.setText(postCode);
            // The listener is set again on every bind, so a recycled row deletes the address at
            // its current position.
            viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.delete_address))
                            .setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // getItem runs at confirm time and reads whatever list the adapter
                            // holds then.
                            deleteAddress(getItem(position));
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    }).create().show();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvPostCode;
            LinearLayout lnContainer;
            ImageView imgDelete;
        }
    }

    /**
     * The progress dialog cannot be cancelled by the user and stays up until the delete reply, or
     * the reload after it, ends the flow.
     */
    private void deleteAddress(final Address item) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_delete));
        mProgressBar.show();
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // Returns the HTTP status from the service; any exception becomes null and is
                    // reported in onPostExecute.
                    return addressService.deleteAddressByID(item.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if (integer != null) {
                    // Only 204 counts as success. In that case the progress dialog stays open and
                    // findAddresses cancels it after reloading.
                    if (integer == 204) {
                        findAddresses();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.alert_delete_error), Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    }
                } else {
                    Toast.makeText(activity, "REPONSE ERROR", Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Reloads addresses for the activity customer's id. On success it updates both customer
     * objects, the adapter and stored preferences, then confirms the delete.
     */
    private void findAddresses() {
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Address>>() {

            @Override
            protected Collection<Address> doInBackground(Void... params) {
                try {
                    return addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if (addresses != null) {
                    activity.customer.setAddresses(addresses);
                    customer.setAddresses(addresses);
                    adapter.updateAddressList(addresses);
                    // Persists the refreshed customer so the stored copy drops the deleted address
                    // too.
                    saveSharedPreferences(customer);
                    Toast.makeText(activity, getResources().getString(R.string.alert_deleted), Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Stores the customer as JSON under the "customer" key in default preferences. commit() writes
     * synchronously on the calling thread.
     */
    private void saveSharedPreferences(Customer customer) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String strObject = gson.toJson(customer);
        editor.putString("customer", strObject);
        editor.commit();
    }
}
