/*
 * Shows a full-screen, searchable list of the areas in one city inside a dialog fragment, loads
 * them over REST on a background task and lets the user pick one. onCreateView sets up the window
 * and views and first shows the area collection cached on MainActivity. If a mobile connection is
 * reported it starts the fetch, and on success setListArea replaces the displayed list, the search
 * base and the activity's cache together. Typing in the search box runs the adapter's Filter,
 * which narrows allAreas into areas, the collection the adapter renders. A tap passes the
 * chosen area to ChooseCityAreaListener or to MainActivity, depending on isNewAddress, then closes
 * the dialog.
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

import com.selnenix.core.model.Area;
import com.selnenix.core.service.api.v1.AreaService;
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
 * Lint flags fragments that have non-default constructors because the framework recreates
 * fragments through the no-argument one; after such a recreation onCreate restores cityId and
 * isNewAddress from the saved state.
 */
@SuppressLint("ValidFragment")
public class SelectAreaDialog extends DialogFragment implements View.OnClickListener{

	private ListView listView;
	private SelectAreaAdapter adapter ;
	private ImageView imgBack;
	private EditText edtSearch;
	private FrameLayout frTitle;
	private int positionSelect;
	/**
	 * The collection the adapter displays; the filter replaces it with its result, so list
	 * positions always index this collection and not the full set.
	 */
	private Collection<Area> areas = new LinkedList<Area>();
	/**
	 * Full unfiltered set that every search starts from; it begins as the cached areas and is
	 * replaced when a fetch succeeds.
	 */
	private Collection<Area> allAreas = new LinkedList<Area>();
	private CheckConnectInternet checkConnectInternet;
	private MainActivity activity;
	private RelativeLayout layoutLoading;
	private int cityId;
	private boolean isNewAddress;
	private TextView tvTitle;

	public SelectAreaDialog() {
	}

	/**
	 * cityId is unboxed on assignment, so passing a null Integer throws here.
	 */
	public SelectAreaDialog(Integer cityId, boolean isNewAddress) {
		this.cityId = cityId;
		this.isNewAddress = isNewAddress;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cityId = savedInstanceState.getInt("cityId", cityId);
			isNewAddress = savedInstanceState.getBoolean("isNewAddress", isNewAddress);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cityId", cityId);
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
		// These window calls come before the dialog receives its content view; ADJUST_RESIZE
		// shrinks the dialog when the keyboard opens so the search box stays in view, and the
		// transparent background with MATCH_PARENT lets the inflated layout fill the screen.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The cast requires the host to be MainActivity; its areas field is a cache shared with
		// this dialog and is shown until fresh data arrives.
		activity =  (MainActivity) getActivity();
		areas = activity.areas;
		if (areas != null) {
			allAreas = areas;
		}
		View view = inflater.inflate(R.layout.dialog_select_city_area, container, false);
		
		frTitle = (FrameLayout) view.findViewById(com.onesignal.R.id.title);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(activity.getResources().getString(R.string.select_area));
		imgBack = (ImageView) view.findViewById(R.id.img_back);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
		listView = (ListView) view.findViewById(R.id.list_view);
	    adapter = new SelectAreaAdapter();
		listView.setAdapter(adapter);
		edtSearch = (EditText) view.findViewById(R.id.edt_search);
		checkConnectInternet = new CheckConnectInternet(activity);
	  	// Without a reported mobile connection no fetch starts, the loading overlay is hidden and
	  	// the list keeps showing only the cached areas.
	  	if (checkConnectInternet.checkMobileInternetConnect()) {
			getArea();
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
		// Every text change filters again from allAreas, so deleting characters widens the
		// result again; a new Filter object is built on each keystroke.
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
		// Only the back image is registered with this listener, so any other view reaching here is
		// ignored.
		if (v == imgBack) {
			dismiss();
		}
	}
	
	private void getArea() {
		// The list is hidden while loading; setListArea shows it again, and after a failed or
		// empty response it is shown again with the cached areas.
		listView.setVisibility(View.INVISIBLE);
		final AreaService areaService = new AreaService();
		areaService.setRestTemplate(new RestTemplate());
		AsyncTask<Void, Void, Collection<Area>> task = new AsyncTask<Void, Void, Collection<Area>>() {
		
			// Runs off the main thread; any exception is printed and turned into null, which
			// onPostExecute reports as an error.
			protected Collection<Area> doInBackground(Void... params) {
				if("COMPANY ECHO".equals("COMPANY ALPHA") || "COMPANY BRAVO".equals("COMPANY ALPHA") || "COMPANY FOXTROT".equals("COMPANY ALPHA"))
				{
					try {
						return areaService.getAreasFromCompanyAndCity(Constants.COMPANY_ID, cityId);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				else
				{
					try {
						return areaService.getAreasFromCompanyAndCity(Constants.COMPANY_ID, cityId);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

			}

			// Runs on the main thread; an empty collection is handled like a failure, with the
			// same error toast, and every branch hides the loading overlay.
			protected void onPostExecute(Collection<Area> result) {
				if(result != null)
				{
					if(result.size() > 0)
					{
						setListArea(result);
						layoutLoading.setVisibility(View.GONE);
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
	
	/**
	 * All three references end up pointing at the same collection: the search base, the displayed
	 * list and MainActivity's cache, so the next dialog opens with this list already shown, until
	 * the current query is applied again.
	 */
	private void setListArea(Collection<Area> res) {
		allAreas = res;
		areas = res;
		activity.areas = res;
		adapter.notifyDataSetChanged();
		adapter.getFilter().filter(edtSearch.getText());
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders areas and builds a Filter over allAreas; mSelectedPosition records the last
	 * tapped row.
	 */
	private class SelectAreaAdapter extends BaseAdapter implements Filterable{
		private int mSelectedPosition = -1;
	    private RadioButton mSelectedRB;
		@Override
		public int getCount() {
			// A null areas is counted as an empty list.
			return areas == null ? 0 : areas.size();
		}

		@Override
		public Area getItem(int position) {
			// toArray copies the collection on every call, so each lookup costs time linear in its
			// size.
			return (Area) areas.toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their looked-up views in the tag, so findViewById runs only when
			// a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_city_area, parent, false);
                holder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
				holder.tvAreaName = (TextView) convertView.findViewById(R.id.tv_city_area_name);
				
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

			if(areas.size() > 0)
			{
				Area item = getItem(position);
				// intLanguage 2 selects getName2, 3 selects getName3 and any other value getName1;
				// the filter uses the same rule, so searches match the text shown.
				if(activity.intLanguage == 2)
				{
					holder.tvAreaName.setText(item.getName2());
				}
				else if(activity.intLanguage == 3)
				{
					holder.tvAreaName.setText(item.getName3());
				}
				else
				{
					holder.tvAreaName.setText(item.getName1());
				}
			}

			// A fresh listener is attached on every bind because rows are recycled; the captured
			// position refers to the current contents of areas, so after filtering it indexes the
			// filtered list.
			holder.lnContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (position != mSelectedPosition && mSelectedRB != null) {
						mSelectedRB.setChecked(false);
					}

					mSelectedPosition = position;

					Area area = (Area) areas.toArray()[position];

					// With isNewAddress the choice goes to the shared ChooseCityAreaListener
					// instance; otherwise MainActivity receives it directly.
					if(isNewAddress)
					{
						ChooseCityAreaListener.getIntance().chooseAddress(area);
					}
					else
					{
						activity.setArea(area);
					}

					dismiss();
				}
			});

			return convertView;
		}
		
		private class ViewHolder {
			TextView tvAreaName;
            LinearLayout lnContainer;
		}
		
		@Override
		public Filter getFilter() {
			// Under android.widget.Filter, performFiltering runs on a worker thread and
			// publishResults on the main thread; only publishResults reassigns areas, so the
			// adapter's data changes on the UI thread.
			return new Filter() {
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					areas = (Collection<Area>) results.values;
					notifyDataSetChanged();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					Collection<Area> FilteredArrList = new LinkedList<Area>();
					// Only the query is lowercased; each name below also has all whitespace
					// removed, so "New Town" becomes "newtown" and matches the query "WT", and an
					// empty query matches every area.
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < allAreas.size(); i++) {
						Area dataNames = (Area) allAreas.toArray()[i];
						dataNames.getArea();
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
