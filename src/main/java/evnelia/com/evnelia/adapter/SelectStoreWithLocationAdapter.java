/*
 * Shows a list of branches for a searched location, one row per branch with logo, name, address
 * text, open or closed state, distance, post code, delivery fee and minimum order. The fee and
 * minimum order come from the branch's delivery zones, matched in one of three ways chosen by the
 * company's delivery zone type: ZIPCODE2 matches by outward code, CITYAREA by city and area, and
 * ZIPCODE by the full post code. Tapping a row fetches the full branch in the background behind a
 * progress dialog. It then stores the branch on the activity and opens a dialog fragment for it.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.service.api.v1.BranchService;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.util.Util;

public class SelectStoreWithLocationAdapter extends BaseAdapter {

	private Context context;
	private Collection<Branch> branches;
	private Company company;
	/**
	 * Recreated on each branch fetch and cancelled in that fetch's onPostExecute.
	 */
	private ProgressDialog mProgressBar;
	/**
	 * Overwritten while binding each row, so it holds the logo URL of the row bound last.
	 */
	private String locationWebLogoUrl;
	/**
	 * The searched post code, read in both ZIPCODE and ZIPCODE2 modes; strCity and strArea are
	 * read in CITYAREA mode.
	 */
	private String postCodeSearch = "";
	private String strCity = "";
	private String strArea = "";
	private MainActivity activity;
	private ListView listView;
	/**
	 * Indexed by row position, so it must hold one entry per branch in the collection's iteration
	 * order.
	 */
	private float[] distances;
	private Transformation transformation;

	public SelectStoreWithLocationAdapter(Context context, Collection<Branch> branches,
			Company company, String postCodeSearch, String strCity,
			String strArea, MainActivity activity, ListView listView,
			float[] distances) {
		// Built once and shared by every Picasso load, giving logos 10dp rounded corners with no
		// border.
		transformation = new RoundedTransformationBuilder()
				.borderColor(Color.BLACK)
				.borderWidthDp(0)
				.cornerRadiusDp(10)
				.oval(false)
				.build();
		this.context = context;
		this.branches = branches;
		this.company = company;
		this.postCodeSearch = postCodeSearch;
		this.strCity = strCity;
		this.strArea = strArea;
		this.activity = activity;
		this.listView = listView;
		this.distances = distances;
	}

	@Override
	public int getCount() {
		return (branches == null ? 0 : branches.size());
	}

	@Override
	public Branch getItem(int position) {
		// Copies the collection to a new array on each call, so position must be below getCount.
		return (Branch) branches.toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A row is inflated and its views are found only when no recycled view is given; otherwise
		// the cached holder is read from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_store_with_location, parent, false);
			viewHolder.imgLogo = convertView.findViewById(R.id.img_picture);
			viewHolder.tvName = convertView.findViewById(R.id.tv_name);
			viewHolder.tvAddress = convertView.findViewById(R.id.tv_address);
			viewHolder.tvDeliveryFee = convertView.findViewById(R.id.tv_delivery_fee);
			viewHolder.tvMinOrder = convertView.findViewById(R.id.tv_min_order);
			viewHolder.tvPostCode = convertView.findViewById(R.id.tv_post_code);
			viewHolder.tvIsOpen = convertView.findViewById(R.id.tv_is_open);
			viewHolder.tvDistance = convertView.findViewById(R.id.tv_distance);
			viewHolder.lnDeliveryFee = convertView.findViewById(R.id.ln_delivery_fee);
			viewHolder.lnMinOrder = convertView.findViewById(R.id.ln_min_order);
			viewHolder.lnDistance = convertView.findViewById(R.id.ln_distance);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if ("SAMPLE STORE".equals("CLIENT ONE")) {
			Util.overrideFonts(context, convertView);
		}
		// Util.checkBranchOpen decides the label, with green for Open and red for Closed.
		if (Util.checkBranchOpen(getItem(position))) {
			viewHolder.tvIsOpen.setText("Open");
			viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.green));

		} else {
			viewHolder.tvIsOpen.setText("Closed");
			viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.red));
		}
		if (distances != null) {
			// The float is joined to the unit as text, so a distance of 1.5 shows as "1.5mi".
			viewHolder.tvDistance.setText(distances[position] + "mi");
		} else{
			viewHolder.tvDistance.setText("unknow");
		}
		// Stays true only if every service has the COLLECTION order type. An empty services
		// collection also leaves it true.
		boolean isCollection = true;

		if (getItem(position).getServices() != null){
			for (Service service :  getItem(position).getServices()){
				if (!service.getOrderType().equals("COLLECTION")){
					isCollection = false;
					break;
				}
			}
			if (isCollection){
				// INVISIBLE here keeps the layout space, while GONE removes it. The other branch
				// shows both rows again, so a recycled row does not keep its earlier state.
				viewHolder.lnDeliveryFee.setVisibility(View.INVISIBLE);
				viewHolder.lnMinOrder.setVisibility(View.GONE);
			} else{
				viewHolder.lnDeliveryFee.setVisibility(View.VISIBLE);
				viewHolder.lnMinOrder.setVisibility(View.VISIBLE);
			}
		}
		Collection<PaymentMethod> paymentMethods = getItem(position).getPaymentMethods();
		List<String> listOderType = new ArrayList<String>();
		List<String> listPayType = new ArrayList<String>();
		if (paymentMethods != null) {
			for (int i = 0; i < paymentMethods.size(); i++) {
				PaymentMethod paymentMethod = (PaymentMethod) paymentMethods
						.toArray()[i];
				String orderType = paymentMethod.getOrderType();
				String payType = paymentMethod.getPaymentType();
				if (!listOderType.contains(orderType)) {
					listOderType.add(orderType);
				}
				if (!listPayType.contains(payType)) {
					listPayType.add(payType);
				}
			}
		}
		StringBuffer cuisineTypeString = new StringBuffer();
		if ("RESTAURANT".equals("PORTAL")) {
			Collection<CuisineType> cuisineTypes = getItem(position)
					.getCuisineTypes();
			for (int i = 0; i < cuisineTypes.size(); i++) {
				cuisineTypeString.append(((CuisineType) cuisineTypes
						.toArray()[i]).getName());
				if (i != cuisineTypes.size() - 1) {
					cuisineTypeString.append(", ");
				}
			}
		}
		if ("SAMPLE STORE".equals("CLIENT FOUR") || "SAMPLE STORE".equals("CLIENT FIVE") || "SAMPLE STORE".equals("CLIENT SIX")
				|| "SAMPLE STORE".equals("CLIENT SEVEN") || "SAMPLE STORE".equals("CLIENT EIGHT") || "SAMPLE STORE".equals("CLIENT NINE")) {
			if (getItem(position).getAddressLine2().equals("")) {
				cuisineTypeString
				.append(getItem(position).getAddressLine1()
						+ ", "
						+ getItem(position).getPostCode());
			} else {
				cuisineTypeString
				.append(getItem(position).getAddressLine1()
						+ ", "
						+ getItem(position).getAddressLine2()
						+ ", "
						+ getItem(position).getPostCode());
			}
		}
		if ("SAMPLE STORE".equals("CLIENT EIGHT")) {
			viewHolder.lnMinOrder.setVisibility(View.GONE);
			viewHolder.lnDistance.setVisibility(View.GONE);
		}
		if (getItem(position).getLocationWebLogoUrl() != null) {
			locationWebLogoUrl = getItem(position)
					.getLocationWebLogoUrl();
			// A missing or empty URL hides the logo, so a recycled row does not keep the state
			// it had before.
			if (locationWebLogoUrl.isEmpty()
					|| locationWebLogoUrl.length() <= 0) {
				viewHolder.imgLogo.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.imgLogo.setVisibility(View.VISIBLE);
				// Picasso shows no_image while loading and again if the load fails, then applies
				// the rounded-corner transformation.
				Picasso.with(context).load(locationWebLogoUrl)
						.transform(transformation)
						.placeholder(R.drawable.no_image)
						.error(R.drawable.no_image).into(viewHolder.imgLogo);
			}
		} else {
			viewHolder.imgLogo.setVisibility(View.INVISIBLE);
		}
		viewHolder.tvName.setText(String.valueOf(getItem(position).getName()));
		viewHolder.tvAddress.setText(cuisineTypeString);

		// ZIPCODE2 compares outward codes. For a search of "SW1A 1AA", the outward code is "SW1A"
		// and the second part is "1". The fee uses both parts, and the minimum order uses only
		// "SW1A".
		if (company.getDeliveryZoneType().equals("ZIPCODE2")) {
			String postCodeOutCode = getOutCodeFromPostCode(getItem(position)
					.getPostCode());
			viewHolder.tvPostCode.setText(postCodeOutCode);

			String searchPostCodeOutCode = getOutCodeFromPostCode(postCodeSearch);
			String secondPartCode = getSecondPartCodeFromPostCode(postCodeSearch);
			String deliveryFeeStr = getDeliveryCharge(searchPostCodeOutCode,
					secondPartCode, getItem(position).getDeliveryZones());
			viewHolder.tvDeliveryFee.setText(deliveryFeeStr);

			String minDeliveryAmountStr = getMinDeliveryAmount(
					searchPostCodeOutCode, getItem(position).getDeliveryZones());
			viewHolder.tvMinOrder.setText(minDeliveryAmountStr);
		}
		else {

			// CITYAREA finds the zone whose city and area both match the search, ignoring case.
			if (company.getDeliveryZoneType().equals("CITYAREA")) {
				viewHolder.tvPostCode.setVisibility(View.GONE);
				DeliveryZone deliveryZone = getDeliveryZone(getItem(position), strCity, strArea);
				if (deliveryZone != null) {
					viewHolder.tvPostCode.setText(deliveryZone.getArea());
					double deliveryFee = deliveryZone.getDeliveryFee().doubleValue();
					// A fee of exactly 0 is shown as FREE; any other amount is formatted in the
					// company's currency.
					String deliveryFeeStr = (deliveryFee == 0) ? "FREE"
							: Util.convertStringCurrencyFomatter(company,
							deliveryFee);
					viewHolder.tvDeliveryFee.setText(deliveryFeeStr);

					double minimumDeliveryAmount = deliveryZone
							.getMinimumDelivery();
					String minDeliveryAmountStr = Util
							.convertStringCurrencyFomatter(company,
									minimumDeliveryAmount);
					viewHolder.tvMinOrder.setText(minDeliveryAmountStr);
				} else {
					// With no matching zone, the fee and minimum order texts are cleared so a
					// recycled row shows none of its old values.
					viewHolder.tvDeliveryFee.setText("");
					viewHolder.tvMinOrder.setText("");
				}
			} else {
				// ZIPCODE needs the zone's full zip code to equal the searched post code, ignoring
				// case.
				if (company.getDeliveryZoneType().equals("ZIPCODE")) {
					viewHolder.tvPostCode.setText(getItem(position)
							.getPostCode());
					DeliveryZone deliveryZone = getDeliveryZone(getItem(position),
							postCodeSearch);
					if (deliveryZone != null) {
						double deliveryFee = deliveryZone.getDeliveryFee().doubleValue();
						String deliveryFeeStr = (deliveryFee == 0) ? "FREE"
								: Util.convertStringCurrencyFomatter(company,
								deliveryFee);
						viewHolder.tvDeliveryFee.setText(deliveryFeeStr);;

						double minimumDeliveryAmount = deliveryZone
								.getMinimumDelivery();
						String minDeliveryAmountStr = Util
								.convertStringCurrencyFomatter(company,
										minimumDeliveryAmount);
						viewHolder.tvMinOrder.setText(minDeliveryAmountStr);
					}
				}
			}
		}
		// The anonymous listener needs a final reference to the row so it can disable and
		// re-enable it.
		final View finalView = convertView;
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tapped list branch is stored at once; a successful fetch replaces it with
				// the fully loaded branch.
				activity.branch = getItem(position);
				findBranchByID(getItem(position));
				// Block repeated taps while the branch is being loaded
				finalView.setEnabled(false);
				// The row is re-enabled after 2500 ms whether or not the fetch has finished.
				finalView.postDelayed(new Runnable() {

					@Override
					public void run() {
						finalView.setEnabled(true);
					}
				}, 2500);
			}
		});

		return convertView;
	}

	/**
	 * Shows a non-cancelable wait dialog and fetches the branch by id with a new RestTemplate off
	 * the main thread. On the main thread it then closes the dialog and either opens the branch
	 * dialog or shows an error toast.
	 */
	private void findBranchByID(final Branch branch) {
		mProgressBar = new ProgressDialog(activity);
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(activity.getResources().getString(
				R.string.alert_waiting));
		mProgressBar.show();
		final BranchService service = new BranchService();
		service.setRestTemplate(new RestTemplate());
		AsyncTask<Void, Void, Branch> task = new AsyncTask<Void, Void, Branch>() {

			@Override
			protected Branch doInBackground(Void... params) {
				try {
					// Any exception is printed and turned into a null result, which onPostExecute
					// reports as "Response Error".
					return service.findBranchByID(false, branch.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Branch result) {
				if (result != null) {
					mProgressBar.cancel();
					activity.branch = result;
					Branch mBranch = null;
					Integer reviewCount = null;
					Double averageReviewScore = null;
					// Branches with reviews pass their review count and average score to the
					// dialog; other branches get the branch alone.
					if (result.getHasReviews()) {
						mBranch = result;
						// Metadata entries are matched by parameter name, and a later entry with
						// the same name overwrites an earlier one. The values must be numeric text
						// for Integer.valueOf and Double.valueOf.
						for (LocationMetaData item : result.getLocationMetaDatas()) {
							if (item.getParamName().equals("reviewCount"))
								reviewCount = Integer.valueOf(item.getParamValue());
							if (item.getParamName().equals("averageReviewScore"))
								averageReviewScore = Double.valueOf(item.getParamValue());
						}
						if (!"SAMPLE STORE".equals("CLIENT TEN")) {
							new StoreDialog(mBranch, reviewCount, averageReviewScore)
									.show(activity.getSupportFragmentManager(), "store_dialog");
						} else {
							new MenuDialog(mBranch, reviewCount, averageReviewScore)
									.show(activity.getSupportFragmentManager(), "store_dialog");
						}
					} else {
						mBranch = result;
						if (!"SAMPLE STORE".equals("CLIENT TEN")) {
							new StoreDialog(mBranch)
									.show(activity.getSupportFragmentManager(), "store_dialog");
						} else {
							new MenuDialog(mBranch)
									.show(activity.getSupportFragmentManager(), "store_dialog");
						}
					}
				} else {
					Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT)
							.show();
					mProgressBar.cancel();
				}
			}
		};
		task.execute();
	}

	class ViewHolder {
		ImageView imgLogo;
		TextView tvName, tvAddress, tvDeliveryFee, tvMinOrder, tvPostCode, tvIsOpen, tvDistance;
		LinearLayout lnDeliveryFee, lnMinOrder, lnDistance;
	}

	/**
	 * Every zone is checked without breaking, so the last zone whose zip code matches, ignoring
	 * case, is returned, or null if none match. postCode must not be null.
	 */
	private DeliveryZone getDeliveryZone(Branch branch, String postCode) {
		DeliveryZone deliveryZone = null;
		for (DeliveryZone item : branch.getDeliveryZones()) {
			if (item.getZipCode().toLowerCase().equals(postCode.toLowerCase()))
				deliveryZone = item;
		}
		return deliveryZone;
	}

	/**
	 * Returns the last zone whose area and city both match, ignoring case, or null when none do.
	 */
	private DeliveryZone getDeliveryZone(Branch branch, String city,
			String area) {
		DeliveryZone deliveryZone = null;
		for (DeliveryZone item : branch.getDeliveryZones()) {
			if (item.getArea().toLowerCase().equals(area.toLowerCase())
					&& item.getCity().toLowerCase().equals(city.toLowerCase()))
				deliveryZone = item;
		}
		return deliveryZone;
	}

	/**
	 * Takes the minimum order from the first zone whose outward code matches, ignoring case. Zones
	 * with no outward code are skipped. If nothing matches, a formatted amount of 0 is returned.
	 */
	private String getMinDeliveryAmount(String postCodeOutCode,
			Collection<DeliveryZone> deliveryZones) {
		double minDeliveryAmount = 0;
		for (DeliveryZone item : deliveryZones) {
			if (item.getFirstPartZipCode() != null && item.getFirstPartZipCode().toLowerCase()
					.equals(postCodeOutCode.toLowerCase())) {
				minDeliveryAmount = item.getMinimumDelivery();
				break;
			}
		}
		return Util.convertStringCurrencyFomatter(company, minDeliveryAmount);
	}

	/**
	 * Prefers the first zone matching both the outward code and the inward code's first character.
	 * For example, "SW1A" and "1" pick a zone with parts SW1A and 1 before one with SW1A and 2.
	 * Each zone must have both parts set.
	 */
	private String getDeliveryCharge(String postCodeOutCode,
			String secondPartCode, Collection<DeliveryZone> deliveryZones) {
		double deliveryCharge = 0;
		boolean hasMatch = false;
		for (DeliveryZone item : deliveryZones) {
			String firstPart = item.getFirstPartZipCode();
			String secondPart = item.getSecondPartZipCode();
			if (firstPart.toLowerCase().equals(postCodeOutCode.toLowerCase())) {
				// Both sides are lowercased, so the match ignores case.
				if (secondPart.toLowerCase().equals(secondPartCode.toLowerCase())) {
					deliveryCharge = item.getDeliveryFee().doubleValue();
					hasMatch = true;
					break;
				}
			}
		}
		// Fall back to the first zone matching only the outward code
		if (!hasMatch) {
			for (DeliveryZone item : deliveryZones) {
				String firstPart = item.getFirstPartZipCode();
				if (firstPart.toLowerCase().equals(postCodeOutCode.toLowerCase())) {
					deliveryCharge = item.getDeliveryFee().doubleValue();
					break;
				}
			}
		}
		// A charge of 0 becomes FREE, whether it came from a zone's fee or from no zone matching
		// at all.
		return (deliveryCharge == 0) ? "FREE" : Util
				.convertStringCurrencyFomatter(company, deliveryCharge);
	}

	/**
	 * Drops the last three characters and then removes spaces, so "SW1A 1AA" becomes "SW1A " and
	 * then "SW1A". Null or empty input gives an empty string.
	 */
	private String getOutCodeFromPostCode(String postCode) {
		String postCodeOut = "";
		if (postCode != null && !postCode.equals("")) {
			postCodeOut = postCode
					.substring(0, postCode.length() - 3 < postCode.length() ? postCode
							.length() - 3 : postCode.length()).replace(" ", "");
		}
		return postCodeOut;
	}

	/**
	 * After removing spaces, returns the first character of the inward code, three from the end,
	 * so "SW1A1AA" gives "1". The input must have at least 3 characters without spaces.
	 */
	private String getSecondPartCodeFromPostCode(String postCode) {
		String postCodeOut = "";
		if (postCode != null && !postCode.equals("")) {
			postCode = postCode.replace(" ", "");
			postCodeOut = postCode
					.substring(postCode.length() - 3, postCode.length() - 2)
					.replace(" ", "");
		}
		return postCodeOut;
	}
}
