/*
 * Builds the header, empty-state panel and basket bar shared by the store lists. It loads branches
 * from BranchService on a background AsyncTask and shows them through setAdapter, which each
 * subclass fills with its own list and adapter. A timer in onCreateView starts the load, and
 * results pass through getBranches, onBranches, updateBranches and showBranches; subclasses
 * override onBranches or updateBranches to change that path. offset, isLoading and branchesFilters
 * are state shared with subclasses, and the search terms survive recreation through the saved
 * state.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * What the store lists share: they list the branches that serve the searched post code, or city
 * and area, LIMIT at a time from offset. The filters button opens FiltersCuisinesDialog over the
 * loaded branches; its result comes back through updateBranches.
 */
@SuppressLint("ValidFragment")
abstract class StoreListDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Page size sent with each request. The paging subclass also reads a page shorter than this as
     * the last one.
     */
    protected static final int LIMIT = 15;

    protected MainActivity activity;
    private ImageView imgBack, imgFilters;
    private TextView tvTitle, tvNoStore, tvAmountBasket, tvBasket;
    private LinearLayout lnNoStores, lnBasket;
    private ProgressBar proBar;
    protected View listView;
    private ProgressDialog mProgressBar;
    /**
     * The branches handed to the filters dialog. onBranches replaces it in the base class, while
     * the paging subclass appends each page to it.
     */
    protected Collection<Branch> branchesFilters = new LinkedList<>();
    protected String postCodeSearch = "";
    protected String strCity = "";
    protected String strArea = "";
    /**
     * getBranches reads this both as the request offset and to tell the first page (0) from later
     * ones. Only the paging subclass advances it.
     */
    protected int offset = 0;
    /**
     * True from the start of getBranches until its result arrives on the main thread. The paging
     * subclass's scroll listener checks it so that requests do not overlap.
     */
    protected boolean isLoading = false;

    /**
     * The framework uses the empty constructor when it recreates the dialog; onCreate then
     * restores the search terms from the saved state.
     */
    StoreListDialog() {
    }

    StoreListDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    /** Adds this dialog to, or removes it from, its class's list of open instances. */
    protected abstract void track(boolean open);

    protected abstract int layoutId();

    /** Finds the list view in the dialog's view, as listView. */
    protected abstract void bindList(View view);

    /**
     * showBranches calls this only for a non-empty collection, and again each time results are
     * shown, so each call replaces the previous adapter.
     */
    protected abstract void setAdapter(Collection<Branch> branches);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        track(true);
        // Restores what onSaveInstanceState wrote, since a rebuilt dialog comes through the empty
        // constructor with empty search terms.
        if (savedInstanceState != null) {
            postCodeSearch = savedInstanceState.getString("postCodeSearch");
            strCity = savedInstanceState.getString("strCity");
            strArea = savedInstanceState.getString("strArea");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("postCodeSearch", postCodeSearch);
        outState.putString("strCity", strCity);
        outState.putString("strArea", strArea);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        track(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        track(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // The subclass layout must carry every id looked up below, plus list_view for bindList.
        View view = inflater.inflate(layoutId(), container, false);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgFilters = (ImageView) view.findViewById(R.id.img_filters);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);
        proBar = (ProgressBar) view.findViewById(R.id.pro_bar);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        // listView must be bound before any results arrive, since showBranches uses it on both
        // sides of its check.
        bindList(view);

        // With no post code, the title joins area and city: area "Area" and city "City" give "Area
        // City".
        tvTitle.setText(postCodeSearch.length() > 0 ? postCodeSearch : strArea + " " + strCity);
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }
        imgBack.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        setBasket();

        // Loads once the dialog is on screen, so the progress dialog shows above it; a dialog closed
        // before then loads nothing.
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (isAdded()) {
                    getBranches();
                }
            }
        }.start();
        return view;
    }

    /**
     * The first page shows a progress dialog, later pages the progress bar under the list.
     */
    protected void getBranches() {
        isLoading = true;
        // An offset of 0 means the first page, which blocks the screen with a progress dialog. An
        // offset of 15 after one page means a later page, shown with the small bar under the list.
        final boolean isLoadMore = offset > 0;
        if (isLoadMore) {
            proBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // Runs off the main thread and asks for LIMIT branches starting at offset, so
                    // an offset of 30 asks for the 31st to 45th. Any exception becomes null, which
                    // onPostExecute reports as an error.
                    return branchService.getBranchesWithDeliveryZoneType(activity.company.getDeliveryZoneType(),
                            postCodeSearch, postCodeSearch, strCity, strArea, Constants.COMPANY_ID, LIMIT, offset);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // Cleared before the result is handed on, so code reached from onBranches can
                // start the next load.
                isLoading = false;
                if (isLoadMore) {
                    proBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.cancel();
                }
                // null only means the request failed. An empty collection counts as success and
                // reaches showBranches as the no-stores message.
                if (branches != null) {
                    onBranches(branches, isLoadMore);
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /** A loaded page: the lists that load one page show it. */
    protected void onBranches(Collection<Branch> branches, boolean isLoadMore) {
        // The base class keeps the latest page as the filters' source, replacing anything loaded
        // before.
        branchesFilters = branches;
        updateBranches(branches);
    }

    /**
     * Also called from outside with the filters' result. It leaves branchesFilters alone, so
     * reopening the filters still starts from the loaded branches.
     */
    public void updateBranches(Collection<Branch> branches) {
        showBranches(branches);
    }

    /**
     * Shows the given branches, or the "no stores" message for the company's delivery zone type
     * when there are none.
     */
    protected void showBranches(Collection<Branch> branches) {
        if (branches.size() > 0) {
            lnNoStores.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setAdapter(branches);
        } else {
            listView.setVisibility(View.GONE);
            lnNoStores.setVisibility(View.VISIBLE);
            // The message depends on the delivery zone type: "ZIPCODE", "ZIPCODE2" and "CITYAREA"
            // each have their own, and any other type gets the generic one.
            String type = activity.company.getDeliveryZoneType();
            if (type.equals("ZIPCODE")) {
                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_zipcode));
            } else if (type.equals("ZIPCODE2")) {
                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_zipcode2));
            } else if (type.equals("CITYAREA")) {
                tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_cityarea));
            } else {
                tvNoStore.setText(getResources().getString(R.string.no_stores));
            }
        }
    }

    /**
     * The bar shows the number of units in the basket and its total; it is hidden while the basket
     * is empty.
     */
    public void setBasket() {
        // Counts units, not lines: two items with quantities 2 and 3 show 5, next to the total
        // formatted by Util.
        if (activity.orderItems.size() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int quantity = 0;
            for (OrderItem orderItem : activity.orderItems) {
                quantity += orderItem.getQuantity();
            }
            tvAmountBasket.setText(quantity + "");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, Util.getTotalPrice(activity.orderItems)));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both dialogs open as children of this one, through its child fragment manager. The
        // filters dialog gets branchesFilters as they were loaded.
        if (v == imgBack) {
            dismiss();
        } else if (v == imgFilters) {
            new FiltersCuisinesDialog(branchesFilters).show(getChildFragmentManager(), "");
        } else if (v == lnBasket) {
            new BasketDialog(activity.orderItems).show(getChildFragmentManager(), "");
        }
    }
}
