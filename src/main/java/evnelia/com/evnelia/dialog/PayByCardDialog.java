/*
 * Runs card payment for a checkout inside a dialog: an HTML page from the app's assets, shown in a
 * WebView, collects the card and passes a payment-method token back through a JavaScript bridge.
 * The token starts a chain of background steps, each launched from the previous step's completion
 * callback: check whether the order's transaction id already exists on the server, create the
 * order if not, charge it via SpreedlyService, confirm its processed status, then send the order
 * and update its status. Shared fields carry the token, the current order, the progress dialog
 * that each stage replaces or cancels, and a retry counter. A failed server call re-enters the
 * chain at the transaction-id check until the counter runs out. The cart, customer, branch, price,
 * order and payment method come from the constructor and are kept across recreation through the
 * saved-state bundle.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CompletionHandlerIsAlreadyProcessedOrder;
import com.selnenix.core.model.CompletionHandlerSpreedly;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.SpreedlyService;
import com.selnenix.core.util.DateUtil;
import com.norlarex.R;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Android recreates fragments through the no-argument constructor, so values passed to the second
 * constructor survive recreation only through onSaveInstanceState and onCreate; the annotation
 * silences the lint rule against such constructors.
 */
@SuppressLint("ValidFragment")
public class PayByCardDialog extends DialogFragment implements View.OnClickListener {
	private FrameLayout frTitle;
	private MainActivity activity;
	private ImageView imgBack;
	private TextView tvContent;
	private WebView htmlWebView;
	private LinearLayout lnErrorMessage;
	private TextView tvErrorMessage;
	private Button tvTryAgain;

	/**
	 * Checkout inputs; each of the six is written to and read back from the saved-state bundle
	 * under a key matching its name.
	 */
	private ShoppingCart shoppingCart;
	private Customer customer;
	private Branch branch;
	private String totalPrice;
	/**
	 * Replaced by the server's copy once an order is created or found, so later steps (submission,
	 * status update, the history dialog) work on that copy.
	 */
	private CustomerOrder customerOrder;
	private PaymentMethod paymentMethod;

	/**
	 * Used when the framework recreates the dialog; the fields then stay null until onCreate
	 * restores them from the bundle.
	 */
	public PayByCardDialog() {
		super();
	}

	public PayByCardDialog(ShoppingCart shoppingCart, Customer customer, PaymentMethod paymentMethod, Branch branch,
			String totalPrice, CustomerOrder customerOrder) {
		super();
		this.shoppingCart = shoppingCart;
		this.customer = customer;
		this.branch = branch;
		this.totalPrice = totalPrice;
		this.customerOrder = customerOrder;
		this.paymentMethod = paymentMethod;

	}

	/**
	 * Counts automatic retries made by refreshGetApiFailed; no method here resets it, so the retry
	 * budget covers the whole payment attempt of this instance.
	 */
	private int timesRefresh = 0;
	/**
	 * Payment-method token last received from the page; retries reuse it, so it must be set before
	 * refreshGetApiFailed can run.
	 */
	private String token = "";
	/**
	 * One field shared by every stage: the processing, submitting and re-checking stages each
	 * assign a new dialog here, and the stage that ends cancels whichever one is current.
	 */
	private ProgressDialog mProgressBar;

	/**
	 * Exposed to the page's JavaScript as the object named "activity" (see loadData); the page
	 * calls showProgress and then hands over the token.
	 */
	public class MyJavaScriptInterface {
		Context mContext;

		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * JavaScript bridge methods are invoked on a WebView background thread, not the UI thread,
		 * so the progress dialog is built and shown inside runOnUiThread.
		 */
		@JavascriptInterface
		public void showProgress() throws Exception {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar = new ProgressDialog(activity);
					mProgressBar.setCancelable(false);
					mProgressBar.setMessage("Processing payment…");
					mProgressBar.show();
				}
			});
		}

		/**
		 * Entry point of the payment chain; every later step works from the token the page posts
		 * here.
		 */
		@JavascriptInterface
		public void processPaymentMethodTokenPOST(String token)
		{
			transIDExists(token);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
		// A null cart means the no-argument constructor was used, and only then is the bundle
		// read. Each key must use the same Gson configuration as onSaveInstanceState
		// (Util.gsonWithoutItemOrders for the cart and order, plain Gson for the rest), or the
		// values will not round-trip.
		if (shoppingCart == null && savedInstanceState != null) {
			shoppingCart = Util.gsonWithoutItemOrders().fromJson(savedInstanceState.getString("shoppingCart"), ShoppingCart.class);
			customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
			branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
			totalPrice = savedInstanceState.getString("totalPrice");
			customerOrder = Util.gsonWithoutItemOrders().fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
			paymentMethod = new Gson().fromJson(savedInstanceState.getString("paymentMethod"), PaymentMethod.class);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("shoppingCart", Util.gsonWithoutItemOrders().toJson(shoppingCart));
		outState.putString("customer", new Gson().toJson(customer));
		outState.putString("branch", new Gson().toJson(branch));
		outState.putString("totalPrice", totalPrice);
		outState.putString("customerOrder", Util.gsonWithoutItemOrders().toJson(customerOrder));
		outState.putString("paymentMethod", new Gson().toJson(paymentMethod));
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
		if (getDialog() != null) {
			// getDialog is null when the fragment is embedded as a view rather than shown as a
			// dialog, so the fade animation is applied only when a window exists.
			getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored before init because init, loadData and every later callback read this
		// MainActivity for its assets, company and fragment manager.
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.dialog_pay_by_card, container, false);
		init(view);
		return view;
	}

	private void init(View view) {
		frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
		imgBack = (ImageView) view.findViewById(R.id.img_back);
		htmlWebView = (WebView) view.findViewById(R.id.web_wiew);
		lnErrorMessage = (LinearLayout) view.findViewById(R.id.ln_error_message);
		tvErrorMessage = (TextView) view.findViewById(R.id.tv_error_message);
		tvTryAgain = (Button) view.findViewById(R.id.tv_try_again);
		// Both controls share onClick, which tells them apart by object identity.
		imgBack.setOnClickListener(this);
		tvTryAgain.setOnClickListener(this);
		if ("LOTUSPEAK".equals("HONEY CRUMBS"))
			Util.overrideFonts(activity, view);
		if ("LOTUSPEAK".equals("PORTO AZZURRO"))
			Util.overrideFontsBodoni(activity, view);
		if ("LOTUSPEAK".equals("ORTOLANO"))
			Util.overrideFontsBaskerville(activity, view);

		// The page is loaded last so that the views are bound before the page can call back into
		// the bridge.
		loadData();
	}

	@Override
	public void onClick(View v) {
		// Back closes only this dialog. The try-again button, whose text becomes "Back To
		// Checkout" on errors, also closes the "order_summary" dialog if one is present.
		if (v == imgBack) {
			dismiss();
		} else if (v == tvTryAgain) {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
			if (fragment != null)
				((DialogFragment) fragment).dismiss();
			dismiss();
		}
	}

	/**
	 * Builds the card page from the "paybycard.html" asset by text substitution and registers the
	 * bridge before loading it, so the page's script can reach the bridge from its first run.
	 */
	public void loadData() {
		WebSettings webSettings = this.htmlWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDisplayZoomControls(true);
		String summary = "";
		AssetManager assetManager = activity.getBaseContext().getAssets();
		try {
			InputStream is = assetManager.open("paybycard.html", android.content.res.AssetManager.ACCESS_BUFFER);
			summary = Util.StreamToString(is);
			// String.replace swaps every occurrence of each placeholder; for example, a page
			// showing "AmountTotal" with totalPrice "12.50" shows "12.50". When the branch has no
			// Spreedly configuration, the environment-key placeholder is replaced by an empty
			// string.
			summary = summary.replace("EnvironmentKey", branch.getSpreedly() == null ? "" : branch.getSpreedly().getEnvironmentKey()).replace("AmountTotal", this.totalPrice).replace("CompanyName", branch.getName());
			is.close();
			MyJavaScriptInterface JSInterface = new MyJavaScriptInterface(activity);
			htmlWebView.getSettings().setJavaScriptEnabled(true);
			// The name "activity" is how the page's script reaches the bridge, so renaming it here
			// requires the same change in the asset.
			htmlWebView.addJavascriptInterface(JSInterface, "activity");
			this.htmlWebView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null); // push to webview
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Returns headers carrying HTTP Basic credentials: "username:password" is encoded as UTF-8 and
	 * then Base64. For example, "a" and "b" give "a:b" and the header value "Basic YTpi".
	 */
	private HttpHeaders createHeaders(final String username, final String password) {
		return new HttpHeaders() {
			{
				String auth = username + ":" + password;
				byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("UTF-8")));
				String authHeader = "Basic " + new String(encodedAuth);
				set("Authorization", authHeader);
			}
		};
	}

	/**
	 * First step of the chain, and the step every automatic retry restarts at. True means the
	 * order is already recorded, so it is looked up rather than created again; false leads to
	 * creating it; null (the call threw) counts as an API failure.
	 */
	private void transIDExists(final String token) {
		this.token = token;
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				Boolean isTransIdExists = null;
				try {
					isTransIdExists = customerOrderService.transIDExists(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return isTransIdExists;
			}

			@Override
			protected void onPostExecute(Boolean isTransIdExists) {
				if (isTransIdExists != null) {
					if (isTransIdExists)
						findByTransId(token, isTransIdExists);
					else
						hasPlacedCustomerOrder(token, isTransIdExists);
				} else {
					// Cancels the current progress dialog before refreshGetApiFailed creates a new
					// one for the retry.
					mProgressBar.cancel();
					refreshGetApiFailed("");
				}
			}

		}.execute();

	}

	/**
	 * Asks whether the customer has placed an order before; the answer only sets the first-order
	 * flag in createCustomerOrder, and a null answer (the call threw) is retried as an API
	 * failure.
	 */
	private void hasPlacedCustomerOrder(final String token, final Boolean isTransIdExists) {
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				Boolean hasPlacedCustomerOrder = null;
				try {
					hasPlacedCustomerOrder = customerOrderService.hasPlacedCustomerOrder(customer.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				return hasPlacedCustomerOrder;
			}

			@Override
			protected void onPostExecute(Boolean hasPlacedCustomerOrder) {
				if (hasPlacedCustomerOrder != null)
					createCustomerOrder(customerOrder, hasPlacedCustomerOrder, token);
				else {
					mProgressBar.cancel();
					refreshGetApiFailed("");
				}
			}

		}.execute();

	}

	/**
	 * Fetches the server copy of an order whose transaction id is already recorded, then hands it
	 * to isAlreadyProcessedOrder, which charges, submits or reports a failure depending on the
	 * status it gets back.
	 */
	private void findByTransId(final String token, Boolean isTransIdExists) {
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, CustomerOrder>() {
			@Override
			protected CustomerOrder doInBackground(Void... arg0) {
				CustomerOrder customerOrderDetail = null;
				try {
					customerOrderDetail = customerOrderService.findByTransId(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				return customerOrderDetail;
			}

			@Override
			protected void onPostExecute(CustomerOrder customerOrderDetail) {
				if (customerOrderDetail != null)
					isAlreadyProcessedOrder(token, customerOrderDetail);
				else {
					mProgressBar.cancel();
					refreshGetApiFailed("");
				}
			}

		}.execute();

	}

	/**
	 * Fills the pending order from the cart and branch settings, creates it on the server, and
	 * then charges the card against the order the server returns.
	 */
	private void createCustomerOrder(final CustomerOrder customerOrder, Boolean hasPlacedCustomerOrder,
			final String token) {
		// Example: a customer with no earlier order gets hasPlacedCustomerOrder false, so this
		// order is flagged as their first.
		customerOrder.setFirstCustomerOrder(!hasPlacedCustomerOrder);
		customerOrder.setOrderItems(shoppingCart.getItems());
		customerOrder.setOrderStatus("PENDING");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// The branch-local time string is parsed and reformatted so the stored date has the
		// "yyyy-MM-dd HH:mm:ss" form in both cases; if parsing fails, the device's current time is
		// formatted instead.
		String orderDate = DateUtil.getCurrentDate(branch.getTimeZone());
		Date date = new Date();
		try {
			date = simpleDateFormat.parse(orderDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		customerOrder.setOrderDate(simpleDateFormat.format(date).toString());
		customerOrder.setSitePreference("Android");
		customerOrder.setPaymentGateway("Spreedly");
		customerOrder.setCustomerType("MEMBER");
		// Only the exact setting "ORDERCONFIRMATION" makes the order wait for confirmation; any
		// other value marks it auto-confirmed.
		if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION"))
			customerOrder.setOrderConfirmationStatus("PENDING");
		else
			customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
		// Every option of every cart item is reset to a zero purchase subtotal and a quantity of 1
		// before the order is created.
		for (OrderItem orderItem : customerOrder.getOrderItems()) {
			for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
				orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
				orderItemOption.setQuantity(1);
			}
		}
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, CustomerOrder>() {

			@Override
			protected CustomerOrder doInBackground(Void... arg0) {
				try {
					return customerOrderService.createCustomerOrder(customerOrder);
				} catch (Exception e) {
					mProgressBar.cancel();
					e.printStackTrace();
					return null;
				}

			}

			@Override
			protected void onPostExecute(CustomerOrder customerOrderDetail) {
				// The charge uses the server-returned order, not the local one. A null result
				// (creation threw) goes to refreshGetApiFailed and is retried like any other API
				// failure.
				if (customerOrderDetail != null) {
					try {
						makeTransactionWithPaymentMethodToken(token, customerOrderDetail);
					} catch (final Exception e) {
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressBar.cancel();
								refreshGetApiFailed(e.getMessage());
							}
						});
					}
				} else
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.cancel();
							refreshGetApiFailed("Cannot complete the order");
						}
					});
			}

		}.execute();

	}

	/**
	 * Runs processSpreedly on a new thread. Any exception it throws, including a JSONException
	 * from a missing field in the gateway response, becomes an API failure and a retry.
	 */
	private void makeTransactionWithPaymentMethodToken(final String token, final CustomerOrder customerOrder) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					processSpreedly(token, customerOrder);
				} catch (final Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.cancel();
							refreshGetApiFailed("");
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Status 0 leads to a charge, status 1 leads straight to order submission, and status 2 shows
	 * a checkout failure. A response without success is treated as an API failure. This method
	 * is reached from onPostExecute, so the service call here runs on a plain thread.
	 */
	private void isAlreadyProcessedOrder(final String token, final CustomerOrder customerOrder) {
		// Storing the looked-up order here makes it the one that submitProcessedOrder later marks
		// processed and sends.
		this.customerOrder = customerOrder;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CompletionHandlerIsAlreadyProcessedOrder isAlreadyProcessedOrder = new SpreedlyService()
							.isAlreadyProcessedOrderWithTransactionId(token, customerOrder, customer, branch);
					if (isAlreadyProcessedOrder.getError() == null) {
						if (isAlreadyProcessedOrder.getSuccess()) {
							if (isAlreadyProcessedOrder.getStatus() == 0)
								makeTransactionWithPaymentMethodToken(token, customerOrder);
							else if (isAlreadyProcessedOrder.getStatus() == 1) {
								mProgressBar.cancel();
								submitProcessedOrder();
							} else if (isAlreadyProcessedOrder.getStatus() == 2)
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mProgressBar.cancel();
										imgBack.setVisibility(View.INVISIBLE);
										refreshCheckOutFailed("CheckOut error!");
									}
								});
						} else
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressBar.cancel();
									refreshGetApiFailed("");
								}
							});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressBar.cancel();
								imgBack.setVisibility(View.INVISIBLE);
								refreshGetApiFailed("");
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.cancel();
							refreshGetApiFailed("");
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Charges the token against the order, then asks the gateway again for the order's processed
	 * status. In both outcomes of the charge, only a status of 1 leads to submitProcessedOrder.
	 */
	private void processSpreedly(final String token, final CustomerOrder customerOrder) throws Exception {
		this.customerOrder = customerOrder;
		SpreedlyService spreedlyService = new SpreedlyService();
		final CompletionHandlerSpreedly makeTransactionWithPaymentMethodTokenSpreedly = spreedlyService
				.makeTransactionWithPaymentMethodToken(token, customerOrder, customer, branch, activity.company);
		if (makeTransactionWithPaymentMethodTokenSpreedly.getError() == null) {
			if (makeTransactionWithPaymentMethodTokenSpreedly.getSuccess()) {
				// A charge reported as succeeded still needs status 1 from the follow-up check;
				// any other status, or an unsuccessful check, is handled as an API failure and
				// retried.
				if (makeTransactionWithPaymentMethodTokenSpreedly.getResponse().getBoolean("succeeded")) {
					try {
						JSONObject json = new JSONObject();
						json.put("order_id", makeTransactionWithPaymentMethodTokenSpreedly.getResponse().getString("order_id"));
						json.put("state", makeTransactionWithPaymentMethodTokenSpreedly.getResponse().getString("state"));
					} catch (JSONException e) {
						Log.e("order_id", "Make Purchase Transaction Error", e);
					}
					CompletionHandlerIsAlreadyProcessedOrder isAlreadyProcessedOrder = spreedlyService
							.isAlreadyProcessedOrderWithTransactionId(token, customerOrder, customer, branch);
					if (isAlreadyProcessedOrder.getError() == null) {
						if (isAlreadyProcessedOrder.getSuccess()) {
							if (isAlreadyProcessedOrder.getStatus() == 1) {
								mProgressBar.cancel();
								submitProcessedOrder();
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mProgressBar.cancel();
										refreshGetApiFailed("");
									}
								});
							}
						} else
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressBar.cancel();
									refreshGetApiFailed("");
								}
							});
					} else
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressBar.cancel();
								imgBack.setVisibility(View.INVISIBLE);
								refreshGetApiFailed("");
							}
						});

				} else {
					// A declined charge still submits the order if the follow-up check returns
					// status 1. Any other status shows the decline using the check's own message
					// through refreshCheckOutFailed.
					if (makeTransactionWithPaymentMethodTokenSpreedly.getResponse().getBoolean("succeeded") == false) {
						try {
							JSONObject json = new JSONObject();
							json.put("order_id", makeTransactionWithPaymentMethodTokenSpreedly.getResponse().getString("order_id"));
							json.put("state", makeTransactionWithPaymentMethodTokenSpreedly.getResponse().getString("state"));
						} catch (JSONException e) {
							Log.e("order_id", "Make Purchase Transaction Error", e);
						}
						final CompletionHandlerIsAlreadyProcessedOrder isAlreadyProcessedOrder = spreedlyService
								.isAlreadyProcessedOrderWithTransactionId(token, customerOrder, customer, branch);
						if (isAlreadyProcessedOrder.getError() == null) {
							if (isAlreadyProcessedOrder.getSuccess()) {
								if (isAlreadyProcessedOrder.getStatus() == 1) {
									mProgressBar.cancel();
									submitProcessedOrder();
								} else {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mProgressBar.cancel();
											refreshCheckOutFailed(isAlreadyProcessedOrder.getMessage());
										}
									});
								}
							}
						} else
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressBar.cancel();
									imgBack.setVisibility(View.INVISIBLE);
									refreshGetApiFailed("");
								}
							});
					}

				}

			}
		} else {
			// When the service reports an error, an empty message is handled as an API failure and
			// retried, while a non-empty message is shown to the user as a decline.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.cancel();
					imgBack.setVisibility(View.INVISIBLE);
					if (makeTransactionWithPaymentMethodTokenSpreedly.getMessage().length() == 0) {
						try {
							JSONObject json = new JSONObject();
							json.put("Error", makeTransactionWithPaymentMethodTokenSpreedly.getMessage());
							json.put("order_id", customerOrder.getCustomerId());
						} catch (JSONException e) {
							Log.e("order_id", "Make Purchase Transaction Error", e);
						}
						refreshGetApiFailed(makeTransactionWithPaymentMethodTokenSpreedly.getError().getMessage());
					} else {
						try {
							JSONObject json = new JSONObject();
							json.put("Error", makeTransactionWithPaymentMethodTokenSpreedly.getMessage());
							json.put("order_id", customerOrder.getCustomerId());
						} catch (JSONException e) {
							Log.e("order_id", "Make Purchase Transaction Error", e);
						}
						refreshCheckOutFailed(makeTransactionWithPaymentMethodTokenSpreedly.getMessage());
					}

				}
			});
		}

	}

	/**
	 * Posts to the UI thread because it is called from the background threads in
	 * isAlreadyProcessedOrder and processSpreedly. It shows its own progress dialog because the
	 * caller has just cancelled the payment one.
	 */
	private void submitProcessedOrder() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar = new ProgressDialog(activity);
				mProgressBar.setCancelable(false);
				mProgressBar.setMessage("Submitting order to restaurant…");
				mProgressBar.show();
				// Only a PENDING order is moved to PROCESSED and re-dated; an order in any other
				// status is not changed and no later step runs.
				if ("PENDING".equals(customerOrder.getOrderStatus())) {
					customerOrder.setOrderStatus("PROCESSED");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					String orderDate = DateUtil.getCurrentDate(branch.getTimeZone());
					Date date = new Date();
					try {
						date = simpleDateFormat.parse(orderDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					customerOrder.setOrderDate(simpleDateFormat.format(date).toString());
					// Only the exact setting "AUTOCONFIRMED" sends the order on through
					// getLastOrderDate and submitOrder; any other value, for example
					// "ORDERCONFIRMATION", only updates the stored date and status.
					if (branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")) {
						customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
						getLastOrderDate(customerOrder);
					} else {
						customerOrder.setOrderConfirmationStatus("PENDING");
						updateCustomerOrderOrderDateAndStatus(customerOrder);
					}

				}
			}
		});
	}

	/**
	 * Fetches the customer's last order date at this branch for sendOrder; a failed call passes
	 * null on instead of stopping the chain.
	 */
	private void getLastOrderDate(final CustomerOrder customerOrder) {
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String lastOrderDate) {
				submitOrder(lastOrderDate);
			}
		}.execute();
	}

	/**
	 * Sends the processed order together with the cart, company, branch, customer and payment
	 * method; the company locale fills both locale arguments. failed records an exception from the
	 * background call so that onPostExecute can act on it.
	 */
	private void submitOrder(final String lastOrderDate) {
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Void>() {
			private boolean failed = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					customerOrderService.sendOrder(shoppingCart, activity.company, branch, customer, customerOrder,
							paymentMethod, lastOrderDate, Util.getCompanyLocale(activity.company),
							Util.getCompanyLocale(activity.company));
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				// An order that could not be sent is not marked processed; the order is checked again.
				if (failed) {
					mProgressBar.cancel();
					refreshGetApiFailed("");
					return;
				}
				updateCustomerOrderOrderDateAndStatus(customerOrder);
			}
		}.execute();
	}

	/**
	 * Saves the new date and status on the server, then closes the whole checkout stack (the
	 * select-store, store, checkout and order-summary dialogs, plus this one) and opens the
	 * order's history detail.
	 */
	private void updateCustomerOrderOrderDateAndStatus(final CustomerOrder customerOrder) {
		final CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, CustomerOrder>() {
			@Override
			protected CustomerOrder doInBackground(Void... arg0) {
				try {
					return customerOrderService.updateCustomerOrderOrderDateAndStatus(customerOrder);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(CustomerOrder customerOrderDetail) {
				Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
				Fragment fragmentStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
				Fragment fragmentCheckOutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
				Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
				if (fragmentSelectStore != null)
					((DialogFragment) fragmentSelectStore).dismiss();
				if (fragmentStoreDialog != null)
					((DialogFragment) fragmentStoreDialog).dismiss();
				if (fragmentCheckOutDialog != null)
					((DialogFragment) fragmentCheckOutDialog).dismiss();
				if (fragmentOrderSummary != null)
					((DialogFragment) fragmentOrderSummary).dismiss();
				dismiss();
				mProgressBar.cancel();
				// The history dialog receives the local order object, which carries the PROCESSED
				// status and the new date set in submitProcessedOrder.
				new OrderHistoryDetailDialog(branch, customerOrder, customer, true).show(activity.getSupportFragmentManager(), "");
			}
		}.execute();
	}

	/**
	 * Shows the error panel for a declined or timed-out payment, and the panel's button leads back
	 * to checkout through onClick. Only the exact text "408 Request Timeout" selects the timeout
	 * explanation, which includes the branch phone and gateway type. Example: the message
	 * "Insufficient funds" gives "The payment was declined for the following reason: Insufficient
	 * funds", followed by the retry hint.
	 */
	private void refreshCheckOutFailed(String message) {
		lnErrorMessage.setVisibility(View.VISIBLE);
		tvTryAgain.setText("Back To Checkout");
		if (message == null || message.length() == 0)
			tvErrorMessage.setText("Try with another card or choose to pay by cash.");
		else if (message.equals("408 Request Timeout"))
			tvErrorMessage.setText(
					"The session timed out.\nThere is a chance that your payment was processed successfully but the payment gateway have not notified us. Please call the restaurant on "
							+ branch.getPhone() + " and ask them to verify if your payment has been processed successfully by logging into their " + branch.getSpreedly().getGatewayType()
							+ " account.\nAlternatively, please call Dinerfox at 0200 000 0000.");
		else
			tvErrorMessage.setText("The payment was declined for the following reason: " + message + "\nTry with another card or choose to pay by cash.");
	}

	/**
	 * Restarts the whole chain from transIDExists with the stored token until timesRefresh exceeds
	 * 3. Trace: failures with the counter at 0, 1, 2 and 3 each increment it and retry, so four
	 * retries run; the fifth failure, with the counter at 4, shows the error panel instead.
	 */
	private void refreshGetApiFailed(String message) {
		if (timesRefresh > 3) {
			lnErrorMessage.setVisibility(View.VISIBLE);
			tvErrorMessage.setText("Something went wrong. Please call Dinerfox at 0200 000 0000 to track your issue.");
			tvTryAgain.setText("Back To Checkout");
		} else {
			timesRefresh++;
			// Each retry creates a new progress dialog, because the failing stage has already
			// cancelled the previous one.
			mProgressBar = new ProgressDialog(activity);
			mProgressBar.setCancelable(false);
			mProgressBar.setMessage("We are re-checking the status of your order. This may take some time. Please be patient.");
			mProgressBar.show();
			transIDExists(token);
		}
	}

}
