/*
 * Shows one branch's reviews as a paged list under a header with the review count and average
 * stars. Whenever the fragment becomes visible, getReviews fetches a page of LIMIT reviews in the
 * background. Each review then runs its own chain, getCustomer followed by getOrderDate, which
 * fills in the customer's first name and the order date. When the chain of the page's last element
 * finishes, the whole page goes to setReviews. setReviews appends the ENABLED reviews to
 * reviewsAll and advances offset, and it sets the flags the scroll listener checks before asking
 * for the next page.
 */
package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.selnenix.core.service.api.v1.ReviewService;
import com.norlarex.R;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.ReviewAdapter;
import evnelia.com.evnelia.util.Util;

/**
 * Lint is silenced because the fragment receives its data through a constructor with arguments
 * instead of a Bundle.
 */
@SuppressLint("ValidFragment")
public class FragmentReviewStore extends Fragment{
	private MainActivity activity;
	private Company company;
	private Branch branch;
	private LinearLayout lnNoReviews,lnRateTotal;
	private ListView listView;
	private ProgressBar proBar;
	private RatingBar ratingBarNumStar;
	private TextView tvCountReview,tvNumStar;
	private ProgressDialog mProgressBar;
	/**
	 * Total review count and average stars for the header; if either is null, init hides the
	 * header.
	 */
	private Integer count;
	private Double numStar;
	/**
	 * Page size; offset is the start index of the next page and grows by LIMIT for each non-empty
	 * page.
	 */
	private int LIMIT = 10;
	private int offset = 0;
	/**
	 * False while a request is in flight, and true again only after setReviews, so scrolling
	 * cannot start a second request meanwhile.
	 */
	private boolean isDataReturned = false;
	/**
	 * Set once a page returns fewer than LIMIT reviews.
	 */
	private boolean isLoadedAll = false;
	private boolean isRefreshing = false;
	/**
	 * Accumulates ENABLED reviews across all pages; each new adapter is built over this
	 * collection.
	 */
	private Collection<Review> reviewsAll = new LinkedList<Review>();
	private ReviewAdapter reviewAdapter;

	public FragmentReviewStore(){ }
	public FragmentReviewStore(Branch branch, Company company, Integer count, Double numStar) {
		this.company = company;
		this.branch = branch;
		this.count = count;
		this.numStar = numStar;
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

	/**
	 * Every time the page becomes visible, the next page is loaded behind a blocking dialog.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			getReviews(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_review_store,container,false);
		init(view);
		return view;
	}

	private void init(View view){
		lnNoReviews = (LinearLayout) view.findViewById(R.id.ln_no_reviews);
		lnRateTotal = (LinearLayout) view.findViewById(R.id.ln_rate_total);

		proBar = (ProgressBar) view.findViewById(R.id.pro_bar);
		ratingBarNumStar = (RatingBar) view.findViewById(R.id.rate_num_star);
		tvCountReview = (TextView) view.findViewById(R.id.tv_count_reviews);
		tvNumStar = (TextView) view.findViewById(R.id.tv_num_star);

		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(null);

		if("STORE ALPHA".equals("STORE BRAVO")){
			Util.overrideFonts(getActivity(), view);
		}
		if("STORE ALPHA".equals("STORE CHARLIE")){
			Util.overrideFontsBodoni(getActivity(), view);
		}
		if("STORE ALPHA".equals("STORE DELTA")){
			Util.overrideFontsBaskerville(getActivity(), view);
		}

		if(count != null && numStar != null){
			// At most two decimals, e.g. 4.3333 shows as "4.33 / 5" and 4.5 as "4.5 / 5".
			DecimalFormat decimalFormat = new DecimalFormat();
			decimalFormat.setMaximumFractionDigits(2);

			ratingBarNumStar.setRating(numStar.floatValue());
			tvCountReview.setText(getResources().getString(R.string.base_on)
					+ " " + count + " "
					+ getResources().getString(R.string.reviews));
			tvNumStar.setText(decimalFormat.format(numStar.floatValue()) + " / 5");
		}else{
			lnRateTotal.setVisibility(View.GONE);
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads more only when the adapter's last item is visible with its bottom inside
				// the list, e.g. position 9 of 10 items. The previous request must also have
				// returned, and more pages must remain.
				if ((listView.getAdapter() != null)
						&& (listView.getChildAt(listView.getChildCount() - 1) != null)
						&& (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1)
						&& (listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight())
						&& (isDataReturned)
						&& !isLoadedAll) {

					// Load-more shows the inline spinner instead of the dialog.
					proBar.setVisibility(View.VISIBLE);
					getReviews(true);
				}
			}
		});
	}

	/**
	 * The dialog is created only for non-load-more calls, so a later load-more cancels the dialog
	 * created by the first load.
	 */
	private void getReviews(boolean isLoadMore){
		isDataReturned = false;
		if(!isLoadMore) {
			mProgressBar = new ProgressDialog(activity);
			mProgressBar.setCancelable(false);
			mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
			mProgressBar.show();
		}

		final ReviewService reviewService = new ReviewService();
		reviewService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Collection<Review>>() {
			@Override
			protected Collection<Review> doInBackground(Void... arg0) {
				try {
					// Any exception becomes null, which onPostExecute reports as an error.
					return reviewService.findReviews(offset, LIMIT, company.getId(), branch.getId());
				}catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			// After a failure isDataReturned stays false, so scrolling requests nothing more until
			// the fragment becomes visible again.
			protected void onPostExecute(Collection<Review> reviews) {
				if (reviews!=null){
					getCustomerAll(reviews);
				}else{
					if(!isLoadMore)mProgressBar.cancel();
					proBar.setVisibility(View.GONE);
					Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Starts one concurrent lookup chain per review on the page.
	 */
	private void getCustomerAll(Collection<Review> reviews){
		for(final Review review : reviews){
			getCustomer(review,reviews);
		}

		// An empty page has no chain to finish, so it is handed to setReviews here.
		if(reviews.size() == 0){
			setReviews(reviews);
		}
	}

	private void getCustomer(final Review review,final Collection<Review> reviews) {
		final CustomerService customerService = new CustomerService();
		customerService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Customer>() {
			@Override
			protected Customer doInBackground(Void... arg0) {
				try {
					return customerService.findCustomerByID(review.getCustomerId());
				}catch (Exception e) {
					e.printStackTrace();
                    return null;
				}
			}
			protected void onPostExecute(Customer customer) {

				// A failed customer lookup leaves the name unset, but the chain still continues to
				// the order date.
				if (customer!=null){
					review.setNameCustomer(customer.getFirstName());
				}

				getOrderDate(review,reviews);
			}
		}.execute();
	}

	private void getOrderDate(final Review review,final Collection<Review> reviews) {
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, CustomerOrder>() {
			@Override
			protected CustomerOrder doInBackground(Void... arg0) {
				try {
					// Fetches the review's order with "orderitems" as the second argument; only
					// its order date is used.
					return customerOrderService.findCustomerOrderByID(review.getCustomerOrderId(), "orderitems");
				}catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			protected void onPostExecute(CustomerOrder customerOrder) {
				if(customerOrder != null){
					review.setOrderDate(customerOrder.getOrderDate());
				}
				// the last review of the page triggers the list update
				if(review.getId() == ((Review)reviews.toArray()[reviews.size()-1]).getId()){
					setReviews(reviews);
				}
			}
		}.execute();
	}

	/**
	 * Example: a first page of 10 reviews with 8 ENABLED puts 8 into reviewsAll, moves offset from
	 * 0 to 10 and selects position 0. A second page of 4 reviews moves offset to 20, sets
	 * isLoadedAll and selects position 10.
	 */
	private void setReviews(Collection<Review> reviews){
		proBar.setVisibility(View.GONE);

		if(reviews.size() > 0){
			for(Review review : reviews){
				// Each review's status must be non-null, since equals is called on it.
				if(review.getStatus().equals("ENABLED")){
					reviewsAll.add(review);
				}
			}

			offset = offset + LIMIT;
			isLoadedAll = (reviews.size() < LIMIT);
			isDataReturned = true;
			isRefreshing = false;
			lnNoReviews.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			reviewAdapter = new ReviewAdapter(activity, reviewsAll);
			listView.setAdapter(reviewAdapter);
			// Scrolls to offset minus LIMIT, the number of reviews requested before this page.
			listView.setSelection(offset-LIMIT);
			mProgressBar.cancel();
		}else{
			// If the first page is empty, the no-reviews panel appears. An empty later page leaves
			// isDataReturned false, which stops further loading.
			if(reviewsAll.size() == 0){
				isDataReturned = true;
				lnNoReviews.setVisibility(View.VISIBLE);
				mProgressBar.cancel();
			}else{
				mProgressBar.cancel();
			}
		}
	}
}
