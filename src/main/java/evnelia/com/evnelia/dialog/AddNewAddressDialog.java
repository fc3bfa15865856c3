/*
 * Creates a customer address from the shared address form. When a map position is given, the form
 * starts with a coordinates field. On save, the fields go to AddressService on a background task
 * behind a progress dialog that cannot be cancelled. If the service returns the created address,
 * it is added to a copy of the customer's addresses, the customer is written to shared
 * preferences, the dialog closes and ChooseAddressListener receives the new address's index. A
 * null result only shows a not-saved toast.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.service.api.v1.AddressService;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.listener.ChooseAddressListener;

/**
 * Adds an address to the logged-in customer. Opened with the place chosen on the map, the address
 * keeps its coordinates as "latitude,longitude". The new address is selected in an open checkout.
 */
@SuppressLint("ValidFragment")
public class AddNewAddressDialog extends AddressFormDialog {

    /** Every open instance, for ChooseCityAreaListener. */
    private static List<AddNewAddressDialog> instances = new ArrayList<>();
    /**
     * Null when the dialog was built without a map position; then the form starts with no fields.
     */
    private LatLng location;
    private ProgressDialog mProgressBar;

    /**
     * Leaves location null. Android re-creates fragments through this constructor, so a re-created
     * dialog loses its coordinates.
     */
    public AddNewAddressDialog() {
    }

    public AddNewAddressDialog(LatLng location) {
        this.location = location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added in onCreate and removed in onDestroy, so the list holds only dialogs between those
        // two calls.
        instances.add(this);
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

    /**
     * Returns the live list itself, so callers see, and can change, the same list this class uses.
     */
    public static List<AddNewAddressDialog> getInstances() {
        return instances;
    }

    @Override
    protected int getTitle() {
        return R.string.add_new_address;
    }

    @Override
    protected Collection<AddressField> getInitialFields() {
        Collection<AddressField> fields = new LinkedList<>();
        if (location != null) {
            // For example, a location of 51.5 and -0.12 gives "51.5,-0.12": a comma between the
            // values and no space.
            fields.add(newField("coordinates", location.latitude + "," + location.longitude));
        }
        return fields;
    }

    @Override
    protected void saveAddress(Collection<AddressField> addressFields) {
        final Address address = new Address();
        // Needs the activity set in onCreateView and a customer on it.
        address.setCustomerId(activity.customer.getId());
        address.setAddressFields(addressFields);

        mProgressBar = new ProgressDialog(activity);
        // With cancelling off, the user cannot close the progress dialog while the request runs.
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        // The request runs off the main thread, and the result comes back to onPostExecute on the
        // main thread.
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                try {
                    return addressService.createAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes null, which onPostExecute reports as not saved.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address created) {
                // Closed before the isAdded check, so it goes away even when the result is then
                // dropped.
                mProgressBar.cancel();
                // The dialog may have left its activity, for example when the device turned.
                if (!isAdded()) {
                    return;
                }
                if (created != null) {
                    // A new list is built rather than adding to the customer's own collection,
                    // which may be null.
                    Collection<Address> addresses = new LinkedList<>();
                    if (activity.customer.getAddresses() != null) {
                        addresses.addAll(activity.customer.getAddresses());
                    }
                    addresses.add(created);
                    activity.customer.setAddresses(addresses);
                    // Runs after the list is replaced, so the stored customer includes the new
                    // address.
                    saveSharedPreferences();
                    Toast.makeText(activity, getResources().getString(R.string.address_form_saved), Toast.LENGTH_LONG).show();
                    dismiss();
                    // The new address is last, so its index is size minus one. For example, with
                    // two earlier addresses the index is 2.
                    ChooseAddressListener.getIntance().chooseAddress(addresses.size() - 1);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.address_form_not_saved), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
