/*
 * Binds a collection of reviews to list rows built from the item_review layout, each showing a
 * star rating, the comment, the customer name and the order date. getView inflates a row only when
 * no recycled view is given and caches its child views in a ViewHolder stored as the row's tag.
 * Rows are then rebound on every call. A review whose status is not ENABLED keeps its slot but is
 * hidden.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenix.core.model.Customer;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.api.v1.CustomerService;
import com.norlarex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.util.Util;

public class ReviewAdapter extends BaseAdapter {
	
	/**
	 * Rows are read by position through toArray, so row order follows the collection's iteration
	 * order; a null collection gives a count of zero.
	 */
	private Collection<Review> reviews;
	private Context context;
	
	public ReviewAdapter(Context context, Collection<Review> reviews){
		this.context = context;
		this.reviews = reviews;
	}
	
	@Override
	public int getCount() {
		return (reviews == null ? 0 : reviews.size());
	}

	@Override
	public Review getItem(int position) {
		// Each call copies the collection into a fresh array and indexes it, so position must be
		// below getCount.
		return (Review)reviews.toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated once and its child views are looked up once; recycled rows reuse
		// the holder from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);
			viewHolder.ratingBar = convertView.findViewById(R.id.rate_bar);
			// Keeping the rating bar unfocusable leaves focus and item clicks with the list row.
			viewHolder.ratingBar.setFocusable(false);
			viewHolder.tvComment = convertView.findViewById(R.id.tv_comment);
			viewHolder.tvName = convertView.findViewById(R.id.tv_name);
			viewHolder.tvOrderDate = convertView.findViewById(R.id.tv_order_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if ("SAMPLE STORE".equals("CLIENT ONE"))
			Util.overrideFonts(context, convertView);
		if ("SAMPLE STORE".equals("CLIENT TWO"))
			Util.overrideFontsBodoni(context, convertView);
		if ("SAMPLE STORE".equals("CLIENT THREE"))
			Util.overrideFontsBaskerville(context, convertView);
		// Any status other than ENABLED hides the row with GONE, and the else branch restores it
		// for recycled rows.
		if (!getItem(position).getStatus().equals("ENABLED")) {
			convertView.setVisibility(View.GONE);
		}else {
			convertView.setVisibility(View.VISIBLE);
		}
		// The rating is the mean of the three scores: for example, delivery 4, food 5 and value 3
		// give 12 / 3 = 4.0 stars.
		float rate      = (getItem(position).getDeliveryService().floatValue() + getItem(position).getFoodQuality().floatValue() +
				getItem(position).getValueForMoney().floatValue()) / 3.0F;
		viewHolder.ratingBar.setRating(rate);
		viewHolder.tvComment.setText((getItem(position).getComment() != null) ? getItem(position).getComment() : "");
		// The name is written when it is present and cleared otherwise, so a recycled row does not
		// keep the previous review's name.
		if (getItem(position).getNameCustomer() != null && !getItem(position).getNameCustomer().equals("")) {
			viewHolder.tvName.setText(getItem(position).getNameCustomer());
		} else {
			viewHolder.tvName.setText("");
		}
		if (getItem(position).getOrderDate() != null && !getItem(position).getOrderDate().equals("")) {
			// The order date's text is parsed and formatted again with the same pattern, so only
			// the year-month-day part is shown.
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			// If parsing fails, date keeps the current time set above, so today's date is shown.
			try {
				date = dt.parse(getItem(position).getOrderDate().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			viewHolder.tvOrderDate.setText(dt.format(date).toString());
		} else {
			viewHolder.tvOrderDate.setText("");
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so rebinding skips findViewById.
	 */
	class ViewHolder {
		RatingBar ratingBar;
		TextView tvComment, tvName, tvOrderDate;
	}

	private void getCustomer(final Review review){
		final CustomerService customerService = new CustomerService();
		customerService.setRestTemplate(new RestTemplate());
		AsyncTask<Void, Void, Customer> task = new AsyncTask<Void, Void, Customer>() {

			@Override
			protected Customer doInBackground(Void... params) {
				try {
					return customerService.findCustomerByID(review.getCustomerId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Customer result) {
				if (result != null) {
					review.setNameCustomer(result.getFirstName() + " " + result.getLastName());
					notifyDataSetChanged();
				}
			}
		};
		task.execute();
	}
}
