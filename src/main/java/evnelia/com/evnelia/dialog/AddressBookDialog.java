/*
 * Shows a customer's saved addresses in a full-screen dialog where the user can pick, edit or
 * delete one, or go to the add-address screen. The inner adapter builds each row from the
 * company's address field rules and reports a pick through ChooseAddressListener before
 * dismissing. A delete first confirms, then calls AddressService off the main thread, and on a 204
 * reloads the list through findAddresses. The fresh list then replaces the shared addresses field
 * and is stored on the activity's customer and in default SharedPreferences, and positionSelect is
 * shifted to match.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v1.AddressService;
import com.google.gson.Gson;
import com.norlarex.R;

import java.util.Collection;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseAddressListener;
import evnelia.com.evnelia.util.Util;

@SuppressLint("ValidFragment")
public class AddressBookDialog extends DialogFragment implements
		View.OnClickListener {

	/**
	 * Rows shown by the adapter, in this collection's iteration order; replaced wholesale after a
	 * successful delete.
	 */
	private Collection<Address> addresses;
	private TextView tvAddNewAddress;
	private ListView listView;
	private AddressBookAdapter adapter;
	private MainActivity activity;
	/**
	 * Index of the preselected address; shifted in findAddresses when an earlier or the same row
	 * is deleted.
	 */
	private int positionSelect;
	private ImageView tvBack;
	private ProgressDialog mProgressBar;

	public AddressBookDialog() {
	}

	/**
	 * These values live only in fields, not in the arguments bundle, so an instance built through
	 * the empty constructor has null addresses and the adapter reports 0 rows.
	 */
	public AddressBookDialog(Collection<Address> list, int position) {
		this.addresses = list;
		this.positionSelect = position;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
							 ViewGroup viewGroup, Bundle savedInstanceState) {
		// Window flags are set here, before the view is returned and attached as the dialog's
		// content; requestWindowFeature must come before content is set.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// The host must be MainActivity; its company, customer and openAddNewAddress are used
		// throughout.
		activity = (MainActivity) getActivity();
		View view = layoutInflater.inflate(R.layout.dialog_address_book,
				viewGroup, false);

		listView = (ListView) view.findViewById(R.id.list_view);
		adapter = new AddressBookAdapter();

		listView.setAdapter(adapter);
		tvAddNewAddress = (TextView) view.findViewById(R.id.tv_add_new_address);
		tvAddNewAddress.setOnClickListener(this);
		// Runs after setAdapter because it measures rows through the list's adapter; it runs only
		// here, so the height is fixed at creation.
		setListViewHeightBasedOnItems(listView);

		if ("STORE ALPHA".equals("STORE BRAVO")) {
			Util.overrideFonts(activity, view);
		}
		if ("STORE ALPHA".equals("STORE CHARLIE")) {
			Util.overrideFontsBodoni(activity, view);
		}
		if ("STORE ALPHA".equals("STORE DELTA")) {
			Util.overrideFontsBaskerville(activity, view);
		}
		return view;
	}

	/**
	 * Makes the list exactly as tall as its rows: each row is built and measured with unbounded
	 * specs (0, 0), heights are summed and dividers between rows are added. For 3 rows of 120 px
	 * with a 2 px divider: 360 + 2 × 2 = 364 px.
	 */
	private void setListViewHeightBasedOnItems(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter != null) {

			int numberOfItems = listAdapter.getCount();
			int totalItemsHeight = 0;
			for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {

				View item = listAdapter.getView(itemPos, null, listView);
				item.measure(0, 0);
				totalItemsHeight += item.getMeasuredHeight();
			}

			int totalDividersHeight = listView.getDividerHeight()
					* (numberOfItems - 1);

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalItemsHeight + totalDividersHeight;
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}


	@Override
	public void onClick(View view) {
		// The dialog is dismissed first so the add-address screen opens with no address book over
		// it.
		if (view == tvAddNewAddress) {
			dismiss();
			activity.openAddNewAddress();
		}
	}

	public class AddressBookAdapter extends BaseAdapter {
		/**
		 * Row last tapped in this adapter; -1 means no tap yet, so only positionSelect marks a
		 * row.
		 */
		private int mSelectedPosition = -1;
		/**
		 * Radio button of the last tapped row, unchecked when another row is chosen.
		 */
		private RadioButton mSelectedRB;

		@Override
		public int getCount() {
			return addresses == null ? 0 : addresses.size();
		}

		@Override
		public Address getItem(int position) {
			// Copies the collection into an array on each call and indexes it, so position follows
			// iteration order.
			return (Address) addresses.toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			View view;
			final ViewHolder holder;
			// Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
			// gets its holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				view = LayoutInflater.from(activity).inflate(
						R.layout.item_address, parent, false);

				holder.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
				holder.tvName = (TextView) view.findViewById(R.id.tv_address_name);
				holder.tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
				holder.radio = (RadioButton) view.findViewById(com.onesignal.R.id.radio);
				holder.imgDelete = (ImageView) view.findViewById(R.id.img_delete_address);
				holder.imgEdit = (ImageView) view.findViewById(R.id.img_edit_address);

				view.setTag(holder);

			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == positionSelect) {
				holder.radio.setChecked(true);
			}

			if (addresses.size() > 0) {
				Address address = getItem(position);

				Collection<AddressFieldRule> rules = activity.company
						.getAddressFieldRules();
				AddressFieldRule rule;
				String strAddress = "";
				String stringPostCode = "";

				// The first two displayed rules go to the post code line, the rest to the address line
				for (int i = 0; i < rules.size(); i++) {
					rule = (AddressFieldRule) rules.toArray()[i];
					if (rule.isDisplay()) {
						// Field names match the rule name case-insensitively; only the first
						// matching field counts, and empty or null values are skipped. With rules
						// postcode, city, street, type all displayed and values 1000, Town, Main
						// St, Home, the post code line is "1000, Town" and the address line is
						// "Main St, Home". Index i counts hidden rules too, so if rule 0 is hidden
						// only rule 1 feeds the post code line.
						for (AddressField field : getItem(position).getAddressFields()) {
							if (field.getFieldName().toLowerCase().equals(rule.getFieldName().toLowerCase())) {
								if (field.getFieldValue() != null && !field.getFieldValue().equals("")) {
									if (i == 0 || i == 1) {
										if (stringPostCode.equals(""))
											stringPostCode = field.getFieldValue();
										else stringPostCode += ", " + field.getFieldValue();
									} else {
										if (strAddress.equals(""))
											strAddress = field.getFieldValue();
										else strAddress += ", " + field.getFieldValue();
									}
								}
								break;
							}
						}
					}
				}

				// Replaces those words anywhere in the joined address line with localized strings,
				// so "Home" becomes R.string.home.
				strAddress = strAddress.replace("Home", getResources().getString(R.string.home));
				strAddress = strAddress.replace("Apartment", getResources().getString(R.string.apartment));
				strAddress = strAddress.replace("Office", getResources().getString(R.string.office));
				holder.tvName.setText(strAddress);
				holder.tvPostCode.setText(stringPostCode);
			}

			// Unchecks the previously tapped radio, remembers this one, reports the index and
			// closes the dialog.
			holder.radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position != mSelectedPosition && mSelectedRB != null) {
						mSelectedRB.setChecked(false);
					}

					mSelectedPosition = position;
					mSelectedRB = (RadioButton) v;

					ChooseAddressListener.getIntance().chooseAddress(position);
					dismiss();
				}
			});

			// Same as a radio tap, but mSelectedRB is left as is, since the tapped view is the row
			// container.
			holder.lnContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position != mSelectedPosition && mSelectedRB != null) {
						mSelectedRB.setChecked(false);
					}

					mSelectedPosition = position;
					ChooseAddressListener.getIntance().chooseAddress(position);
					dismiss();
				}
			});

			// A recycled view keeps its old checked state, so each bind sets it again: checked if
			// the row was tapped or preselected, otherwise cleared.
			if (mSelectedPosition != position && position != positionSelect) {
				holder.radio.setChecked(false);
			} else {
				holder.radio.setChecked(true);
				// When the tapped row is rebound into a different view, mSelectedRB follows it so
				// the later uncheck hits the visible radio.
				if (mSelectedRB != null && holder.radio != mSelectedRB) {
					mSelectedRB = holder.radio;
				}
			}

			// Deletion needs a yes in a non-cancelable confirm; no just closes the alert.
			holder.imgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(AddressBookDialog.this.getResources().getString(R.string.delete_address))
							.setCancelable(false)
							.setPositiveButton(AddressBookDialog.this.getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int arg1) {
									deleteAddress(getItem(position), position);
								}
							})
							.setNegativeButton(AddressBookDialog.this.getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int arg1) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			holder.imgEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The edit dialog gets the adapter and current preselected index along with
					// the address.
					EditAddressDialog dialog = new EditAddressDialog(getItem(position), adapter, positionSelect, true);
					dialog.show(activity.getSupportFragmentManager(), "");
				}
			});

			return view;
		}

		class ViewHolder {
			LinearLayout lnContainer;
			TextView tvName;
			TextView tvPostCode;
			RadioButton radio;
			ImageView imgDelete;
			ImageView imgEdit;
		}
	}

	/**
	 * Shows a blocking progress dialog, then deletes on a background thread. Only status 204
	 * counts as success and goes on to findAddresses, which cancels the progress dialog when it
	 * finishes.
	 */
	private void deleteAddress(final Address address, final int pos) {
		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_delete));
		mProgressBar.show();

		RestTemplate restTemplate = new RestTemplate();
		final AddressService addressService = new AddressService();
		addressService.setRestTemplate(restTemplate);

		@SuppressLint("StaticFieldLeak")
		AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Any exception becomes null, which onPostExecute shows as the generic error
					// toast.
					return addressService.deleteAddressByID(address.getId());
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Integer response) {
				if (response != null) {
					if (response == 204) {
						findAddresses(pos);
					} else {
						Toast.makeText(activity, getResources().getString(R.string.alert_delete_error), Toast.LENGTH_LONG).show();
						mProgressBar.cancel();
					}
				} else {
					Toast.makeText(activity, "REPONSE ERROR", Toast.LENGTH_LONG).show();
					mProgressBar.cancel();
				}
			}
		};

		asyncTask.execute();
	}

	/**
	 * Reloads the addresses after a delete so the list and positionSelect match what the service
	 * now holds.
	 */
	private void findAddresses(final int pos) {

		RestTemplate restTemplate = new RestTemplate();
		final AddressService addressService = new AddressService();
		addressService.setRestTemplate(restTemplate);

		@SuppressLint("StaticFieldLeak")
		AsyncTask<Void, Void, Collection<Address>> asyncTask = new AsyncTask<Void, Void, Collection<Address>>() {

			@Override
			protected Collection<Address> doInBackground(Void... params) {
				try {
					// Asks the service for addresses of the activity's customer with arguments 0
					// and 20.
					return addressService.findAddresses(0, 20, activity.customer.getId());
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Collection<Address> response) {
				if (response != null) {
					// The activity's customer and the stored copy are updated together so both
					// hold the reloaded list.
					addresses = response;
					activity.customer.setAddresses(addresses);
					saveSharedPreferences(activity.customer);
					// Keeps the selection on the same address: with positionSelect 3, deleting row
					// 1 gives 2, deleting row 3 falls back to 0, and deleting row 5 leaves 3.
					if (pos == positionSelect)
						positionSelect = 0;
					else if (pos < positionSelect)
						positionSelect = positionSelect - 1;

					// The listener gets the adjusted index even when the deleted row was not the
					// selected one.
					ChooseAddressListener.getIntance().chooseAddress(positionSelect);

					adapter.notifyDataSetChanged();
					Toast.makeText(activity, getResources().getString(R.string.alert_deleted), Toast.LENGTH_LONG).show();
					mProgressBar.cancel();
				} else {
					mProgressBar.cancel();
					Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
				}
			}
		};

		asyncTask.execute();

	}

	/**
	 * Serializes the whole customer with Gson under the key "customer"; commit writes
	 * synchronously, here on the main thread from onPostExecute.
	 */
	private void saveSharedPreferences(Customer customer) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();

		Gson gson = new Gson();
		String json = gson.toJson(customer);

		editor.putString("customer", json);
		editor.commit();
	}
}
