/*
 * Lists the products of one category of a branch menu in pages of 30, together with a basket
 * summary and a search box. The first page is fetched shortly after the view is built.
 * getProductStores runs ProductService.findProducts on an AsyncTask, and setProduct appends each
 * page to productsAll, rebuilds the adapter and advances offset. The scroll listener asks for the
 * next page once the last row is fully on screen, guarded by isDataReturned and isLoadedAll. A
 * search resets offset and the list, then starts over with the entered text.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.ProductService;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.ProductAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class ProductDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Holds each ProductDialog from onCreate until onDetach or onDestroy and is shared by all
     * instances. Removal runs in both callbacks, and removing an element already gone does
     * nothing.
     */
    private static List<ProductDialog> instances = new ArrayList<ProductDialog>();
    private MainActivity activity;
    private ImageView imgBack;
    private TextView tvTitle;
    private LinearLayout lnBasket;
    private TextView tvBasket, tvAmountBasket;
    private ListView listView;
    private LinearLayout lnNoProducts;
    private ProgressBar proBar;
    /**
     * Page size sent to the server and the step by which offset advances; a search sets it back to
     * 30.
     */
    private int LIMIT = 30;
    private int offset = 0;
    /**
     * False while a request is in flight, so scroll events arriving meanwhile do not start a
     * second load for the same offset.
     */
    private boolean isDataReturned = false;
    /**
     * Set when a page returns fewer than LIMIT products, which tells the scroll listener there is
     * nothing more to fetch.
     */
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;
    private ProductAdapter productAdapter;
    /**
     * Every product loaded so far, in server order. List positions index into it through toArray,
     * so it must stay in step with the adapter.
     */
    private Collection<Product> productsAll = new LinkedList<>();
    private Branch branch;
    private Menu menu;
    private Category category;
    private ProgressDialog mProgressBar;
    private CheckConnectInternet checkConnectInternet;
    private EditText edtSearch;
    private ImageView imgSearch;
    private String startsWith;

    public ProductDialog(){

    }

    /**
     * Arguments are held in fields and kept in the saved state, from which a dialog recreated
     * through the no-argument constructor takes them back.
     */
    @SuppressLint("ValidFragment")
    public ProductDialog(Branch branch, Menu menu, Category category){
        this.branch = branch;
        this.menu = menu;
        this.category = category;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);

        instances.add(this);
        // The menu null check keeps arguments passed to the constructor from being overwritten by
        // saved state.
        if (menu == null && savedInstanceState != null) {
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            menu = new Gson().fromJson(savedInstanceState.getString("menu"), Menu.class);
            category = new Gson().fromJson(savedInstanceState.getString("category"), Category.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("menu", new Gson().toJson(menu));
        outState.putString("category", new Gson().toJson(category));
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
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_product, container, false);
        init(view);
        setBasket();
        // After 300 ms loads the first page with neither load-more nor reset; onTick does nothing.
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                getProductStores(false, false);
            }
        }.start();
        return view;
    }

    private void init(View view) {
        imgBack = view.findViewById(R.id.img_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvBasket = view.findViewById(R.id.tv_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        proBar = view.findViewById(R.id.pro_bar);
        listView = view.findViewById(R.id.list_view);
        lnBasket = view.findViewById(R.id.ln_basket);
        lnNoProducts = view.findViewById(R.id.ln_no_products);
        edtSearch = view.findViewById(R.id.edt_search);
        imgSearch = view.findViewById(R.id.img_search);

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // The generic name is set first, then replaced by the name matching the activity language.
        // That is name2 for the menu's second language, name3 for its third, and otherwise name1.
        tvTitle.setText(category.getName());
        if (activity.languageCountry.equals(menu.getLanguage2())){
            tvTitle.setText(category.getName2());
        } else if (activity.languageCountry.equals(menu.getLanguage3())){
            tvTitle.setText(category.getName3());
        } else {
            tvTitle.setText(category.getName1());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position maps straight into productsAll because the adapter is built over that
                // same collection. The list is then disabled for 2500 ms so a quick second tap
                // cannot open another AddItemDialog.
                AddItemDialog dialog = new AddItemDialog(menu, 0, 0, category, (Product) productsAll.toArray()[position]);
                dialog.show(getChildFragmentManager(), "");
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
                // The bottom check below requires the adapter's last row to be visible with its
                // bottom edge inside the list, so a load starts only at the true end.
                if (listView.getAdapter() == null) {
                    return;
                }

                //FIRST CHECK THAT THERE ARE ITEMS, AND THAT WE ARE AT THE END
                if (listView.getChildAt(listView.getChildCount() - 1) != null && (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight())) {
                    //NOW CHECK IF READY FOR MORE
                    if (isDataReturned && !isLoadedAll) {
                        // Loads the next page only when the previous response has arrived and that
                        // page was full. For these loads the small bar replaces the blocking
                        // progress dialog.
                        proBar.setVisibility(View.VISIBLE);
                        getProductStores(true, false);
                    }
                }
            }
        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                boolean status = false;

                // Only the keyboard's search action is consumed; other actions return false so the
                // default handling runs. An empty box shows a toast instead of searching.
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length() > 0){
                        startsWith = edtSearch.getText().toString();
                        offset = 0;
                        LIMIT = 30;
                        getProductStores(false, true);
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.please_enter_product_branch_name), Toast.LENGTH_LONG).show();
                    }
                    status = true;
                }
                return status;
            }
        });
    }

    private void getProductStores(boolean isLoadMore, boolean reset) {
        // Only a fresh search (reset without load-more) clears the loaded products and detaches
        // the adapter; the first load and load-more keep productsAll.
        if (reset == true && isLoadMore == false) {
            productsAll = new LinkedList<>();
            listView.setAdapter(null);
        }

        isDataReturned = false;

        // Load-more shows only proBar, so the non-cancelable progress dialog is created only for
        // first loads and searches. The error path therefore cancels it only in those cases.
        if (!isLoadMore) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final boolean main_isLoadMore = isLoadMore;
        final ProductService productService = new ProductService();
        productService.setRestTemplate(new RestTemplate());
        // execute an async task
        new AsyncTask<Void, Void, Collection<Product>>() {

            @Override
            protected Collection<Product> doInBackground(Void... voids) {
                try {
                    Collection<Product> products = null;
                    // offset and LIMIT are read here on the background thread when the task runs,
                    // and startsWith stays null until a search is made. Any exception is printed
                    // and turned into a null result.
                    products = productService.findProducts(false, offset, LIMIT, branch.getId(), menu.getId(), category.getId(), "optionoptiongroups,productoptiongroups,productdaytimes,producttags,ingredients,nutritions", 1, 0, startsWith);
                    return products;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Product> response) {
                // A null result means the request failed; an empty collection is a valid answer
                // handled by setProduct. proBar is hidden either way.
                if (response != null) {
                    setProduct(response);
                } else {
                    if (!main_isLoadMore) {
                        mProgressBar.cancel();
                    }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }

                proBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    private void setProduct(Collection<Product> products){
        // Example: a full first page of 30 moves offset from 0 to 30 and leaves isLoadedAll false.
        // A second page of 12 moves offset to 60 and sets isLoadedAll, which ends paging.
        if (products.size() > 0){
            productsAll.addAll(products);
            offset += LIMIT;

            if (products.size() < LIMIT) {
                isLoadedAll = true;
            } else {
                isLoadedAll = false;
            }

            isDataReturned = true;
            isRefreshing = false;

            lnNoProducts.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // A new adapter is built over the whole collection for each page, which resets the
            // scroll position. setSelection(offset - LIMIT) then moves to the first new row, row
            // 30 after the second page above.
            productAdapter = new ProductAdapter(activity, productsAll, activity, menu);
            listView.setAdapter(productAdapter);
            listView.setSelection(offset - LIMIT);

            mProgressBar.cancel();
        } else {
            // When products are already shown, an empty page leaves isDataReturned false, so
            // further scrolling starts no more loads. With nothing loaded, the empty-state view
            // appears instead.
            if (productsAll.size() == 0) {
                isDataReturned = true;
                lnNoProducts.setVisibility(View.VISIBLE);
                mProgressBar.cancel();
            } else {
                mProgressBar.cancel();
            }
        }
    }

    public void setBasket(){
        // Sums the basket from activity.orderItems: each item adds product price times quantity,
        // and each option with an Option adds that option's price times the same quantity.
        // Example: a 5.00 product, quantity 2, with one 1.50 option gives 10.00 + 3.00 = 13.00.
        double total = 0;
        for (int i = 0; i < activity.orderItems.size(); i++) {
            OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[i];
            total += orderItem.getProduct().getPrice().doubleValue() * ((double) orderItem.getQuantity());
            for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[j];
                if (orderItemOption.getOption() != null) {
                    total += orderItemOption.getOption().getPrice().doubleValue() * ((double) orderItem.getQuantity());
                } else {
                    total += orderItem.getProduct().getPrice().doubleValue() * ((double) orderItem.getQuantity());
                }
            }
        }

        // The badge counts units, not order lines: two lines with quantities 2 and 3 show 5.
        int quantity = 0;
        for (OrderItem orderItem : activity.orderItems) {
            quantity = quantity + orderItem.getQuantity();
        }

        tvAmountBasket.setText(quantity + "");
        if ("XIONGMAO".equals("JUJE EXPRESS")){
            tvAmountBasket.setText(Util.toPersianNumber(String.valueOf(quantity)));
        }
        // The total is formatted by Util according to the activity's company.
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, total));
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack){
            this.dismiss();
        } else if (view == lnBasket){
            // The basket dialog opens as a child of this dialog over the activity's orderItems.
            BasketDialog dialog = new BasketDialog(activity.orderItems);
            dialog.show(getChildFragmentManager(), "");
        } else if (view == imgSearch){
            // Same as the keyboard search action: a non-empty query restarts paging from offset 0
            // with a reset, and an empty one shows a toast.
            if (edtSearch.getText().toString().length() > 0){
                startsWith = edtSearch.getText().toString();
                offset = 0;
                LIMIT = 30;
                getProductStores(false, true);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.please_enter_product_branch_name), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the static list itself rather than a copy, so callers see dialogs as they are added
     * and removed.
     */
    public static List<ProductDialog> getInstances(){
        return instances;
    }
}
