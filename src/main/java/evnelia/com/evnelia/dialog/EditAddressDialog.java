package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.service.api.v1.AddressService;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.listener.ChooseAddressListener;

/**
 * Edits one of the customer's addresses in place. Opened from a checkout's address book, it
 * refreshes that list and the checkout's selected address once saved.
 */
@SuppressLint("ValidFragment")
public class EditAddressDialog extends AddressFormDialog {

    /** Every open instance, for ChooseCityAreaListener. */
    private static List<EditAddressDialog> instances = new ArrayList<>();
    private Address address;
    private AddressBookDialog.AddressBookAdapter adapter;
    private int positionSelect;
    private boolean isCheckout = false;
    private ProgressDialog mProgressBar;

    public EditAddressDialog() {
    }

    public EditAddressDialog(Address address) {
        this.address = address;
    }

    public EditAddressDialog(Address address, AddressBookDialog.AddressBookAdapter adapter, int positionSelect, boolean isCheckout) {
        this.address = address;
        this.adapter = adapter;
        this.positionSelect = positionSelect;
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances.add(this);
        if (address == null && savedInstanceState != null) {
            address = new Gson().fromJson(savedInstanceState.getString("address"), Address.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address is kept: a rebuilt dialog has no address book to refresh.
        outState.putString("address", new Gson().toJson(address));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
        // A save still running is dropped with its dialog, so its progress dialog goes too.
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
    }

    public static List<EditAddressDialog> getInstances() {
        return instances;
    }

    @Override
    protected int getTitle() {
        return R.string.address_form_edit;
    }

    @Override
    protected Collection<AddressField> getInitialFields() {
        return address.getAddressFields() != null ? address.getAddressFields() : new ArrayList<AddressField>();
    }

    @Override
    protected void saveAddress(Collection<AddressField> addressFields) {
        // A rebuilt dialog holds a copy, so it edits the customer's own address with that id.
        for (Address customerAddress : activity.customer.getAddresses()) {
            if (customerAddress.equals(address)) {
                address = customerAddress;
            }
        }
        // The address takes the new fields for the request and gets its old ones back if it fails.
        final Collection<AddressField> oldFields = address.getAddressFields();
        address.setAddressFields(addressFields);

        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.updating));
        mProgressBar.show();

        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    addressService.updateAddress(address);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isUpdated) {
                mProgressBar.cancel();
                // The dialog may have left its activity, for example when the device turned.
                if (!isAdded()) {
                    return;
                }
                if (isUpdated) {
                    saveSharedPreferences();
                    Toast.makeText(activity, getResources().getString(R.string.address_form_saved), Toast.LENGTH_LONG).show();
                    dismiss();
                    if (isCheckout) {
                        adapter.notifyDataSetChanged();
                        ChooseAddressListener.getIntance().chooseAddress(positionSelect);
                    }
                } else {
                    address.setAddressFields(oldFields);
                    Toast.makeText(activity, getResources().getString(R.string.address_form_not_saved), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
