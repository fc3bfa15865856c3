/*
 * Shows the signed-in customer's processed orders as a paged, pull-to-refresh list inside a
 * dialog, and opens an order's detail when a row is tapped. onCreateView chooses between the
 * signed-out panel and the list. getOrder waits briefly, fetches one page of orders in the
 * background and hands it to loadBranches, which fetches the branch for each order and refreshes
 * the adapter once the two lists are the same size. The fields offset, isDataReturned, isLoadedAll
 * and isRefreshing carry paging state between these calls: reaching the end of the list asks for
 * the next page only when the previous page has finished and more may exist, while onRefresh or
 * changeStatus restart from the first page and clear the rows.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.service.BranchService;
import com.selnenix.core.service.CustomerOrderService;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.OrderHistoryAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

@SuppressLint("ValidFragment")
public class OrderHistoryDialog extends DialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds each dialog from onCreate until onDestroy or onDetach; getInstances returns this list
     * itself, so callers see live additions and removals.
     */
    private static List<OrderHistoryDialog> instances = new ArrayList<>();
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;

    private FrameLayout frTitle;
    private LinearLayout lnNotLogin;
    private LinearLayout lnNoOrder;
    private ListView listView;
    private ImageView imgBack;
    private Button btnLogin;
    private ProgressDialog mProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Filled alongside customerOrders, one branch per order; the item click reads the two
     * collections by position.
     */
    private Collection<Branch> branches = new LinkedList<>();
    private Collection<CustomerOrder> customerOrders = new LinkedList<>();
    private OrderHistoryAdapter adapter;
    /**
     * Page size; offset grows by it after each completed page, so pages start at 0, 10, 20 and so
     * on.
     */
    private int LIMIT = 10;
    private int offset;
    /**
     * Set false when a load starts and true when the page is finished; the scroll listener only
     * fetches more while it is true, so the same page is not requested twice.
     */
    private boolean isDataReturned = false;
    /**
     * Set when a page comes back shorter than LIMIT or empty; it stops the scroll listener from
     * fetching more until a refresh resets it.
     */
    private boolean isLoadedAll = false;
    /**
     * Tells loadBranches to drop the old rows before adding the first page again.
     */
    private boolean isRefreshing = false;
    /**
     * When true, onStart leaves out the fade animation.
     */
    private boolean isSendOrder = false;
    private Customer customer;
    /**
     * Delays each load; a newer call to getOrder cancels the pending one.
     */
    private CountDownTimer orderCountDownTimer;


    /**
     * Used when the framework recreates the fragment; it sets no customer.
     */
    public OrderHistoryDialog() {
    }

    public OrderHistoryDialog(Customer customer, boolean isSendOrder) {
        this.customer = customer;
        this.isSendOrder = isSendOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Removed in both onDestroy and onDetach; ArrayList.remove on an object that is already
        // gone does nothing, so the second removal has no effect.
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
        // Stops a pending delayed load so it cannot start after the dialog has left its activity.
        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, so there
        // is no window to animate.
        if (getDialog() == null) {
            return;
        }
        if(!isSendOrder){
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be MainActivity, or the cast throws; its isLogin and company fields are
        // read here and in later requests.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View v = inflater.inflate(R.layout.dialog_history_order, container, false);
        init(v);
        if (activity.isLogin) {
            lnNotLogin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Paging starts again from the first page each time the view is built.
            offset = 0;
            isDataReturned = false;
            // With no connection only a toast is shown, and the list stays empty until a pull to
            // refresh.
            if(checkConnectInternet.checkMobileInternetConnect()) {
                getOrder();
            } else {
                Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            }
        } else {
            lnNotLogin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return v;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnNotLogin = (LinearLayout) view.findViewById(R.id.ln_not_login);
        lnNoOrder = (LinearLayout) view.findViewById(R.id.ln_no_order);
        listView = (ListView) view.findViewById(R.id.list_view);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnLogin = (Button) view.findViewById(R.id.btn_login);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        adapter = new OrderHistoryAdapter(activity, customerOrders, branches, activity.company);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Pairs the order and the branch at the same position by copying each collection
                // to an array.
                getCustomerOrderById((Branch) branches.toArray()[position], (CustomerOrder) customerOrders.toArray()[position]);
                // Block repeated taps while the detail request is running
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                    }
                }, 2500);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen; for example, a first visible row of 5 plus
                // 5 visible rows equals 10 rows in total, which requests the next page.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (isDataReturned && !isLoadedAll) {
                        getOrder();
                    }
                }

                // Only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        imgBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        if("CLIENT ALPHA".equals("CLIENT BRAVO")) {
            Util.overrideFonts(activity, view);
        }
        if("CLIENT ALPHA".equals("CLIENT CHARLIE")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if("CLIENT ALPHA".equals("CLIENT DELTA")) {
            Util.overrideFontsBaskerville(activity, view);
        }
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if(!("CLIENT ALPHA".equals("CLIENT ECHO") || "CLIENT ALPHA".equals("CLIENT FOXTROT")
                || "CLIENT ALPHA".equals("CLIENT GOLF") || "CLIENT ALPHA".equals("CLIENT HOTEL") || "CLIENT ALPHA".equals("CLIENT INDIA")
                || "CLIENT ALPHA".equals("CLIENT JULIET") || "CLIENT ALPHA".equals("CLIENT KILO")
                || "CLIENT ALPHA".equals("CLIENT LIMA"))) {
            fab.setVisibility(View.GONE);
        }
        // The floating button opens the chat activity on top of the host.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });
    }

    private void getCustomerOrderById(final Branch branch, final CustomerOrder customerOrder) {
        // The progress dialog cannot be cancelled, so the user waits until onPostExecute closes
        // it.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        // Each request gets its own service and RestTemplate.
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    // Any exception becomes null, and the main thread turns that into an error
                    // toast.
                    return customerOrderService.findById(customerOrder.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrderCallService) {
                // Returns before touching views or the fragment manager when the fragment was
                // removed while the request ran.
                if (!isAdded()){
                    return;
                }
                mProgressBar.cancel();
                if (customerOrderCallService != null) {
                    // The detail dialog gets the freshly loaded order, not the list's copy,
                    // together with the branch from the tapped row.
                    OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrderCallService);
                    orderHistoryDetailDialog.show(activity.getSupportFragmentManager(), "order_history_detail");
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void getOrder() {
        // Cleared first so scrolling cannot start a second load of the same page while this one
        // runs.
        isDataReturned = false;
        swipeRefreshLayout.setRefreshing(true);
        // Replacing a pending timer means that two calls made within 300 ms lead to one request,
        // the one from the later call.
        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }

        // onFinish runs once after 300 ms; the 1000 ms tick interval is longer than the whole
        // countdown, so onTick has no work to do.
        orderCountDownTimer = new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                final CustomerOrderService customerOrderService = new CustomerOrderService();
                customerOrderService.setRestTemplate(new RestTemplate());
                new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
                    @Override
                    protected Collection<CustomerOrder> doInBackground(Void... voids) {
                        try {
                            // Requests LIMIT rows starting at offset for this company and
                            // customer, with PROCESSED and orderitems as the only string
                            // arguments; offset is read when the background task runs, not when
                            // getOrder was called.
                            return customerOrderService.findCustomerOrders(offset, LIMIT, activity.company.getId(), null,
                                    customer.getId(), null, null, null, "PROCESSED",
                                    null, null, null, null, null, null, "orderitems");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Collection<CustomerOrder> customerOrdersCallService) {
                        // null comes only from the catch above; an empty page is still passed to
                        // loadBranches.
                        if (customerOrdersCallService != null) {
                            loadBranches(customerOrdersCallService);
                        } else {
                            mProgressBar.cancel();
                            // The spinner stops, so a pull to refresh can try again.
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        }.start();

    }

    private void loadBranches(final Collection<CustomerOrder> customerOrdersCallService) {
        // A refresh resets offset to 0, so the old rows are cleared before the first page is added
        // again.
        if (isRefreshing) {
            customerOrders.clear();
            branches.clear();
        }
        customerOrders.addAll(customerOrdersCallService);
        // This is the cumulative number of orders across all pages, not the size of this page.
        final int sizeCustomerOrder = customerOrders.size();
        // Zero here means the customer has no orders at all, because rows from earlier pages would
        // still be counted.
        if (sizeCustomerOrder == 0) {
            mProgressBar.cancel();
            swipeRefreshLayout.setRefreshing(false);
            listView.setVisibility(View.GONE);
            lnNoOrder.setVisibility(View.VISIBLE);
            isDataReturned = true;
            return;
        }
        // An empty further page adds no branch requests, so the page load has to end here.
        if (customerOrdersCallService.size() == 0) {
            mProgressBar.cancel();
            isLoadedAll = true;
            isDataReturned = true;
            swipeRefreshLayout.setRefreshing(false);
        }
        // Each order starts its own branch request; the requests finish in any order, and each
        // result updates the shared lists on the main thread.
        for (final CustomerOrder customerOrder : customerOrdersCallService) {
            final BranchService branchService = new BranchService();
            branchService.setRestTemplate(new RestTemplate());
            new AsyncTask<Void, Void, Branch>() {
                @Override
                protected Branch doInBackground(Void... voids) {
                    try {
                        return branchService.findById(customerOrder.getBranchId());
                    } catch (Exception e) {
                        // Failures return null without logging, and onPostExecute then removes the
                        // order.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Branch branch) {
                    if (branch != null) {
                        branches.add(branch);
                    } else {
                        // An order whose branch fails to load is dropped, so each row keeps its
                        // own branch.
                        customerOrders.remove(customerOrder);
                        mProgressBar.cancel();
                        Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                    // Refresh the list once every order has its branch loaded or is dropped
                    if(branches.size() == customerOrders.size()){
                        mProgressBar.cancel();
                        listView.setVisibility(View.VISIBLE);
                        lnNoOrder.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        // For example, after the first page offset goes from 0 to 10, the start of
                        // the next request.
                        offset = offset + LIMIT;
                        // Uses the size of this page. For example, a page of 7 orders gives
                        // 7 < 10, so no further pages are requested.
                        isLoadedAll = (customerOrdersCallService.size() < LIMIT);
                        isDataReturned = true;
                        isRefreshing = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }.execute();
        }
    }


    @Override
    public void onClick(View view) {
        // Both buttons close this dialog; the login button then asks the host activity to open its
        // login screen.
        if (view == imgBack) {
            dismiss();
        } else if (view == btnLogin) {
            dismiss();
            activity.openLogin();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture stays off until onScroll turns it back on at the top of the list.
        swipeRefreshLayout.setEnabled(false);
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        isLoadedAll = false;
        offset = 0;
        getOrder();
    }

    public static List<OrderHistoryDialog> getInstances() {
        return instances;
    }

    /**
     * Does the same as onRefresh for callers outside a swipe gesture: it resets paging and reloads
     * the first page, clearing the current rows.
     */
    public void changeStatus(){
        swipeRefreshLayout.setEnabled(false);
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        isLoadedAll = false;
        offset = 0;
        getOrder();
    }
}
