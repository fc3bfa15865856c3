/*
 * Shows the shopping basket in a dialog fragment: a list of order items with the formatted total,
 * a menu that switches rows into delete mode or empties the basket, and a checkout button. Unless
 * the dialog is a re-order, its item collection is the same object as the hosting MainActivity's
 * orderItems, so in-place edits such as clearing also change the activity's basket. Checkout first
 * asks the server for the branch's services. It opens a checkout or login dialog only when an
 * active service is serving now, or when the branch allows pre-ordering and a service is active.
 * Other code can reach live instances through the static registry and call updateCart after the
 * basket changes.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Service;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.OpeningTimeService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.facebook.FacebookSdk;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.BasketAdapter;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

@SuppressLint("ValidFragment")
public class BasketDialog extends DialogFragment implements View.OnClickListener{
	
	/**
	 * Set in onCreateView; the click handlers and updateCart read the basket, company and login
	 * state from it, so none of them may run before the view exists.
	 */
	private MainActivity activity;
	private BasketAdapter adapter;
	/**
	 * Not copied: outside a re-order this is the activity's own basket object, so clear() here
	 * empties it there too. After a restore it is a LinkedList.
	 */
	private Collection<OrderItem> orderItems;
	private TextView tvTotalPrice, tvAllergy ,tvDelivery ,tvCollection;
	private Button btnProceedCheckout, btnStartShopping;
	private ListView listView;
	private ImageView imgBack, imgMenu ;	
	private FrameLayout frTitle;
	private LinearLayout lnBasket, lnBasketNoItem;
	
	private Spinner spinDay, spinTime;
	/**
	 * Once the delete menu item sets it, it stays true, and every rebuilt adapter (deleteItem,
	 * updateCart) receives it, so rows stay in delete mode for the rest of the dialog's life.
	 */
	private boolean isDelete = false;
	/**
	 * A re-order keeps the branch passed in, leaves the activity's basket alone, shows the
	 * changed-basket notice and registers no row-tap editing.
	 */
	private boolean isReOrder = false;
	private boolean isChange = false;
	private Branch branch;
	
	private ProgressDialog mProgressBar;

    public BasketDialog() {
    }
    
    /**
     * The non-default constructors are why the class suppresses ValidFragment: these fields are
     * kept in the saved state, so the system can recreate the fragment through the empty
     * constructor.
     */
    public BasketDialog(Collection<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }
    
    public BasketDialog(Collection<OrderItem> orderItems, Branch branch, boolean isReOrder, boolean isChange){
    	this.orderItems = orderItems;
    	this.isReOrder = isReOrder;
    	this.branch = branch;
    	this.isChange = isChange;
    }

    
    /**
     * Registry of live dialogs: added in onCreate, removed in both onDestroy and onDetach; the
     * second removal does nothing because List.remove ignores an absent element.
     */
    private static List<BasketDialog> instances = new ArrayList<BasketDialog>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        BasketDialog.instances.add(this);
        // Only an instance recreated through the empty constructor has null items; one built with
        // a collection keeps it and ignores the bundle. Gson rebuilds the items as a LinkedList,
        // whatever collection type was saved.
        if (orderItems == null && savedInstanceState != null) {
            isReOrder = savedInstanceState.getBoolean("isReOrder");
            isChange = savedInstanceState.getBoolean("isChange");
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            orderItems = new Gson().fromJson(savedInstanceState.getString("orderItems"), new TypeToken<LinkedList<OrderItem>>() {}.getType());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isReOrder", isReOrder);
        outState.putBoolean("isChange", isChange);
        outState.putString("branch", new Gson().toJson(branch));
        // Items are written with the Gson from Util rather than a plain one, and onCreate reads
        // them back as LinkedList<OrderItem>.
        outState.putString("orderItems", Util.gsonWithoutItemOrders().toJson(orderItems));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BasketDialog.instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BasketDialog.instances.remove(this);
    }
    
    @Override
	public void onStart() {
		super.onStart();
	}
    
    /**
     * Modal notice with one OK button that only closes it; setCancelable(false) means the back key
     * does not dismiss it.
     */
    private void showDialogChangeOrderItem(){
    	String content = "";
    	if(isChange){
    		content = getResources().getString(R.string.basket_changed);
    	}else{
    		content = getResources().getString(R.string.basket_changed);
    	}
    	new AlertDialog.Builder(activity).setMessage(content)
		.setCancelable(false).
		setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).create().show();
    }
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity)getActivity();
		if(!isReOrder){
			// The branch is taken from the activity here; for a re-order it stays the one given to
			// the constructor.
			this.branch = activity.branch;
			// The same list; after the system recreates the dialog, the activity takes the basket
			// back from it.
			activity.orderItems = orderItems;
		}
		View view = inflater.inflate(R.layout.dialog_basket, container, false);
		
		if(isReOrder){
			// Works as a 500 ms delay: the tick interval (1000) is longer than the whole
			// countdown, so no tick runs and onFinish shows the notice once the dialog has had
			// time to appear.
			new CountDownTimer(500, 1000) {
		         public void onTick(long millisUntilFinished) {            
		         }
		         public void onFinish() {
		        	 showDialogChangeOrderItem();
		         }
		     }.start();
		}
		
		frTitle = (FrameLayout)view.findViewById(R.id.fr_title);
		listView = (ListView)view.findViewById(R.id.list_view);
		// The list and the total below are both built from this same collection, and the adapter
		// gets the current delete mode.
		adapter = new BasketAdapter(getActivity(), orderItems, activity.company, isDelete, activity);
		listView.setAdapter(adapter);
		imgBack = (ImageView)view.findViewById(R.id.img_back);
		imgMenu = (ImageView)view.findViewById(R.id.img_menu);
		tvTotalPrice = (TextView)view.findViewById(R.id.tv_total_price);
		tvAllergy = (TextView)view.findViewById(R.id.tv_allergy);
		btnProceedCheckout = (Button)view.findViewById(R.id.btn_proceed_checkout);
		lnBasket = (LinearLayout)view.findViewById(R.id.ln_basket);
		lnBasketNoItem = (LinearLayout)view.findViewById(R.id.ln_basket_no_item);
		btnStartShopping = (Button)view.findViewById(R.id.btn_start_shopping);
		
		tvDelivery = (TextView)view.findViewById(R.id.tv_delivery);
		tvCollection = (TextView)view.findViewById(R.id.tv_collection);
		spinDay = (Spinner) view.findViewById(R.id.spin_day);
		spinTime = (Spinner) view.findViewById(R.id.spin_time);
		
		
		if(!isReOrder){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {	
					
					// A Collection has no index, so each tap copies it to an array and picks by
					// position; this relies on the adapter showing items in the collection's
					// iteration order. Tapping position 2 gives the third item.
					OrderItem orderItem = (OrderItem)orderItems.toArray()[position];
					
					// Shown on the child fragment manager, so the update dialog is tied to this
					// dialog's lifetime.
					new UpdateBasketDialog(orderItem, position).show(getChildFragmentManager(), "");
					
					// block repeated taps while the update dialog opens
					listView.setEnabled(false);
					// The list is re-enabled after 2.5 s whether or not the update dialog is still
					// open.
					listView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							listView.setEnabled(true);
							
						}
					}, 2500);

			    }
			});
		}
		
		// An empty basket shows the no-item panel with its start-shopping button instead of the
		// list and the checkout button.
		if(orderItems.size() > 0){
			lnBasket.setVisibility(View.VISIBLE);
			lnBasketNoItem.setVisibility(View.GONE);
		}else{
			lnBasket.setVisibility(View.GONE);
			lnBasketNoItem.setVisibility(View.VISIBLE);
		}

		// Util sums the total over all items and formats it in the company's currency.
		String strTotalPrice = Util.convertStringCurrencyFomatter(activity.company, Util.getTotalPrice(orderItems));
		tvTotalPrice.setText(strTotalPrice);
		
		imgBack.setOnClickListener(this);
		tvAllergy.setOnClickListener(this);
		imgMenu.setOnClickListener(this);	
		btnProceedCheckout.setOnClickListener(this);
		btnStartShopping.setOnClickListener(this);

		if("XIONGMAO".equals("FERAS SWEETS")){
			Util.overrideFonts(activity, view);
		}
		if("XIONGMAO".equals("MERGELLINA")){
			Util.overrideFontsBodoni(activity, view);
		}
		if("XIONGMAO".equals("MELANZANA")){
			Util.overrideFontsBaskerville(activity, view);
		}	
		
		// The chat button is hidden; its listener would still open the chat activity on click.
		FloatingActionButton fabButton = (FloatingActionButton)view.findViewById(R.id.fab);
		fabButton.setVisibility(View.GONE);
		fabButton.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        startActivity(new Intent(activity, ZopimChatActivity.class));
		      }
		    });
	
		return view;
	}
	
	private boolean checkBranchOpenByOrderType(String orderType){
		OpeningTimeService openingTimeService = new OpeningTimeService();
		
		for(Service s: this.branch.getServices()){
			if(s.isActive() && s.getOrderType().equals(orderType)){
				return openingTimeService.isBranchOpenLocal(this.branch, s.getMinsBeforeClose(), orderType);
			}
		}
		if("XIONGMAO".equals("ITALIAN PIZZA CONNECTION") && orderType.equals("COLLECTION")){
			return true;
		}
		return false;
	}
	private void setDataSpinner(){
		
		ArrayList<String> orderTypes = new ArrayList<>();
		for (Service s : this.branch.getServices()) {
			if(s.isActive() && (!orderTypes.contains(s.getOrderType())) && checkBranchOpenByOrderType(s.getOrderType()))
				orderTypes.add(s.getOrderType());
		}
		if(!orderTypes.contains("COLLECTION") && orderTypes.contains("DELIVERY")){
			tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
			tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
			tvDelivery.setTextColor(getResources().getColor(R.color.white));
			tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
			tvDelivery.setPadding(15, 15, 15, 15);
			tvCollection.setPadding(15, 15, 15, 15);
		}else if(orderTypes.contains("DELIVERY")){
			tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
			tvDelivery.setTextColor(getResources().getColor(R.color.white));
			tvDelivery.setPadding(15, 15, 15, 15);
			tvCollection.setVisibility(View.GONE);
		}else {
			tvCollection.setBackgroundResource(R.drawable.border_tv_open_time_enable);
			tvCollection.setTextColor(getResources().getColor(R.color.white));
			tvCollection.setPadding(15, 15, 15, 15);
			tvDelivery.setVisibility(View.GONE);
		}

		String arrTime[] = new String[]{"Today","Feburary","March","April","May","June","July","August","September","October","November","December"};
		ArrayAdapter<String> adapterSpantime = new ArrayAdapter<String>(FacebookSdk.getApplicationContext(), R.layout.spinner_item, arrTime);
		spinDay.setAdapter(adapterSpantime);
		spinDay.setOnItemSelectedListener(new eventSpinnerDay());
		
		String arrTime1[] = new String[]{"5:00","5:15","5:20","5:25","5:30"};
		ArrayAdapter<String> adapterSpantime1 = new ArrayAdapter<String>(FacebookSdk.getApplicationContext(), R.layout.spinner_item, arrTime1);
		spinTime.setAdapter(adapterSpantime1);
		spinTime.setOnItemSelectedListener(new eventSpinnerTime());
	}
	public class eventSpinnerDay implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {			
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	public class eventSpinnerTime implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {			
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Dispatches by comparing the clicked view with the stored references, so each view must be
	 * registered with this listener in onCreateView.
	 */
	@Override
	public void onClick(View v) {
		if(v == imgBack){
			dismiss();
		}else if(v == imgMenu){
			PopupMenu popup = new PopupMenu(activity, imgMenu);			
	        MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.popup_menu, popup.getMenu());
	        
	        // Delete only switches the rows into delete mode and removes nothing; Clear empties
	        // the basket at once. Unknown ids are also reported as handled.
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
	                switch (item.getItemId()) {
	                	case R.id.itemDelete:
	                		deleteItem(orderItems);
	                	return true;
		                case R.id.itemClear:
		                	//delete all
		                	clearAllCart();
		                return true;
	                	default:
	                	return true;
	                }
	            }
	        });	 
	        popup.show();
			
			
		}else if(v == btnProceedCheckout){
			
			// An empty basket stops here with a toast; otherwise the branch is checked against the
			// server before checkout.
			if(orderItems.size() > 0){
				if(!"XIONGMAO".equals("ITALIAN PIZZA CONNECTION")){
					checkBranchOpen(this.branch);
				}else{
					proceedCheckout();
				} 
			}else{
				Toast.makeText(activity, "Please Add Item", Toast.LENGTH_SHORT).show();
			}
		}else if(v == btnStartShopping){
			dismiss();
		}else if(v == tvAllergy){
			showAllergy();
		}
	}
	private void checkBranchOpen(final Branch branch) {
		// The progress dialog cannot be cancelled, so the user waits for the network result; both
		// result paths below cancel it.
		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
		mProgressBar.show();

		final ServiceService serviceService = new ServiceService();
		serviceService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Collection<Service>>() {
			@Override
			protected Collection<Service> doInBackground(Void... params) {
				try {
					// Any exception, from the network or from parsing, becomes null, which
					// onPostExecute reports as a response error.
					return serviceService.findServices(0, 10, branch.getId(), null,
							branch.getTimeZone());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				
			}
			@Override
			protected void onPostExecute(Collection<Service> services) {
				// The result may arrive after the dialog has left its activity; then nothing is
				// touched.
				if (!isAdded()) {
					return;
				}
				if (services != null) {
					mProgressBar.cancel();
					boolean isOpen = false;
					// Stops at the first active service that is serving now, or at the first
					// active one if the branch allows pre-ordering. Example: services [inactive
					// but serving, active but not serving] with no pre-ordering give closed.
					for (Service service : services) {
						if ((service.isServingNow() || branch.getHasPreOrdering()) && service.isActive()) { 
							isOpen = true;
							break;
						}
					}
					if(isOpen){
						proceedCheckout();
					}else{
						Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
					}
				} else {
					mProgressBar.cancel();
					Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	private void showAllergy(){
		new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.allergy))
		.setTitle(getResources().getString(R.string.alert_title)).setCancelable(false).
		setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).create().show();
	}
	
	/**
	 * Points the activity at this collection and rebuilds the adapter in delete mode; no items are
	 * removed here.
	 */
	public void deleteItem(Collection<OrderItem> orderItems){
		activity.orderItems = orderItems;
		isDelete = true;
		adapter = new BasketAdapter(getActivity(), orderItems, activity.company, isDelete, activity);
		listView.setAdapter(adapter);
		
	}
	/**
	 * Wraps the item collection in a ShoppingCart. A logged-in user gets the checkout dialog as a
	 * child of this one, with the re-order flag; otherwise the login dialog opens on the
	 * activity's fragment manager.
	 */
	private void proceedCheckout(){
		ShoppingCart cart = new ShoppingCart();
		cart.setItems(orderItems);
		
		if(activity.isLogin){
			if(!"XIONGMAO".equals("BB BAGEL")){
				new CheckOutDialog(activity.company, branch, activity.customer, cart, isReOrder).show(getChildFragmentManager(), "checkout_dialog");
			}else{
				new NewCheckOutDialog(activity.company, branch, activity.customer, cart, isReOrder).show(getChildFragmentManager(), "checkout_dialog");
			}
		}else{
			new LoginDialog(true).show(activity.getSupportFragmentManager(), "login");
		}
	}
	
	private void clearAllCart(){
		// Clears in place, so the activity's basket, being the same object, empties too; the
		// adapter holds this collection and only needs notifying.
		orderItems.clear();
    	activity.orderItems = orderItems;
    	adapter.notifyDataSetChanged();
    	// Tells the shared listener singleton that the basket changed.
    	AddItemListener.getIntance().setBasket();
    	// The total is set straight to a formatted zero instead of being summed again.
    	tvTotalPrice.setText(Util.convertStringCurrencyFomatter(activity.company, 0.0));
    	lnBasket.setVisibility(View.GONE);
		lnBasketNoItem.setVisibility(View.VISIBLE);
    	Toast.makeText(activity, getResources().getString(R.string.basket_clear_success), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The adapter is rebuilt on activity.orderItems, which may be a new collection (updateBasket).
	 */
	public void updateCart(){
		this.orderItems = activity.orderItems;
		adapter = new BasketAdapter(getActivity(), orderItems, activity.company, isDelete, activity);
		listView.setAdapter(adapter);
		// The total is recomputed because items may have been added, removed or changed.
		String strTotalPrice = Util.convertStringCurrencyFomatter(activity.company, Util.getTotalPrice(orderItems));
		tvTotalPrice.setText(strTotalPrice);
	}
	
	/**
	 * Returns the live list itself, so callers see additions and removals as dialogs are created
	 * and destroyed.
	 */
	public static List<BasketDialog> getInstances() {
		return instances;
	}
}
