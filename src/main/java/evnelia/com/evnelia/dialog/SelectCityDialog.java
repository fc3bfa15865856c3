/*
 * Presents a full-screen, searchable list of cities in a dialog fragment, loads them over REST in
 * a background task and passes the user's pick on. onCreateView configures the window, shows
 * whatever cities MainActivity has cached, and calls getCity when a mobile connection is reported.
 * A successful result goes through setListCity, which makes it the search base, the displayed list
 * and the activity cache at once. Search text feeds the adapter's Filter, which rebuilds cities
 * from allCities. Choosing a row sends the City to ChooseCityAreaListener when isNewAddress is
 * set and otherwise to MainActivity.setCity, then dismisses the dialog.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.City;
import com.selnenix.core.service.api.v1.CityService;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Lint objects to the extra constructor because a fragment recreated by the framework goes through
 * the no-argument constructor, which leaves isNewAddress false until onCreate restores it from the
 * saved state.
 */
@SuppressLint("ValidFragment")
public class SelectCityDialog extends DialogFragment implements View.OnClickListener{

	private ListView listView;
	private SelectCityAdapter adapter;
	private ImageView imgBack;
	private EditText edtSearch;
	private FrameLayout frTitle;
	private int positionSelect;
	/**
	 * The list the adapter shows; filtering reassigns it, so row positions always refer to this
	 * collection.
	 */
	private Collection<City> cities = new LinkedList<City>();
	/**
	 * Complete set that searches filter from; it begins as the cached cities and is replaced when
	 * setListCity runs.
	 */
	private Collection<City> allCities = new LinkedList<City>();
	private CheckConnectInternet checkConnectInternet;
	private RelativeLayout layoutLoading;
	private MainActivity activity;
	/**
	 * Set by the one-argument constructor and restored in onCreate; when it is false, picks go
	 * straight to MainActivity.
	 */
	boolean isNewAddress = false;

	public SelectCityDialog() {
	}

	public SelectCityDialog(boolean isNewAddress) {
		this.isNewAddress = isNewAddress;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isNewAddress = savedInstanceState.getBoolean("isNewAddress", isNewAddress);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isNewAddress", isNewAddress);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before the dialog's content is set: the keyboard resizes the dialog instead of
		// covering the search box, and the transparent, full-size window lets the layout supply
		// the whole background.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The host must be MainActivity; its cities field serves as a cache that this dialog shows
		// at once and later overwrites.
		activity =  (MainActivity) getActivity();
		cities = activity.cities;
		if (cities != null) {
			allCities = cities;
		}

		View view = inflater.inflate(R.layout.dialog_select_city_area,	container, false);
		frTitle = (FrameLayout) view.findViewById(com.onesignal.R.id.title);
		listView = (ListView) view.findViewById(R.id.list_view);
		adapter = new SelectCityAdapter();
		listView.setAdapter(adapter);
		imgBack = (ImageView) view.findViewById(R.id.img_back);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
		edtSearch = (EditText) view.findViewById(R.id.edt_search);
		checkConnectInternet =  new CheckConnectInternet(activity);
		// When no mobile connection is reported, only the cached cities stay visible and the
		// loading overlay is removed.
		if (checkConnectInternet.checkMobileInternetConnect()) {
			getCity();
		} else {
			Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
			layoutLoading.setVisibility(View.GONE);
		}
		evenSearch();
		imgBack.setOnClickListener(this);

		if ("COMPANY BRAVO".equals("COMPANY ALPHA")) {
			Util.overrideFonts(activity, view);
		}

		if("COMPANY CHARLIE".equals("COMPANY ALPHA"))
		{
			Util.overrideFontsBodoni(activity, view);
		}

		if("COMPANY DELTA".equals("COMPANY ALPHA"))
		{
			Util.overrideFontsBaskerville(activity, view);
		}

		return view;
	}

	private void evenSearch() {
		// Each keystroke filters again from the full set, so shortening the query brings rows
		// back.
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only imgBack has this listener, so no other view triggers dismissal.
		if (v == imgBack) {
			dismiss();
		}
	}

	private void getCity() {
		// Kept invisible until setListCity succeeds; after an error or empty response it is shown
		// again with the cached cities.
		listView.setVisibility(View.INVISIBLE);
		final CityService cityService = new CityService();
		cityService.setRestTemplate(new RestTemplate());
		AsyncTask<Void, Void, Collection<City>> task = new AsyncTask<Void, Void, Collection<City>>() {

			// Background thread; an exception is printed and mapped to null so onPostExecute can
			// report it.
			@Override
			protected Collection<City> doInBackground(Void... params) {

				if("COMPANY ECHO".equals("COMPANY ALPHA") || "COMPANY BRAVO".equals("COMPANY ALPHA"))
				{
					try {
						return cityService.getCitiesFromCountryAndCompany(Constants.COUNTRY_ID, Constants.COMPANY_ID);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}

				}
				else
				{
					try {
						return cityService.getCitiesFromCountryAndCompany(Constants.COUNTRY_ID, Constants.COMPANY_ID);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

			}

			// Main thread; null and empty results get the same error toast, and the overlay is
			// hidden on every path.
			protected void onPostExecute(Collection<City> result) {
				if(result != null)
				{
					if(result.size() > 0)
					{
						layoutLoading.setVisibility(View.GONE);
						setListCity(result);
					}
					else
					{
						Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
						layoutLoading.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
					layoutLoading.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

			}

		};
		task.execute(new Void[] {});
	}

	private void setListCity(Collection<City> result) {
		if("COMPANY GOLF".equals("COMPANY ALPHA"))
		{
			for(City city : result) {
				if(city.getCity().equals("West Sussex")) {
					result = new LinkedList<City>();
					result.add(city);
				}
			}
		}
		// From here on allCities, cities and MainActivity's cache share one collection until the
		// current query is applied again.
		allCities = result;
		cities = result;
		activity.cities = result;
		adapter.notifyDataSetChanged();
		adapter.getFilter().filter(edtSearch.getText());
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Adapter over cities with a Filter that reads allCities; mSelectedPosition holds the most
	 * recently tapped row.
	 */
	private class SelectCityAdapter extends BaseAdapter implements Filterable{
		private int mSelectedPosition = -1;
		private RadioButton mSelectedRB;

		@Override
		public int getCount() {
			// Treats a null cities as zero rows.
			return cities == null ? 0 : cities.size();
		}

		@Override
		public City getItem(int position) {
			// Copies the whole collection to an array on each call, making a lookup linear in its
			// size.
			return (City) cities.toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// View-holder pattern: inflation and findViewById happen once per row view, and reused
			// rows fetch their holder from the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_city_area, parent, false);
				holder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
				holder.tvCityName = (TextView) convertView.findViewById(R.id.tv_city_area_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if ("COMPANY BRAVO".equals("COMPANY ALPHA")) {
				Util.overrideFonts(activity, convertView);
			}

			if("COMPANY CHARLIE".equals("COMPANY ALPHA"))
			{
				Util.overrideFontsBodoni(activity, convertView);
			}

			if("COMPANY DELTA".equals("COMPANY ALPHA"))
			{
				Util.overrideFontsBaskerville(activity, convertView);
			}

			if(cities.size() > 0)
			{
				City item = getItem(position);
				// Language 2 shows getName2, 3 shows getName3, anything else getName1, the same
				// choice performFiltering makes.
				if(activity.intLanguage == 2)
				{
					holder.tvCityName.setText(item.getName2());
				}
				else if(activity.intLanguage == 3)
				{
					holder.tvCityName.setText(item.getName3());
				}
				else
				{
					holder.tvCityName.setText(item.getName1());
				}
			}

			// The listener is replaced on each bind since row views are reused; position indexes
			// the current, possibly filtered, cities.
			holder.lnContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (position != mSelectedPosition && mSelectedRB != null) {
						mSelectedRB.setChecked(false);
					}

					mSelectedPosition = position;

					City city = (City) cities.toArray()[position];
					// New-address picks go to the ChooseCityAreaListener singleton; otherwise
					// MainActivity.setCity stores the choice.
					if(isNewAddress)
					{
						ChooseCityAreaListener.getIntance().chooseAddress(city);
					}
					else
					{
						activity.setCity(city);
					}

					dismiss();
				}
			});
			
			return convertView;
		}

		private class ViewHolder {
			TextView tvCityName;
			LinearLayout lnContainer;
		}
		
		@Override
		public Filter getFilter() {
			// Filtering happens on a worker thread and publishing on the main thread, as
			// android.widget.Filter does it; cities is reassigned only in publishResults.
			return new Filter() {
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					cities = (Collection<City>) results.values;
					notifyDataSetChanged();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					Collection<City> FilteredArrList = new LinkedList<City>();
					// The query is only lowercased, while each name loses all whitespace and is
					// lowercased, so "San Jose" becomes "sanjose" and matches "SANJ"; an empty
					// query keeps every city.
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < allCities.size(); i++) {
						City dataNames = (City) allCities.toArray()[i];
						dataNames.getCity();
						String name = "";
						if(activity.intLanguage ==2)
						{
							name = dataNames.getName2();
						}
						else if(activity.intLanguage ==3)
						{
							name = dataNames.getName3();
						}
						else
						{
							name = dataNames.getName1();
						}
						if (name.replaceAll("\\s+","").toLowerCase().contains(constraint.toString()))
						{
							FilteredArrList.add(dataNames);
						}
					}
					filterResults.count = FilteredArrList.size();
					filterResults.values = FilteredArrList;
					return filterResults;
				}
			};
		}
	}
}
