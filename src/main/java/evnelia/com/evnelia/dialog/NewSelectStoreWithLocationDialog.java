/*
 * Shows a full-screen dialog listing store branches found for a postcode, city and area, ordered
 * nearest first when a device location is available. After the view is built, a short timer shows
 * a progress dialog and checks whether GPS or network location is on. If neither is on, the user
 * can open location settings or continue without a location. Branches are fetched off the UI
 * thread, sorted by distance in getbranch into branchesAll, and bound to a one-column RecyclerView
 * in getStores, which also closes the progress dialog. A static list tracks live instances so
 * other code can push fresh branches through updateBranches, while a basket bar shows the count
 * and total of the host activity's order items.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.NewSelectStoreAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.object.GridSpacingItemDecoration;
import evnelia.com.evnelia.util.Util;

/**
 * Lint's ValidFragment check is silenced because the class has a constructor with arguments; those
 * values live only in fields, so an instance rebuilt through the no-argument constructor starts
 * with a null postcode and an empty city and area.
 */
@SuppressLint("ValidFragment")
public class NewSelectStoreWithLocationDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateView by casting, so the dialog must be attached to a MainActivity; its
     * orderItems and company feed the basket bar and the branch query.
     */
    private MainActivity activity;

    private ImageView imgBack;
    private TextView tvSearchAgain;
    private FrameLayout frTitle;
    private LinearLayout lnBasket;
    private TextView tvAmountBasket;
    private TextView tvBasket;

    private LinearLayout lnNoStores;
    private TextView tvNoStore;
    private RecyclerView listView;
    private NewSelectStoreAdapter adapter;
    private String postCodeSearch;
    /**
     * Distances in metres from mLastLocation, kept index-aligned with the branch collection while
     * getbranch sorts it.
     */
    private float distances[];
    /**
     * What the adapter shows; it is replaced only when getbranch receives a non-empty collection,
     * so an empty result leaves the previous value in place.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();

    private String strCity = "";
    private String strArea = "";

    /**
     * Shared by all instances: added in onCreate and removed in both onDetach and onDestroy, and
     * the second removal simply finds nothing.
     */
    private static List<NewSelectStoreWithLocationDialog> instances = new ArrayList<>();

    /**
     * A new one is created before each wait (first timer, return from settings, declined
     * location); getStores and the error path cancel it, so it must exist before they run.
     */
    private ProgressDialog mProgressBar;
    /**
     * Stays null when location is off or declined, and branches then keep the order the server
     * returned.
     */
    private Location mLastLocation;

    public NewSelectStoreWithLocationDialog() {

    }

    public NewSelectStoreWithLocationDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered on creation so getInstances can reach this dialog while it is alive.
        instances.add(this);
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
        // getDialog is null when the fragment is embedded instead of shown as a dialog, so the
        // window animation is set only when a dialog exists.
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_new_select_store_with_location, container, false);
        init(view);
        setBasket();

        // With a 300 ms total and a 1000 ms interval, the timer acts only as a short delay:
        // onFinish runs about 0.3 s after the view has been returned.
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage("Waiting ...");
                mProgressBar.show();

                checkGpsEnable();
            }
        }.start();
        return view;
    }

    /**
     * Sorts the given collection in place by distance when a location is known, then stores it as
     * branchesAll; the in-place swap casts it to List, so callers must pass a List.
     */
    private void getbranch(Collection<Branch> branches) {
        if (branches.size() > 0) {
            if (mLastLocation != null) {
                distances = new float[branches.size()];
                for (int i = 0; i < branches.size(); i++) {
                    // toArray is called again on each pass, and this happens before any swap, so
                    // index i matches the collection's current order.
                    Branch item = (Branch) branches.toArray()[i];
                    // The provider string is just the index; this Location only carries
                    // coordinates for distanceTo.
                    Location locationB = new Location("" + i);
                    locationB.setLatitude(Double.valueOf(item.getLatitude()));
                    locationB.setLongitude(Double.valueOf(item.getLongitude()));

                    distances[i] = mLastLocation.distanceTo(locationB);
                }

                // Sort branches by distance from the current location
                for (int i = 0; i < distances.length; i++) {
                    // Exchange sort: each later slot j is compared with slot i, and branches and
                    // distances are swapped together so they stay aligned. Example: distances 300,
                    // 100, 200 become 100, 300, 200 at i=0, then 100, 200, 300 at i=1.
                    for (int j = i + 1; j <= distances.length - 1; j++) {
                        if (distances[i] > distances[j]) {
                            Collections.swap((List<?>) branches, i, j);
                            float distance = distances[i];
                            distances[i] = distances[j];
                            distances[j] = distance;
                        }
                    }
                }
            }

            // Assigned whether or not a location was known, so the adapter always gets the latest
            // non-empty result.
            branchesAll = branches;
        }
    }

    /**
     * Binds the views and wires clicks; it must run before setBasket and getStores, which use
     * these views.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);

        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);

        if ("FERAS SWEETS".equals("XIONGMAO")) {
            Util.overrideFonts(activity, view);
        }

        if ("MERGELLINA".equals("XIONGMAO")) {
            Util.overrideFontsBodoni(activity, view);
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if (!("HIFOOD".equals("XIONGMAO") || "DES PARDES".equals("XIONGMAO") || "WANG FU".equals("XIONGMAO") || "SUBWAY".equals("XIONGMAO") || "SALT N PEPPER".equals("XIONGMAO")
                || "SHROPSHIRE TAKEAWAYS".equals("XIONGMAO") || "CHECKERS COFFEE EATERY".equals("XIONGMAO"))) {
            fab.setVisibility(View.GONE);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        // All three views share onClick, which tells them apart by reference.
        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * Hides the bar when the order is empty. Example: one line priced 4.00 with quantity 2 and one
     * option priced 1.00 gives 4.00×2 + 1.00×2 = 10.00.
     */
    public void setBasket() {
        if (activity.orderItems.size() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            double totalAmount = 0.0;
            for (int i = 0; i < activity.orderItems.size(); i++) {
                OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[i];
                totalAmount += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
                for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                    OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[j];
                    if (orderItemOption.getOption() != null) {
                        if (orderItemOption.getOption().getOptionGroups() != null && orderItemOption.getOption().getOptionGroups().size() > 0) {
                            totalAmount += orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity();
                        } else {
                            totalAmount += orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity();
                        }
                    } else {
                        totalAmount += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
                    }
                }
            }
            // The count is total units, not lines: quantities 2 and 3 show 5.
            int quantity = 0;
            for (OrderItem orderItem : activity.orderItems) {
                quantity += orderItem.getQuantity();
            }
            tvAmountBasket.setText("" + quantity);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, totalAmount));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new service and RestTemplate on each call and queries on a background thread;
     * onPostExecute runs back on the UI thread, where views may be touched.
     */
    private void getBranches() {
        final BranchService branchService = new BranchService();

        RestTemplate restTemplate = new RestTemplate();
        branchService.setRestTemplate(restTemplate);

        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                Collection<Branch> branches = null;
                // Any exception is caught and leaves branches null, which onPostExecute reports
                // with a toast.
                try {
                    branches = branchService.getBranchesWithDeliveryZoneType(activity.company.getDeliveryZoneType(),
                            postCodeSearch,
                            postCodeSearch,
                            strCity,
                            strArea, Constants.COMPANY_ID, StoreListDialog.LIMIT, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return branches;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // An empty but non-null result is not treated as an error: it reaches getStores,
                // which shows the no-stores message.
                if (branches != null) {
                    getbranch(branches);
                    getStores(branches);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Uses the argument only for its size, while the adapter is built from branchesAll, so
     * getbranch must run first; the progress dialog is closed in both outcomes.
     */
    private void getStores(Collection<Branch> branches) {
        if (branches.size() > 0) {
            lnNoStores.setVisibility(View.GONE);
            adapter = new NewSelectStoreAdapter(getActivity(), branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, false);
            GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
            listView.setLayoutManager(mLayoutManager);
            // Old decorations are removed first so repeated calls through updateBranches do not
            // stack the spacing.
            while (listView.getItemDecorationCount() > 0) {
                listView.removeItemDecorationAt(0);
            }
            listView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(adapter);
            listView.setHasFixedSize(false);
            mProgressBar.cancel();
        } else {
            lnNoStores.setVisibility(View.VISIBLE);
            tvNoStore.setText("No Restaurant for name entered");
            mProgressBar.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Back and search-again both just close the dialog; the basket bar opens BasketDialog as a
        // child fragment on the current order items.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            BasketDialog dialog = new BasketDialog(activity.orderItems);
            dialog.show(getChildFragmentManager(), "");
        }
    }

    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int numberOfItems = listAdapter.getCount();
        int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();

        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
            View item = listAdapter.getView(itemPos, null, listView);
            if (item != null) {
                item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), 0);
                totalItemsHeight += item.getMeasuredHeight();
            }
        }

        int totalDividerHeight = listView.getDividerHeight() * (numberOfItems - 1);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalItemsHeight + totalDividerHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Returns the live static list itself, so callers see additions and removals as they happen.
     */
    public static List<NewSelectStoreWithLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Callers must wait until the view exists, and getStores cancels mProgressBar, so a progress
     * dialog must already have been created.
     */
    public void updateBranches(Collection<Branch> branchesAll) {
        listView.setAdapter(null);

        getbranch(branchesAll);
        getStores(branchesAll);
    }

    /**
     * Each isProviderEnabled call is guarded on its own, so a failure on one provider counts that
     * provider as off without affecting the other.
     */
    private void checkGpsEnable() {
        boolean gpsIsEnable = false;
        boolean networkIsEnable = false;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsIsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            networkIsEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        // With both providers off, the progress dialog is closed and the user chooses: Allow opens
        // the system location settings with request code 1, and Don't Allow loads branches without
        // reading a location.
        if (!gpsIsEnable && !networkIsEnable) {
            mProgressBar.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Allow \"" + activity.getResources().getString(R.string.app_name) + "\" to access your location while you use the app");
            builder.setCancelable(false);
            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1);
                }
            });
            builder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mProgressBar = new ProgressDialog(activity);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage("Waiting ...");
                    mProgressBar.show();

                    getBranches();
                }
            });
            builder.show();
        } else {
            // GPSTracker supplies the location; if it returns null, getbranch leaves the order
            // unsorted.
            GPSTracker gpsTracker = new GPSTracker(activity);
            mLastLocation = gpsTracker.getLocation();

            getBranches();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the settings request code. The result code is ignored because the providers are
        // checked again after a 5 s wait, which can bring the prompt back if location is still
        // off.
        if (requestCode == 1) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage("Waiting ...");
            mProgressBar.show();

            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    checkGpsEnable();
                }
            }.start();
        }
    }

    /**
     * Scales by screen density and rounds: 5 dp is 10 px at density 2.0, and 13.125 rounds to 13
     * at density 2.625.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
