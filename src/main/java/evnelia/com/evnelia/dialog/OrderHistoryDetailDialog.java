/*
 * Shows one customer order in a dialog: the branch, the customer and address, each ordered item
 * with its options and line price, the charges, taxes and totals, and the order's confirmation
 * status. The order, branch and customer come in through a constructor and are written to the
 * Bundle as JSON, so a recreated dialog can restore them in onCreate. onCreateView binds the views
 * in init, and setData then fills them. When the branch uses order confirmation and the order is
 * pending, setData also starts a background thread that fetches the order by transaction id every
 * 45 seconds and redraws the status through setStatus; onDestroy interrupts that thread. The
 * buttons lead to calling or emailing support, live chat, a review, the MPESA popup and a reorder
 * flow that loads the branch menu and the current product before opening a basket dialog.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.MenuService;
import com.selnenix.core.service.ProductService;
import com.google.gson.Gson;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.listener.ChangeStatusListener;
import evnelia.com.evnelia.util.Util;

/**
 * Lint's fragment-constructor check is suppressed because the dialog takes its data through
 * constructors. The system still recreates it through the empty one, which is why onCreate
 * restores the state from the Bundle.
 */
@SuppressLint("ValidFragment")
public class OrderHistoryDetailDialog extends DialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Host activity, cast in onCreateView. setData, init and the click handlers read its company,
	 * language, customer and basket, so the host must be a MainActivity.
	 */
	private MainActivity activity;
	
	private FrameLayout frTitle;
	
	private ImageView imgBike;
	private ImageView imgBack;
	private ImageView imgLogo;
	/**
	 * Shown in place of tvStatus when the branch does not use order confirmation or the order is
	 * auto-confirmed.
	 */
	private ImageView imgProcessed;
	
	private TextView tvName;
	private TextView tvOrderDate;
	private TextView tvOrderHour;
	private TextView tvPriceTotal;
	private TextView tvStatus;
	private TextView tvDeliveryFrom;
	private TextView tvDeliveryTo;
	private TextView tvPhone;
	private TextView tvAddress1;
	private TextView tvAddress2;
	private TextView tvAddressBranch;
	private TextView tvCityCountry;
	private TextView tvSpecial;
	private TextView tvSpecialTitle;
	private TextView tvPostCode;
	private TextView tvCustomerPhone;
	private TextView tvTransId;
	private TextView tvSubTotal;
	private TextView tvDeliveryCharge;
	private TextView tvOrderDiscount;
	private TextView tvStringTime;
	private TextView tvEstimateTime;
	private TextView tvAllergy;
	private TextView tvPaymentMethod;
	private TextView tvOrderTime;
	private TextView tvTotal;
	private TextView tvSurCharge;
	
	private LinearLayout lnDeliveryCharge;
	private LinearLayout lnOrderDiscount;
	private LinearLayout lnSurCharge;
	/**
	 * lnContainerParent receives three children per ordered item in setData; lnContainer receives
	 * one row per matching tax in getTaxes.
	 */
	private LinearLayout lnContainerParent;
	private LinearLayout lnContainer;
	private LinearLayout lnAddressStore;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	
	private Button btnContactSupport;
	private Button btnLiveChat;
	private Button btnReorder;
	private Button btnReview;
	
	private Button btnMPESA;
	
	/**
	 * Set by the constructors and written to the Bundle in onSaveInstanceState; customerOrder is
	 * replaced whenever a status fetch returns a new order.
	 */
	private CustomerOrder customerOrder;
	private Branch branch;
	private Customer customer;
	/**
	 * True when the dialog opens right after an order was placed. In that case the basket is
	 * emptied once, and the back button reopens the order history instead of notifying a status
	 * change.
	 */
	private boolean isSendOrder = false;
	/**
	 * Running price of the item being drawn in setData. It is reset to the product price at the
	 * start of each item and raised by every option price.
	 */
	private double price = 0;
	
	private String locationWebLogoUrl;
	private ProgressDialog mProgressBar;
	/**
	 * Polling thread from loopCheckStatus; null until a pending order is shown, and interrupted in
	 * onDestroy.
	 */
	private Thread statusThread;
	
	/**
	 * Set by setStatus when the first status read was PENDING and a later fetch shows ACCEPTED or
	 * REJECTED; the back button reads it.
	 */
	private boolean isChangeStatus = false;
	
	/**
	 * Confirmation status at the time setData ran, kept so setStatus can tell a change from the
	 * starting value.
	 */
	private String statusFirst = "";
	
	/**
	 * Leaves every field at its default, so onCreate must restore them from the Bundle before
	 * onCreateView reads them.
	 */
	public OrderHistoryDetailDialog(){}
	
	public OrderHistoryDetailDialog(Branch branch, CustomerOrder customerOrder){
		this.branch = branch;
		this.customerOrder = customerOrder;
	}
	
	/**
	 * Used after placing an order. customer is kept so the back button can reopen the order
	 * history, and isSendOrder triggers the basket clear.
	 */
	public OrderHistoryDetailDialog(Branch branch, CustomerOrder customerOrder, Customer customer, boolean isSendOrder){
		this.branch = branch;
		this.customerOrder = customerOrder;
		this.customer = customer;
		this.isSendOrder = isSendOrder;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // The system recreates the dialog through the empty constructor; its order comes back from
        // the saved state.
        if (customerOrder == null && savedInstanceState != null) {
            // Each value is read back from the JSON written under the same key in
            // onSaveInstanceState; a field saved as null comes back as JSON null, which Gson turns
            // back into null.
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            customerOrder = new Gson().fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
            isSendOrder = savedInstanceState.getBoolean("isSendOrder");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("branch", new Gson().toJson(branch));
        // The order goes through the Gson built by Util instead of a plain one, so what onCreate
        // reads back is whatever that serializer wrote.
        outState.putString("customerOrder", Util.gsonWithoutItemOrders().toJson(customerOrder));
        outState.putString("customer", new Gson().toJson(customer));
        outState.putBoolean("isSendOrder", isSendOrder);
    }
	
    @Override
	public void onDestroy() {
        super.onDestroy();
        // Interrupting wakes the polling thread from its sleep with InterruptedException and it
        // returns, so no more fetches are posted to the activity.
        if (statusThread != null) {
        	statusThread.interrupt();
        }
    }
	
	@Override
    public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// getDialog() is null when the fragment is not shown as a dialog, so the fade animation is
		// only set when a window exists.
		if (getDialog() != null) {
			getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity)getActivity();
		
		// Starts the chat library with the key from resources before any visitor info is set. The
		// visitor is taken from the activity's customer, not from the customer passed to the
		// constructor.
		ZopimChat.init(getString(R.string.zopim_key));
		
		Customer customer = activity.customer;
		if (customer != null) {
			ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
	        .name(customer.getFirstName() + " " + customer.getLastName())
	        .email(customer.getEmail())
	        .phoneNumber(customer.getPhone())
	        .build());
		} else {
			Toast.makeText(getActivity(), "Cannot setup chat, please try it later.", Toast.LENGTH_SHORT).show();
		}
		
		// init has to run before setData, because setData writes into the views that init looks up
		// and relies on activity being set above.
		View view = inflater.inflate(R.layout.dialog_history_order_details, container, false);
		
		init(view);
		setData();
		
		// Runs after setData so the order just sent is shown before the shared basket is emptied
		// and its listener notified; a dialog that the system recreates did this already.
		if (isSendOrder && savedInstanceState == null) {
			activity.orderItems.clear();
			AddItemListener.getIntance().setBasket();
		}
		return view;
	}
	
	/**
	 * Looks up every view, registers the swipe listener and click handlers, and decides which
	 * buttons and labels show. It reads activity.company and customerOrder, so both must be set
	 * before it runs.
	 */
	private void init(View view) {
		this.frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
		this.imgBike = (ImageView) view.findViewById(R.id.img_bike);
		this.imgBack = (ImageView) view.findViewById(R.id.img_back);
		this.imgLogo = (ImageView) view.findViewById(R.id.img_picture);
		this.imgProcessed = (ImageView) view.findViewById(R.id.img_processed);
		this.tvName = (TextView) view.findViewById(R.id.tv_name);
		this.tvOrderDate = (TextView) view.findViewById(R.id.tv_time_order);
		this.tvOrderHour = (TextView) view.findViewById(R.id.tv_hour_order);
		this.tvPriceTotal = (TextView) view.findViewById(R.id.tv_price_total);
		this.tvStatus = (TextView) view.findViewById(R.id.tv_status);
		this.tvDeliveryFrom = (TextView) view.findViewById(R.id.tv_from);
		this.tvDeliveryTo = (TextView) view.findViewById(R.id.tv_to);
		this.tvPhone = (TextView) view.findViewById(R.id.tv_phone);
		this.tvAddress1 = (TextView) view.findViewById(R.id.tv_address1);
		this.tvAddress2 = (TextView) view.findViewById(R.id.tv_address2);
		this.tvAddressBranch = (TextView) view.findViewById(R.id.tv_address_branch);
		this.tvCityCountry = (TextView) view.findViewById(R.id.tv_city_country);
		this.tvSpecial = (TextView) view.findViewById(R.id.tv_special);
		this.tvSpecialTitle = (TextView) view.findViewById(R.id.tv_special_title);
		this.tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
		this.tvCustomerPhone = (TextView) view.findViewById(R.id.tv_customer_phone);
		this.tvTransId = (TextView) view.findViewById(R.id.tv_trans_id);
		this.lnContainerParent = (LinearLayout) view.findViewById(R.id.ln_container_parent);
		this.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
		this.lnAddressStore = (LinearLayout) view.findViewById(R.id.ln_address_store);
		this.tvSubTotal = (TextView) view.findViewById(R.id.tv_sub_total);
		this.tvDeliveryCharge = (TextView) view.findViewById(R.id.tv_dilivery_charge);
		this.tvOrderDiscount = (TextView) view.findViewById(R.id.tv_order_discount);
		this.tvStringTime = (TextView) view.findViewById(R.id.tv_string_time);
		this.tvEstimateTime = (TextView) view.findViewById(R.id.tv_estimated_time);
		this.tvAllergy = (TextView) view.findViewById(R.id.tv_allergy);
		this.tvPaymentMethod = (TextView) view.findViewById(R.id.tv_payment_method);
		this.tvOrderTime = (TextView) view.findViewById(R.id.tv_order_time);
		this.tvTotal = (TextView) view.findViewById(R.id.tv_total);
		this.tvSurCharge = (TextView) view.findViewById(R.id.tv_sur_charge);
		this.lnSurCharge = (LinearLayout) view.findViewById(R.id.ln_sur_charge);
		this.lnDeliveryCharge = (LinearLayout) view.findViewById(R.id.ln_delivery_charge);
		this.lnOrderDiscount = (LinearLayout) view.findViewById(R.id.ln_order_discount);
		this.btnContactSupport = (Button) view.findViewById(R.id.btn_contact_support);
		this.btnMPESA = (Button) view.findViewById(R.id.btn_mpesa_popup);
		this.btnLiveChat = (Button) view.findViewById(R.id.btn_chat);
		this.btnReorder = (Button) view.findViewById(R.id.btn_reorder);
		this.btnReview = (Button) view.findViewById(R.id.btn_review);
		this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		this.swipeRefreshLayout.setOnRefreshListener(this);
		
		// Company type picks the labels: GROCERYPORTAL hides the special instructions and their
		// title, and PORTAL labels the contact button as call support instead of call restaurant.
		if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
			this.tvSpecial.setVisibility(View.GONE);
			this.tvSpecialTitle.setVisibility(View.GONE);
		}
		
		if ("XIONGMAO".equals("KEBABISH") || "XIONGMAO".equals("MERGELLINA") || "XIONGMAO".equals("CHUTNEY WOKING")) {
			if (isSendOrder && "XIONGMAO".equals("KEBABISH")) {
				this.btnReorder.setVisibility(View.GONE);
			} else {
				this.btnReorder.setVisibility(View.VISIBLE);
			}
		} else {
			this.btnReorder.setVisibility(View.GONE);
		}
		
		if (activity.company.getCompanyType().equals("PORTAL")) {
			this.btnContactSupport.setText(getResources().getString(R.string.call_support));
		} else {
			this.btnContactSupport.setText(getString(R.string.call_restaurant));
		}
		
		// The review button shows only when the branch takes reviews and this order has none yet.
		// With no branch it stays hidden.
		if (branch != null ) {
			if (branch.getHasReviews() && customerOrder.getReview() == null) {
				this.btnReview.setVisibility(View.VISIBLE);
			} else {
				this.btnReview.setVisibility(View.GONE);
			}
		} else {
			this.btnReview.setVisibility(View.GONE);
		}
		
		if ("XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")) {
			btnContactSupport.setText(getString(R.string.call_restaurant));
		}
		
		if ("XIONGMAO".equals("FERAS SWEETS")) {
			btnContactSupport.setText(getString(R.string.call_restaurant));
			this.lnAddressStore.setVisibility(View.GONE);
			Util.overrideFonts(activity, view);
		}
		
		if ("XIONGMAO".equals("MERGELLINA")) {
			Util.overrideFontsBodoni(activity, view);
		}
		
		if ("XIONGMAO".equals("MELANZANA")) {
			Util.overrideFontsBaskerville(activity, view);
		}
		
		if ("XIONGMAO".equals("KINGOO")) {
			btnContactSupport.setText("Email Support");
		}
		
		if ("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("DES PARDES") || "XIONGMAO".equals("WANG FU") || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") || "XIONGMAO".equals("KINGOO") || "XIONGMAO".equals("MALE")) {
			btnLiveChat.setVisibility(View.VISIBLE);
		} else {
			btnLiveChat.setVisibility(View.GONE);
		}
		
		// An MPESA order opens the popup every time the view is created, including after
		// recreation, and also keeps a button to reopen it.
		if (customerOrder.getPaymentType().equals("MPESA")) {
			new MPesaPopupDialog().show(getChildFragmentManager(), "");
			btnMPESA.setVisibility(View.VISIBLE);
		} else {
			btnMPESA.setVisibility(View.GONE);
		}
		
		this.imgBack.setOnClickListener(this);
		this.btnContactSupport.setOnClickListener(this);
		this.btnLiveChat.setOnClickListener(this);
		this.btnReview.setOnClickListener(this);
		this.btnReorder.setOnClickListener(this);
		this.btnMPESA.setOnClickListener(this);
	}
	
	/**
	 * Fills every view from branch, customerOrder and activity.company. It needs branch and
	 * customerOrder to be non-null and the views already bound by init.
	 */
	private void setData(){
		// RESTAURANT companies show the company logo and other types show the branch logo. An
		// empty URL leaves the image unset, and Picasso shows no_image while loading and on
		// failure.
		if (activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")) {
			if (activity.company.getLocationWebLogoUrl() != null) {
				locationWebLogoUrl = activity.company.getLocationWebLogoUrl();
				if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
					Picasso.with(activity).load(locationWebLogoUrl).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
				}
			}
		} else {
			if (branch.getLocationWebLogoUrl() != null) {
				locationWebLogoUrl = branch.getLocationWebLogoUrl();
				if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
					Picasso.with(activity).load(locationWebLogoUrl).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
				}
			}
		}
		Collection<OrderItem> orderItems = customerOrder.getOrderItems();
		
		tvName.setText(branch.getName().toString());
		// Only branches with the ORDERCONFIRMATION setting show a status. A PENDING status also
		// starts the 45-second polling, and other branches show the processed image instead.
		if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
			if (customerOrder.getOrderConfirmationStatus() != null) {
				statusFirst = customerOrder.getOrderConfirmationStatus().toString();
				setStatus();
				if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
					loopCheckStatus();
				}
			}
		} else {
			this.tvStatus.setVisibility(View.GONE);
			this.imgProcessed.setVisibility(View.VISIBLE);
		}
		
		// The order date text is parsed twice: once as a day for the date label and once with
		// hours and minutes for the hour label and the age check below. With no date both stay at
		// now, and a parse failure leaves the failing one, and any after it, at now.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		Date date = new Date();
		Date time = new Date();
		try {
			if (customerOrder.getOrderDate() != null) {
				date = dateFormat.parse(customerOrder.getOrderDate().toString());
				time = timeFormat.parse(customerOrder.getOrderDate().toString());
			}
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		
		tvOrderDate.setText(dateFormat.format(date).toString());
		
		// Hours and minutes are padded to two digits, so 9:05 shows as 09:05.
		tvOrderHour.setText(String.format("%02d", time.getHours()) + ":" + String.format("%02d", time.getMinutes()));
		tvDeliveryFrom.setText(branch.getName().toString());
		tvDeliveryTo.setText(customerOrder.getCustomerFirstName() + " " + customerOrder.getCustomerLastName());
		tvPhone.setText(customerOrder.getCustomerPhone());
		tvTransId.setText(activity.getResources().getString(R.string.order_ref_no) + " " + customerOrder.getId());
		// Swaps the English fragments of the order time for localized strings. The longer "ASAP
		// (AROUND" rule runs first so that the shorter "ASAP" rule does not split it.
		tvEstimateTime.setText(customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around))
				.replace("minutes)", getResources().getString(R.string.minutes))
				.replace("ASAP", getResources().getString(R.string.asap))
				.replace("or earlier", getResources().getString(R.string.or_earlier)));
		
		// Collection and curb-side orders have no delivery address, so the address lines and the
		// bike image are hidden.
		if (customerOrder.getOrderType().equals("COLLECTION") || customerOrder.getOrderType().equals("CURB-SIDE")) {
			this.tvAddress1.setVisibility(View.GONE);
			this.tvAddress2.setVisibility(View.GONE);
			this.imgBike.setVisibility(View.GONE);
		} else {
			Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
			String addressLine1 = "";
			String addressLine2 = "";
			// The first two address fields go on line one and the rest on line two, joined by
			// commas. Fields a, b, c, d give "a, b" and "c, d", in the collection's iteration
			// order.
			for (int index = 0; index < customerOrderAddressFields.size(); index++) {
				CustomerOrderAddressField customerOrderAddressField = (CustomerOrderAddressField) customerOrderAddressFields.toArray()[index];
				if (index == 0 || index == 1) {
					if (addressLine1.equals("")) {
						addressLine1 = customerOrderAddressField.getFieldValue();
					} else {
						addressLine1 = addressLine1 + ", " + customerOrderAddressField.getFieldValue();
					}
				} else {
					if (addressLine2.equals("")) {
						addressLine2 = customerOrderAddressField.getFieldValue();
					} else {
						addressLine2 = addressLine2 + ", " + customerOrderAddressField.getFieldValue();
					}
				}
			}
			
			tvAddress1.setText(addressLine1);
			tvAddress2.setText(addressLine2);
		}
		tvAddressBranch.setText(branch.getAddressLine1());
		tvCityCountry.setText(branch.getCity() + " - " + branch.getCountry());
		tvPostCode.setText(branch.getPostCode());
		tvCustomerPhone.setText(branch.getPhone() + "");
		
		// CASH and CARD use localized labels; any other payment type is shown as its raw value.
		if (customerOrder.getPaymentType().equals("CASH")) {
			tvPaymentMethod.setText(activity.getResources().getString(R.string.cash));
		} else if (customerOrder.getPaymentType().equals("CARD")) {
			tvPaymentMethod.setText(activity.getResources().getString(R.string.card));
		} else {
			tvPaymentMethod.setText(customerOrder.getPaymentType());
		}
		tvOrderTime.setText((customerOrder.getOrderTime()).replace("ASAP (AROUND", getResources().getString(R.string.asap_around))
				.replace("minutes)", getResources().getString(R.string.minutes))
				.replace("ASAP", getResources().getString(R.string.asap))
				.replace("or earlier", getResources().getString(R.string.or_earlier)));
		
		// An empty string leaves the label showing its layout text.
		if (!customerOrder.getSpecialInstructions().equals("")) {
			tvSpecial.setText(customerOrder.getSpecialInstructions());
		}
		
		// For each item this builds a row with the quantity, the localized product name and the
		// line price, then a column of its options, then a column for its instructions.
		if (orderItems != null) {
			for (int i = 0; i < orderItems.size(); i++) {
				OrderItem orderItem = (OrderItem)orderItems.toArray()[i];
				
				// The line price starts at the product price. For a product at 5.00 with options
				// at 1.00 and 0.50, the price label ends at 6.50.
				price = orderItem.getProduct().getPrice().doubleValue();
				
				LinearLayout.LayoutParams lpLinearLayoutOrderItem = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lpLinearLayoutOrderItem.setMargins(10, 0, 10, 0);
				
				// Weights 0.5, 3.6 and 1.5 split the row width among quantity, name and price,
				// about 9%, 64% and 27%.
				LinearLayout.LayoutParams lpTextView1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
				LinearLayout.LayoutParams lpTextView2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3.6f);
				LinearLayout.LayoutParams lpTextView3 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f);
				lpTextView2.setMargins(10, 0, 10, 0);
				
				LinearLayout lnOrderItem = new LinearLayout(activity);
				lnOrderItem.setOrientation(LinearLayout.HORIZONTAL);
				lnOrderItem.setLayoutParams(lpLinearLayoutOrderItem);
				
				LinearLayout linearLayout = new LinearLayout(activity);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				TextView tvQty= new TextView(activity);
				tvQty.setLayoutParams(lpTextView1);
				tvQty.setText(orderItem.getQuantity() + "x");
				if ("XIONGMAO".equals("JUJE EXPRESS")) {
					tvQty.setText(Util.toPersianNumber(orderItem.getQuantity() + "") + "x");
				}
				tvQty.setTextSize(14);
				tvQty.setTextColor(getResources().getColor(R.color.green));
				
				TextView tvOderName = new TextView(activity);
				tvOderName.setLayoutParams(lpTextView2);
				tvOderName.setTextSize(14);
				tvOderName.setTextColor(getResources().getColor(R.color.black));
				// intLanguage 2 and 3 pick the second and third product name; any other value uses
				// the first.
				if (activity.intLanguage == 2) {
					tvOderName.setText(orderItem.getProduct().getName2() + "");
				} else if (activity.intLanguage == 3) {
					tvOderName.setText(orderItem.getProduct().getName3() + "");
				} else {
					tvOderName.setText(orderItem.getProduct().getName1() + "");
				}
				// When the device's display language is Arabic, the name is right-aligned.
				if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
					tvOderName.setGravity(Gravity.END);
				}
				
				TextView tvPrice= new TextView(activity);
				tvPrice.setLayoutParams(lpTextView3);
				tvPrice.setTextSize(14);
				tvPrice.setTextColor(getResources().getColor(R.color.green));
				tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, orderItem.getProduct().getPrice().doubleValue()));
				
				LinearLayout.LayoutParams lpTextView4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lpTextView4.setMargins(10, 5, 0, 0);
				LinearLayout parentTextView= new LinearLayout(activity);
				parentTextView.setOrientation(LinearLayout.VERTICAL);
				parentTextView.setLayoutParams(lpTextView4);
				Collection<OrderItemOption> orderItemOptions = orderItem.getOrderItemOptions();
				// Each option with no parent is listed with a dash. The inner loop then lists,
				// with a plus, every option whose parent id equals this option's id; both ids are
				// compared by their string forms.
				for (int ind = 0; ind < orderItem.getOrderItemOptions().size(); ind++) {
					OrderItemOption orderItemOption = (OrderItemOption) orderItemOptions.toArray()[ind];
					
					if (orderItemOption.getOption() != null && orderItemOption.getParentOption() == null) {
						LinearLayout.LayoutParams lpTextView5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lpTextView5.setMargins(30, 0, 0, 0);
						TextView textView = new TextView(activity);
						textView.setLayoutParams(lpTextView5);
						if (activity.intLanguage == 2) {
							textView.setText(" - " + orderItemOption.getOption().getName2().toString());
						} else if (activity.intLanguage == 3) {
							textView.setText(" - " + orderItemOption.getOption().getName3().toString());
						} else {
							textView.setText(" - " + orderItemOption.getOption().getName1().toString());
						}
						textView.setTextSize(12);
						textView.setTextColor(getResources().getColor(R.color.black));
						parentTextView.addView(textView);
					}
					
					for (int in = 0; in < orderItem.getOrderItemOptions().size(); in++) {
						OrderItemOption orderItemChildOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[in];
						
						if (orderItemChildOption.getOption() != null && orderItemChildOption.getParentOption() != null
								&& orderItemOption.getOption() != null && orderItemChildOption.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString())) {
							LinearLayout.LayoutParams lpTextView5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							lpTextView5.setMargins(30, 0, 0, 0);
							TextView textView = new TextView(activity);
							textView.setLayoutParams(lpTextView5);
							if (activity.intLanguage == 2) {
								textView.setText("     + " + orderItemChildOption.getOption().getName2().toString());
							} else if (activity.intLanguage == 3) {
								textView.setText("     + " + orderItemChildOption.getOption().getName3().toString());
							} else {
								textView.setText("     + " + orderItemChildOption.getOption().getName1().toString());
							}
							textView.setTextSize(12);
							textView.setTextColor(activity.getResources().getColor(R.color.black));
							parentTextView.addView(textView);
						}
					}
					
					// Every option with a non-null option adds its price, child options included.
					// An entry without an option shows the running total when the product price is
					// not "0.00".
					if (orderItemOption.getOption() != null) {
						price += orderItemOption.getOption().getPrice().doubleValue();
						tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, this.price));
					} else {
						if (!String.valueOf(orderItem.getProduct().getPrice()).equals("0.00") && orderItem.getProduct().getPrice() != null) {
							tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, this.price));
						}
					}
				}
				
				// Instructions are added as HTML text with a bold label, and only when they are
				// non-empty.
				if (orderItem.getInstructions() != null && orderItem.getInstructions().length() > 0) {
					LinearLayout.LayoutParams lpTextView6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lpTextView6.setMargins(10, 0, 10, 0);
					
					TextView tvInstructions = new TextView(activity);
					tvInstructions.setText(Html.fromHtml("" + "<b><font color='black'>Instruction: " + "</font></b>" + 
							"<font color='black'>" + orderItem.getInstructions() + "</font>"));
					linearLayout.addView(tvInstructions);
				}
				
				// Each item adds its three children in this order, so the options and instructions
				// sit directly below the item row.
				lnOrderItem.addView(tvQty);
				lnOrderItem.addView(tvOderName);
				lnOrderItem.addView(tvPrice);
				lnContainerParent.addView(lnOrderItem);
				lnContainerParent.addView(parentTextView);
				lnContainerParent.addView(linearLayout);
			}
		}
		// Shows getSubTotal here first. The tvSubTotal update after the tax rows later overwrites it
		// with getAmount.
		tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity.company, customerOrder.getSubTotal().doubleValue()));
		// The delivery charge row shows only when the charge is non-zero.
		if (customerOrder.getDeliveryCharge().doubleValue() != 0) {
			lnDeliveryCharge.setVisibility(View.VISIBLE);
			tvDeliveryCharge.setText(Util.convertStringCurrencyFomatter(activity.company, customerOrder.getDeliveryCharge().doubleValue()));
		} else {
			lnDeliveryCharge.setVisibility(View.GONE);
		}
		
		// The order and promo discounts are summed into one row with a minus sign: 1.00 and 0.50
		// show as -1.50 in the company's currency format. The row is hidden when the sum is zero,
		// including when the two cancel out.
		if (customerOrder.getOrderDiscount().doubleValue() + customerOrder.getPromoCodeDiscount().doubleValue() != 0) {
			lnOrderDiscount.setVisibility(View.VISIBLE);
			tvOrderDiscount.setText("-" + Util.convertStringCurrencyFomatter(activity.company, customerOrder.getOrderDiscount().doubleValue() + customerOrder.getPromoCodeDiscount().doubleValue()));
		} else {
			lnOrderDiscount.setVisibility(View.GONE);
		}
		
		// The surcharge row needs a CARD payment and a surcharge whose text is not "0.00".
		if (customerOrder.getPaymentType().equals("CARD") && !String.valueOf(customerOrder.getSurCharge()).equals("0.00")) {
			lnSurCharge.setVisibility(View.VISIBLE);
			tvSurCharge.setText(Util.convertStringCurrencyFomatter(activity.company, customerOrder.getSurCharge().doubleValue()));
		} else {
			lnSurCharge.setVisibility(View.GONE);
		}
		
		if (customerOrder.isFirstCustomerOrder() && ("XIONGMAO".equals("HAPPYVIEW") || "XIONGMAO".equals("NEW LUCKY STAR"))) {
			System.out.println("FISRTCUSTOMERORDER");
		}
		
		double subTotal = 0;
		double orderDiscount = 0;
		double promoCode = customerOrder.getPromoCodeDiscount().doubleValue();
		double deliveryCharge = 0;
		double surCharge = 0;
		
		deliveryCharge = customerOrder.getDeliveryCharge().doubleValue();
		orderDiscount = customerOrder.getOrderDiscount().doubleValue();
		surCharge = customerOrder.getSurCharge().doubleValue();
		// Backs the charges out of the amount, then the steps below add them back. For example,
		// amount 20, delivery 2, discount 1, surcharge 0.5, promo 0.5 gives 20 - 2 + 1 - 0.5 + 0.5
		// = 19 here, and 19 + 2 - 1 + 0.5 - 0.5 = 20 after the promo code is taken off again.
		subTotal = customerOrder.getAmount().doubleValue() - deliveryCharge + orderDiscount - surCharge + promoCode;
		
		double rateTotal = 0;
		
		subTotal = subTotal + rateTotal;
		subTotal = subTotal + deliveryCharge;
		subTotal = subTotal - orderDiscount;
		subTotal = subTotal + surCharge;
		subTotal = subTotal - promoCode;
		
		// adds one row per tax of this order type
		getTaxes(subTotal);
		
		// The sub-total line ends up showing getAmount, while the total and the header price both
		// show getSubTotal.
		tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity.company,customerOrder.getAmount().doubleValue()));
		tvTotal.setText(Util.convertStringCurrencyFomatter(activity.company,customerOrder.getSubTotal().doubleValue()));
		tvPriceTotal.setText(Util.convertStringCurrencyFomatter(activity.company,customerOrder.getSubTotal().doubleValue()));
		
		// Shifts now into the branch's wall-clock time so it can be compared with the order time,
		// which was parsed as device-local time. With the device at UTC and the branch at UTC+3,
		// 12:00 UTC becomes 15:00, so an order placed at 13:30 branch time is 1 hour old.
		TimeZone branchTimeZone = TimeZone.getTimeZone(branch.getTimeZone());
		long now = System.currentTimeMillis();
		Date currentTime = new Date(now + branchTimeZone.getOffset(now) - TimeZone.getDefault().getOffset(now));
		long diff = currentTime.getTime() - time.getTime();
		// toHours truncates, so 3 h 59 min counts as 3 and still qualifies; an order time in the
		// future gives a negative value, which also qualifies.
		long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
		
		// A pending order within that age gets one extra fetch 2.5 seconds after opening, with the
		// spinner shown. The spinner is cleared as soon as the request starts, not when it
		// returns.
		if (customerOrder.getOrderConfirmationStatus() != null && diffHours <= 3 && "PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
			swipeRefreshLayout.setRefreshing(true);
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					findCustomerOrderByTransId();
					swipeRefreshLayout.setRefreshing(false);
				}
			}, 2500);
		}
	}
	
	/**
	 * Draws the confirmation status of customerOrder and the time label. It is called once from
	 * setData and again after every fetch, and it needs the status to be non-null.
	 */
	private void setStatus() {
		System.out.println("LOOP");
		if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
			tvStatus.setText(activity.getResources().getString(R.string.pending));
			tvStatus.setTextColor(activity.getResources().getColor(R.color.orange));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pending, 0, 0, 0);
		} else if ("ACCEPTED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
			// Only a move away from an initial PENDING counts as a change worth reporting on back.
			if (statusFirst.equals("PENDING"))
				isChangeStatus = true;
			tvStatus.setText(activity.getResources().getString(R.string.accepted));
			tvStatus.setTextColor(activity.getResources().getColor(R.color.green));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		} else if ("REJECTED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
			if (statusFirst.equals("PENDING"))
				isChangeStatus = true;
			// A rejected order shows the rejection message in brackets after the label.
			tvStatus.setText(activity.getResources().getString(R.string.rejected) + " (" + customerOrder.getOrderConfirmationStatusMessage().toString() + ")");
			tvStatus.setTextColor(activity.getResources().getColor(R.color.red));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject, 0, 0, 0);
		} else if ("SUBMITTED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
			tvStatus.setText(activity.getResources().getString(R.string.submitted));
			tvStatus.setTextColor(activity.getResources().getColor(R.color.green));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		} else if ("AUTOCONFIRMED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
			// AUTOCONFIRMED swaps the status text for the processed image; any status not listed
			// leaves the label as it was.
			this.tvStatus.setVisibility(View.GONE);
			this.imgProcessed.setVisibility(View.VISIBLE);
		}
		
		// The time label reads "requested" while pending and "estimated" otherwise, and the
		// allergy note shows only while pending. Order types other than DELIVERY and COLLECTION
		// fall to the curb-side texts.
		if (customerOrder.getOrderType().equals("DELIVERY")) {
			tvStringTime.setText(activity.getResources().getString(R.string.estimated_delivery));
			if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
				tvStringTime.setText(activity.getResources().getString(R.string.requested_delivery));
				tvAllergy.setVisibility(View.VISIBLE);
				tvAllergy.setText(activity.getResources().getString(R.string.allegry_delivery));
			} else {
				tvAllergy.setVisibility(View.GONE);
			}
		} else if (customerOrder.getOrderType().equals("COLLECTION")) {
			tvStringTime.setText(activity.getResources().getString(R.string.estimated_collection));
			if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
				tvStringTime.setText(activity.getResources().getString(R.string.requested_collection));
				tvAllergy.setVisibility(View.VISIBLE);
				tvAllergy.setText(activity.getResources().getString(R.string.allegry_collection));
			} else {
				tvAllergy.setVisibility(View.GONE);
			}
		} else {
			tvStringTime.setText(activity.getResources().getString(R.string.estimated_curb_side));
			if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
				tvStringTime.setText(activity.getResources().getString(R.string.requested_curb_side));
				tvAllergy.setVisibility(View.VISIBLE);
				tvAllergy.setText(activity.getResources().getString(R.string.allegry_curb_side));
			} else {
				tvAllergy.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Waits 45 seconds, posts a fetch to the UI thread, and repeats until interrupted. The first
	 * fetch comes 45 seconds after start, and polling goes on whatever the status becomes.
	 */
	private void loopCheckStatus() {
		statusThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// An interrupt during sleep ends the loop.
				while (!Thread.interrupted()) {
					try {
						Thread.sleep(45000);
						// The fetch creates and executes an AsyncTask, which has to be done on the
						// UI thread, so it is posted through runOnUiThread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findCustomerOrderByTransId();
							}
						});
					} catch (InterruptedException ie){
						return;
					}
				}
			}
		});
		statusThread.start();
	}
	
	/**
	 * Fetches the order by its transaction id off the main thread. A failed or null result leaves
	 * the current order as it is; otherwise changeCustomerOrder takes the new one.
	 */
	private void findCustomerOrderByTransId() {
		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		
		AsyncTask<Void, Void, CustomerOrder> task = new AsyncTask<Void, Void, CustomerOrder>(){
			@Override
			protected CustomerOrder doInBackground(Void... params) {
				try {
					return customerOrderService.findByTransId(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(CustomerOrder newCustomerOrder) {
				if (newCustomerOrder != null) {
					changeCustomerOrder(newCustomerOrder);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Replaces the whole order but redraws only the status; items, address and totals keep the
	 * values from setData.
	 */
	private void changeCustomerOrder(CustomerOrder newCustomerOrder) {
		customerOrder = newCustomerOrder;
		setStatus();
	}
	
	/**
	 * Adds one row per tax whose order type equals the order's, and returns subTotal minus those
	 * tax amounts.
	 */
	private double getTaxes(double subTotal) {
		for (CustomerOrderTax customerOrderTax : customerOrder.getCustomerOrderTaxes()) {
			if (customerOrder.getOrderType().equals(customerOrderTax.getOrderType())) {
				LinearLayout.LayoutParams lpLinearLayoutTaxes = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lpLinearLayoutTaxes.setMargins(20, 0, 20, 0);
				LinearLayout lnTaxes = new LinearLayout(activity);
				lnTaxes.setOrientation(LinearLayout.HORIZONTAL);
				lnTaxes.setLayoutParams(lpLinearLayoutTaxes);
				
				LinearLayout.LayoutParams lpTextView1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpTextView1.setMargins(10, 0, 0, 0);
				TextView tvTaxNameTaxes = new TextView(activity);
				tvTaxNameTaxes.setLayoutParams(lpTextView1);
				tvTaxNameTaxes.setTextSize(14);
				tvTaxNameTaxes.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
				
				// chargeMode 2 shows the rate as a whole percent: 0.2 gives (20%), and 0.075 gives
				// 7.5, rounded to (8%). Other modes show only the label.
				if (customerOrderTax.getChargeMode() == 2) {
					tvTaxNameTaxes.setText(customerOrderTax.getTaxLabel() + " (" + Math.round(customerOrderTax.getRate().floatValue()*100) + "%):");
				} else {
					tvTaxNameTaxes.setText(customerOrderTax.getTaxLabel() + ":");
				}
				
				LinearLayout.LayoutParams lpTextView2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				lpTextView2.setMargins(0, 0, 10, 0);
				TextView tvPriceNameTaxes = new TextView(activity);
				tvPriceNameTaxes.setLayoutParams(lpTextView2);
				tvPriceNameTaxes.setGravity(Gravity.END);
				tvPriceNameTaxes.setTextSize(14);
				tvPriceNameTaxes.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
				tvPriceNameTaxes.setText(Util.convertStringCurrencyFomatter(activity.company, customerOrderTax.getTaxAmount().doubleValue()));
				subTotal = subTotal - customerOrderTax.getTaxAmount().doubleValue();
				
				lnTaxes.addView(tvTaxNameTaxes);
				lnTaxes.addView(tvPriceNameTaxes);
				lnContainer.addView(lnTaxes);
			}
		}
		return subTotal;
	}
	
	@Override
	public void onClick(View v) {
		// Back closes the dialog. After a new order it opens the order history; otherwise it
		// notifies ChangeStatusListener only if the status moved from PENDING.
		if (v == imgBack) {
			dismiss();
			if (isSendOrder)
				new OrderHistoryDialog(customer, true).show(activity.getSupportFragmentManager(), "order_history");
			else {
				if (isChangeStatus) {
					ChangeStatusListener.getIntance().changeStatus();
				}
			}
		} else if (v == btnContactSupport) {
			if (!"XIONGMAO".equals("KINGOO")) {
				activity.checkPerCallSuport(branch);
			} else {
				emailSupport();
			}
		} else if (v == btnLiveChat) {
			// Opens the chat library's screen, using the visitor info set in onCreateView.
			Intent i = new Intent(activity, ZopimChatActivity.class);
			startActivity(i);
		} else if (v == btnReorder) {
			getMenu();
		} else if (v == btnReview) {
			// The review dialog receives the branch and the current order, which may be the one
			// returned by the latest fetch.
			new ReviewDialog(branch, customerOrder).show(activity.getSupportFragmentManager(), "");
		} else if (v == btnMPESA) {
			new MPesaPopupDialog().show(getChildFragmentManager(), "");
		}
	}

	private void emailSupport() {
		// ACTION_SENDTO with a mailto URI limits the choice to email apps. If none can handle it,
		// startActivity throws and a toast says so.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO); 
		emailIntent.setData(Uri.parse("mailto:" + "support@mail.example"));
		try {
			startActivity(Intent.createChooser(emailIntent, "Send email using..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, "No email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reorder flow: load the branch menus, take the first menu, and find the menu product of an
	 * ordered item. A blocking progress dialog is shown until a result, an error or no match
	 * arrives.
	 */
	private void getMenu() {
		// The progress dialog cannot be cancelled by the user, so it closes only through the
		// cancel calls in the result paths here and in getProductMenu.
		mProgressBar = new ProgressDialog(activity);
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
		mProgressBar.show();
		MenuService menuService = new MenuService();
		menuService.setRestTemplate(new RestTemplate());
		
		AsyncTask<Void, Void, Collection<Menu>> task = new AsyncTask<Void, Void, Collection<Menu>>(){
			@Override
			protected Collection<Menu> doInBackground(Void... params) {
				try {
					return menuService.findMenuByBranchId(branch.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Collection<Menu> menus) {
				if (menus != null) {
					if (menus.size() > 0) {
						// Only the first menu returned is searched.
						Menu menu = (Menu)menus.toArray()[0];
						boolean loop = false;
						Collection<OrderItem> orderItems = customerOrder.getOrderItems();
						Gson gson = new Gson();
						// The first match ends all three loops, so at most one product lookup is
						// made. If nothing matches, no lookup runs and the progress dialog is
						// closed.
						for (Category category : menu.getCategories()) {
							for (Product product : category.getProducts()) {
								for (OrderItem orderItem : orderItems) {
									if (String.valueOf(orderItem.getProduct().getId()).equals(String.valueOf(product.getId()))) {
										loop = true;
										getProductMenu(product.getId(), orderItem);
										break;
									}
								}
								if (loop) {
									break;
								}
							}
							if (loop) {
								break;
							}
						}
						if (!loop) {
							// When no ordered product is on the menu, the progress dialog closes
							// with no message.
							mProgressBar.cancel();
						}
					} else {
						mProgressBar.cancel();
						Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
					}
				} else {
					mProgressBar.cancel();
					Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Loads the current product by id and compares its name and price text with the ordered
	 * product; any difference reaches BasketDialog as isChanged. All ordered items go to the
	 * basket, not only the matched one.
	 */
	private void getProductMenu(final int productId, final OrderItem orderItem) {
		ProductService productService = new ProductService();
		productService.setRestTemplate(new RestTemplate());
		
		AsyncTask<Void, Void, Product> task = new AsyncTask<Void, Void, Product>(){
			@Override
			protected Product doInBackground(Void... params) {
				try {
					Product object = productService.findProductByProductId(productId);
           			return object;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Product object) {
				if (object != null) {
					// This is where the progress dialog opened in getMenu is closed, on both
					// outcomes.
					mProgressBar.cancel();
					boolean isChangeName = !orderItem.getProduct().getName().equals(object.getName());
					// isChanged is true when either the name or the price text differs from the
					// ordered product.
					boolean isChanged = isChangeName || !orderItem.getProduct().getPrice().toString().equals(object.getPrice().toString());
					new BasketDialog(customerOrder.getOrderItems(), branch, true, isChanged).show(getChildFragmentManager(), "");
				} else {
					mProgressBar.cancel();
					Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				findCustomerOrderByTransId();
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 2500);
	}
}
