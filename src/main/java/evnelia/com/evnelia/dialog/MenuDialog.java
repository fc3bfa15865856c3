/*
 * Shows one branch's storefront as a dialog. It has a header (open state, order and payment icons,
 * address, logo, reviews, delivery fee and minimum order), discount banners built from the
 * branch's order discount rules, a basket summary and a tabbed two-column product grid.
 * onCreateView binds the views in init and fills the header, banners and basket at once from the
 * Branch given to the constructor. After a short timer it loads the menus in an AsyncTask and
 * turns them into tab titles (groupList) and a map from title to products (productMap). Choosing a
 * tab rebuilds the grid from productMap, and tapping a product fetches its full record before
 * AddItemDialog opens. Much of the state it reads lives on the host MainActivity: company,
 * language, postcode, location and order items.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.MenuService;
import com.selnenix.core.service.ProductService;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.util.DateUtil;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.MenuAdapter;
import evnelia.com.evnelia.object.ScrollableTabView;
import evnelia.com.evnelia.util.Util;

/**
 * Suppresses lint's ValidFragment check, which objects to fragment classes that declare
 * constructors taking arguments, as the two below do.
 */
@SuppressLint("ValidFragment")
public class MenuDialog extends DialogFragment implements View.OnClickListener {

    /**
     * lnOff receives one generated TextView per discount banner, lnRecyclerView holds the product
     * grid that each tab selection replaces, and lnDeliveryFee and lnMinOrder are hidden for
     * branches whose services are all collection.
     */
    private LinearLayout lnBasket, lnOff, lnDeliveryFee, lnMinOrder, lnReviews, lnRecyclerView;
    private TextView tvName, tvAddress, tvPostCode;
    private ImageView imgLogo;
    private FrameLayout frTitle;
    private TextView tvIsOpen;
    /**
     * Static registry of dialogs between onCreate and onDetach/onDestroy; it holds strong
     * references until one of those callbacks removes the entry.
     */
    private static List<MenuDialog> instances = new ArrayList<>();
    private MenuAdapter adapter;
    /**
     * Products of the tab shown now; the tab listener replaces this collection on every selection.
     */
    private Collection<Product> products = new LinkedList<>();
    private Branch branch;
    private MainActivity activity;
    /**
     * Keyed by the displayed tab title in insertion order, so tab index i resolves through
     * groupList.get(i) to its products.
     */
    private Map<String, Collection<Product>> productMap;
    /**
     * Tab titles in the order they were added, matching the keys of productMap.
     */
    private List<String> groupList;
    private ScrollableTabView mTabView;
    private RecyclerView mRecyclerView;
    private TextView tvDeliveryFee, tvMinOrder, tvAmountBasket, tvBasket;
    private ImageView imgBack, imgBasket, imgInfo;
    /**
     * First menu returned by the server; every tab's adapter and AddItemDialog receive this one
     * menu, even when the tabs come from several menus.
     */
    private Menu menu;
    /**
     * Review count and average star rating; only the three-argument constructor sets them, and the
     * review row shows only when both are non-null.
     */
    private Integer count;
    private Double numberStar;
    private RatingBar ratingBar;
    private TextView tvCountReviews;
    /**
     * Shared by getMenu and getProductMenu; each call replaces it with a new dialog, and the
     * AsyncTask's onPostExecute cancels whichever one the field holds then.
     */
    private ProgressDialog mProgressBar;

    /**
     * Order-type and payment-type icons that setStoreDetail hides one by one when the branch's
     * payment methods lack that type; viewPaymentMethod is hidden when there are no types at all.
     */
    private ImageView imgDelivery, imgCollection, imgCard, imgCash;
    private View viewPaymentMethod;
    /**
     * Rounded-corner transformation shared by both logo loads in setStoreDetail.
     */
    private Transformation transformation;

    {
        // Instance initializer: 10dp corners, zero-width border and a non-oval shape, so logos
        // keep their rectangle with rounded corners.
        transformation = new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(10)
                .oval(false)
                .build();
    }

    /**
     * Leaves branch, count and numberStar null; onCreateView reads branch straight away, so a
     * usable dialog comes from one of the constructors below.
     */
    public MenuDialog() {
    }

    /**
     * Without count and numberStar the review row is hidden in setStoreDetail.
     */
    public MenuDialog(Branch branch) {
        this.branch = branch;
    }

    public MenuDialog(Branch branch, Integer count, Double numberStar) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Applies the dialog style here because a DialogFragment's style has to be set before its
        // dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered on creation; the matching removals are in onDestroy and onDetach.
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing an entry that is already gone does nothing on an ArrayList, so running both
        // this and the onDetach removal is harmless.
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
        // getDialog() is null when the fragment is used as an embedded view rather than shown as a
        // dialog, so the window is touched only when it exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws ClassCastException; the activity
        // fields used later (company, orderItems, postCode, languageCountry and others) all come
        // from it.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_menu, container, false);
        // Must run first: every later step writes to views that init looks up.
        init(view);
        // Discount banners are built from branch rules already in memory, so they appear before
        // any network call.
        checkOrderDiscount2();
        setStoreDetail();
        // Basket count and total come from activity.orderItems, so they reflect items added before
        // this dialog opened.
        setBasket();
        // Duration 300ms with a 1000ms interval, so onTick never fires and only onFinish runs,
        // about 300ms after the view is created.
        new CountDownTimer(300, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Not when the dialog has been closed in the meantime.
                if (isAdded()) {
                    getMenu();
                }
            }
        }.start();
        return view;
    }

    /**
     * Loads the branch's menus off the main thread and hands them to one of the two tab builders;
     * a non-cancelable progress dialog blocks input until the result arrives.
     */
    private void getMenu() {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        // A new service with its own RestTemplate is made per call; nothing is reused between
        // loads.
        final MenuService menuService = new MenuService();
        menuService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Menu>>() {

            @Override
            protected Collection<Menu> doInBackground(Void... params) {
                try {
                    // Any exception in the request becomes a null result, which onPostExecute
                    // reports with a toast.
                    return menuService.findMenuByBranchId(branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Menu> result) {
                // Three outcomes: null (request failed) shows a toast, an empty collection only
                // closes the progress dialog and leaves no tabs, and a non-empty one builds the
                // tabs.
                if (result != null) {
                    if (result.size() > 0) {
                        mProgressBar.cancel();
                        // Grocery portals get one tab per returned menu; every other company type
                        // uses only the first menu and gets one tab per category.
                        if (!activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                            createGroupList((Menu) result.toArray()[0]);
                        } else {
                            createGroupListStores(result);
                        }
                    } else {
                        mProgressBar.cancel();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Builds one tab per category of the given menu, naming each tab in the language matching
     * activity.languageCountry.
     */
    private void createGroupList(Menu menu) {
        this.menu = menu;
        groupList = new ArrayList<>();
        Collection<Category> categories = menu.getCategories();
        groupList = new ArrayList<>();
        productMap = new LinkedHashMap<>();
        for (Category category : categories) {
            // The language test is repeated for every category but depends only on the menu, so
            // all tabs use the same name variant.
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(category.getName2());
                // Two categories with the same displayed name add two titles but share one map
                // key, so the later category's products replace the earlier's and both tabs show
                // them.
                productMap.put(category.getName2(), category.getProducts());
                // Also tells the rest of the app which name variant is in use; 2 and 3 match
                // getName2 and getName3.
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(category.getName3());
                productMap.put(category.getName3(), category.getProducts());
                activity.intLanguage = 3;
            } else {
                // The fallback uses name1 but leaves activity.intLanguage as it was, so a value
                // set by an earlier menu stays.
                groupList.add(category.getName1());
                productMap.put(category.getName1(), category.getProducts());
            }
        }
        // Titles, listener, then the first tab is selected; the listener is in place before that
        // first selection.
        mTabView.setTabTitles(groupList);
        mTabView.setTabListener(mTabListener);
        mTabView.setSelectedIndex(0, true);
    }

    /**
     * Builds one tab per menu (store), with each tab listing the products of all that menu's
     * categories.
     */
    private void createGroupListStores(Collection<Menu> menus) {
        // Only the first menu is kept in the field, and that one menu is passed on for products
        // from every store tab.
        this.menu = (Menu) menus.toArray()[0];
        groupList = new ArrayList<>();
        groupList = new ArrayList<>();
        // Each store's tab shows the products of all its categories.
        productMap = new LinkedHashMap<>();
        for (Menu menu : menus) {
            // A new list per menu, so stores do not share products; categories are concatenated in
            // their iteration order.
            Collection<Product> products = new LinkedList<>();
            for (Category category : menu.getCategories()) {
                products.addAll(category.getProducts());
            }
            // Language is chosen per menu here, so different stores can show different name
            // variants, and intLanguage ends with the value set by the last matching menu.
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(menu.getName2());
                productMap.put(menu.getName2(), products);
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(menu.getName3());
                productMap.put(menu.getName3(), products);
                activity.intLanguage = 3;
            } else {
                groupList.add(menu.getName1());
                productMap.put(menu.getName1(), products);
            }
        }
        mTabView.setTabTitles(groupList);
        mTabView.setTabListener(mTabListener);
        mTabView.setSelectedIndex(0, true);
    }

    /**
     * Turns the branch's order discount rules into banner lines in lnOff. mergeOrderDiscountRules
     * first gives a code saying which rules come in identical pairs. The loop then writes the
     * first rule of each merged pair without the qualifier the pair shares, and leaves the second
     * rule's text empty so it is dropped. Lines that survive the active, archive and expiry filter
     * are added as centered white TextViews.
     */
    private void checkOrderDiscount2() {
        // The code is taken from the whole rule set before the loop, because a rule's wording
        // depends on whether a partner rule elsewhere in the list has the same discount and
        // threshold.
        int checkOrder = mergeOrderDiscountRules(branch.getOrderDiscountRules());
        Collection<String> textOff = new LinkedList<>();
        // Once-only flags: set after the first rule of a merged group is written, so the group's
        // second rule produces empty text and is filtered out below.
        boolean checkTypeDelivery = false;
        boolean checkTypeCollection = false;
        boolean checkPaymentCash = false;
        boolean checkPaymentCard = false;
        // For each rule, text stays empty unless one of the branches below fills it, and empty
        // text is never shown.
        for (OrderDiscountRule orderDiscountRule : branch.getOrderDiscountRules()) {
            String text = "";
            int chargeMode = orderDiscountRule.getChargeMode();
            String payment = "";
            String orderType = "";
            // Any payment type other than CASH is labelled as card.
            if (orderDiscountRule.getPaymentType().equals("CASH")) {
                payment = getResources().getString(R.string.cash);
            } else {
                payment = getResources().getString(R.string.card);
            }
            // Any order type other than DELIVERY is labelled as collection.
            if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                orderType = getResources().getString(R.string.storeinfo_delivery);
            } else {
                orderType = getResources().getString(R.string.storeinfo_collection);
            }
            // Codes 0 and 5 (no merged pair) write the full line: discount, threshold, order type
            // and payment type.
            if (checkOrder == 0) {
                // chargeMode 1 is a fixed amount formatted as currency; chargeMode 2 is a fraction
                // shown as a percentage; any other mode leaves text empty and the rule is skipped.
                if (chargeMode == 1) {
                    text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                            + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                            orderType + " " + getResources().getString(R.string.and) + " " + payment;
                } else if (chargeMode == 2) {
                    // The fraction is scaled and rounded: a discount of 0.15 gives 15, so the line
                    // starts with "15% ".
                    text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                            + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                            orderType + " " + getResources().getString(R.string.and) + " " + payment;
                }
            } else if (checkOrder == 1) {
                // Code 1, the delivery pair matches: the first delivery rule is written without
                // its payment type, the second delivery rule gives empty text, and every other
                // rule keeps the full line.
                if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                    if (!checkTypeDelivery) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        }
                        // Set even when chargeMode matched neither branch, so a pair whose first
                        // rule has an unknown mode shows nothing.
                        checkTypeDelivery = true;
                    }
                } else {
                    if (chargeMode == 1) {
                        text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    } else if (chargeMode == 2) {
                        text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    }
                }
            } else if (checkOrder == 2) {
                // Code 2, the collection pair matches: every non-collection rule gets the full
                // line, and only the first collection rule is written, without a payment type.
                if (!orderDiscountRule.getOrderType().equals("COLLECTION")) {
                    if (chargeMode == 1) {
                        text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    } else if (chargeMode == 2) {
                        text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    }

                } else {
                    if (!checkTypeCollection) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        }
                        checkTypeCollection = true;
                    }
                }
            } else if (checkOrder == 3) {
                // Code 3, both pairs match internally but differ from each other: the first
                // delivery and the first collection rule are each written with order type only,
                // and rules of any other order type give no text.
                if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                    if (!checkTypeDelivery) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        }
                        checkTypeDelivery = true;
                    }
                }
                // A separate if rather than else-if, but a rule has one order type, so at most one
                // of the two blocks fills text.
                if (orderDiscountRule.getOrderType().equals("COLLECTION")) {
                    if (!checkTypeCollection) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    orderType;
                        }
                        checkTypeCollection = true;
                    }
                }
            } else if (checkOrder == 4) {
                // Code 4, both pairs are equal to each other: only the first rule in the list is
                // written, with no order type or payment type, and every later rule is dropped.
                if (!checkTypeDelivery && !checkTypeCollection) {
                    if (chargeMode == 1) {
                        text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal());
                    } else if (chargeMode == 2) {
                        text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal());
                    }
                    checkTypeDelivery = true;
                    checkTypeCollection = true;
                }
            } else if (checkOrder == 5) {
                // Code 5, no pair matches by order or payment type: every rule gets the full line.
                if (chargeMode == 1) {
                    text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                            + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                            orderType + " " + getResources().getString(R.string.and) + " " + payment;
                } else if (chargeMode == 2) {
                    text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                            + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                            orderType + " " + getResources().getString(R.string.and) + " " + payment;
                }
            } else if (checkOrder == 6) {
                // Code 6, the cash pair matches: the first cash rule is written with payment type
                // only, the second cash rule is dropped, and non-cash rules keep the full line.
                if (orderDiscountRule.getPaymentType().equals("CASH")) {
                    if (!checkPaymentCash) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        }
                        checkPaymentCash = true;
                    }
                } else {
                    if (chargeMode == 1) {
                        text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    } else if (chargeMode == 2) {
                        text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    }
                }
            } else if (checkOrder == 7) {
                // Code 7, the card pair matches: non-card rules keep the full line and only the
                // first card rule is written, with payment type only.
                if (!orderDiscountRule.getPaymentType().equals("CARD")) {
                    if (chargeMode == 1) {
                        text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    } else if (chargeMode == 2) {
                        text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                orderType + " " + getResources().getString(R.string.and) + " " + payment;
                    }
                } else {
                    if (!checkPaymentCard) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        }
                        checkPaymentCard = true;
                    }
                }
            } else if (checkOrder == 8) {
                // Code 8, cash and card pairs each match but differ: the first cash and the first
                // card rule are written with payment type only, and rules of any other payment
                // type give no text.
                if (orderDiscountRule.getPaymentType().equals("CASH")) {
                    if (!checkPaymentCash) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        }
                        checkPaymentCash = true;
                    }
                }
                if (orderDiscountRule.getPaymentType().equals("CARD")) {
                    if (!checkPaymentCard) {
                        if (chargeMode == 1) {
                            text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                    + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        } else if (chargeMode == 2) {
                            text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                    + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal()) + " " +
                                    payment;
                        }
                        checkPaymentCard = true;
                    }
                }
            } else if (checkOrder == 9) {
                // Code 9, the cash and card pairs are equal to each other: the first rule alone is
                // written as a bare discount and threshold.
                if (!checkPaymentCash && !checkPaymentCard) {
                    if (chargeMode == 1) {
                        text = Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getDiscount())
                                + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal());
                    } else if (chargeMode == 2) {
                        text = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% "
                                + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, orderDiscountRule.getSubTotal());
                    }
                    checkPaymentCash = true;
                    checkPaymentCard = true;
                }
            }
            // Inactive and archived rules are dropped here, after their text is built, so a
            // dropped rule still sets the once-only flags and can suppress its partner's line.
            if (text.length() > 0 && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                Date expiryDate = new Date();
                Date currentDate = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // A rule without an expiry date is compared with today's date in the branch's
                    // time zone, so it always passes the check below.
                    expiryDate = dateFormat.parse(orderDiscountRule.getExpiryDate() != null ? orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                    // Both dates are parsed with the same day-only pattern, so the time of day
                    // plays no part.
                    currentDate = dateFormat.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // >= keeps a rule on its expiry day; for example an expiry of 2 with today 2
                // passes, and today 3 fails.
                if (expiryDate.compareTo(currentDate) >= 0) {
                    // Once-only rules get the first_time suffix, so they differ in text from an
                    // otherwise identical rule.
                    if (!orderDiscountRule.isUseOnceOnly()) {
                        textOff.add(text);
                    } else {
                        textOff.add(text + " " + getResources().getString(R.string.first_time));
                    }
                }
            }
        }
        // Adds a view per collected line, but only skips a line equal to the one just before it;
        // equal lines that are not adjacent are both shown.
        for (int i = 0; i < textOff.size(); i++) {
            // Padding is set only when at least one line exists, so an empty banner area takes no
            // extra height.
            lnOff.setPadding(0, 10, 0, 10);
            if (i > 0) {
                // toArray is rebuilt on every index because textOff is a LinkedList with no index
                // access; the comparison uses String equality on the final text, suffix included.
                if (!textOff.toArray()[i].equals(textOff.toArray()[i - 1])) {
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView tvTextOff = new TextView(activity);
                    tvTextOff.setLayoutParams(textParams);
                    tvTextOff.setTextSize(14);
                    tvTextOff.setGravity(Gravity.CENTER);
                    tvTextOff.setTextColor(activity.getResources().getColor(R.color.white));
                    tvTextOff.setText(textOff.toArray()[i].toString());
                    lnOff.addView(tvTextOff);
                }
            } else {
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView tvTextOff = new TextView(activity);
                tvTextOff.setLayoutParams(textParams);
                tvTextOff.setTextSize(14);
                tvTextOff.setGravity(Gravity.CENTER);
                tvTextOff.setTextColor(activity.getResources().getColor(R.color.white));
                tvTextOff.setText(textOff.toArray()[i].toString());
                lnOff.addView(tvTextOff);
            }
        }
    }

    // 0-4: rules merged by order type, 5-9: rules merged by payment type
    private int mergeOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules) {
        // Rules with an order type are split into delivery and collection lists; a pair counts as
        // merged only when a list holds exactly two rules with equal discount and subtotal,
        // compared as doubles. Results: 1 delivery pair, 2 collection pair, 3 both pairs but
        // different from each other, 4 both pairs equal to each other. If none of these applies,
        // the same test runs on cash and card and the result is shifted by five. Example: delivery
        // rules 10% over 20 and 10% over 20 with unequal collection rules give 1.
        Collection<OrderDiscountRule> rulesDelivery = new LinkedList<>();
        Collection<OrderDiscountRule> rulesCollection = new LinkedList<>();
        int check = 0;
        for (OrderDiscountRule rule : orderDiscountRules) {
            if (rule.getOrderType().equals("DELIVERY"))
                rulesDelivery.add(rule);
            if (rule.getOrderType().equals("COLLECTION"))
                rulesCollection.add(rule);
        }
        // Three or more delivery rules never merge, even when all are equal.
        if (rulesDelivery.size() == 2) {
            OrderDiscountRule discountRule1 = (OrderDiscountRule) rulesDelivery.toArray()[0];
            OrderDiscountRule discountRule2 = (OrderDiscountRule) rulesDelivery.toArray()[1];
            if (discountRule1.getDiscount().doubleValue() == discountRule2.getDiscount().doubleValue() && discountRule1.getSubTotal().doubleValue() == discountRule2.getSubTotal().doubleValue()) {
                check = 1;// check delivery
            }
        }
        if (rulesCollection.size() == 2) {
            OrderDiscountRule discountRule1 = (OrderDiscountRule) rulesCollection.toArray()[0];
            OrderDiscountRule discountRule2 = (OrderDiscountRule) rulesCollection.toArray()[1];
            if (discountRule1.getDiscount().doubleValue() == discountRule2.getDiscount().doubleValue() && discountRule1.getSubTotal().doubleValue() == discountRule2.getSubTotal().doubleValue()) {
                // Collection is reached after delivery: if delivery already matched, the first
                // rules of the two pairs are compared to choose between 3 and 4.
                if (check == 0) {
                    check = 2;// check collection
                } else if (check == 1) {
                    if (rulesDelivery.size() == 2) {
                        OrderDiscountRule discountRuleDelivery = (OrderDiscountRule) rulesDelivery.toArray()[0];
                        OrderDiscountRule discountRuleCollection = (OrderDiscountRule) rulesCollection.toArray()[0];
                        if (discountRuleDelivery.getDiscount().doubleValue() == discountRuleCollection.getDiscount().doubleValue() &&
                                discountRuleDelivery.getSubTotal().doubleValue() == discountRuleCollection.getSubTotal().doubleValue()) {
                            check = 4;// check collection & delivery
                        } else {
                            check = 3;// check collection | delivery
                        }
                    } else {
                        check = 3;// check collection | delivery
                    }
                }
            }
        }
        // The payment-type test runs only when no order-type pair matched, so order-type merging
        // takes precedence.
        if (check == 0) {
            Collection<OrderDiscountRule> rulesCash = new LinkedList<>();
            Collection<OrderDiscountRule> rulesCard = new LinkedList<>();
            for (OrderDiscountRule orderDiscountRule : orderDiscountRules) {
                if (orderDiscountRule.getPaymentType().equals("CASH"))
                    rulesCash.add(orderDiscountRule);
                if (orderDiscountRule.getPaymentType().equals("CARD"))
                    rulesCard.add(orderDiscountRule);
            }
            if (rulesCash.size() == 2) {
                OrderDiscountRule discountRule1 = (OrderDiscountRule) rulesCash.toArray()[0];
                OrderDiscountRule discountRule2 = (OrderDiscountRule) rulesCash.toArray()[1];
                if (discountRule1.getDiscount().doubleValue() == discountRule2.getDiscount().doubleValue() && discountRule1.getSubTotal().doubleValue() == discountRule2.getSubTotal().doubleValue()) {
                    check = 1;// check cash
                }
            }
            if (rulesCard.size() == 2) {
                OrderDiscountRule discountRule1 = (OrderDiscountRule) rulesCard.toArray()[0];
                OrderDiscountRule discountRule2 = (OrderDiscountRule) rulesCard.toArray()[1];
                if (discountRule1.getDiscount().doubleValue() == discountRule2.getDiscount().doubleValue() && discountRule1.getSubTotal().doubleValue() == discountRule2.getSubTotal().doubleValue()) {
                    if (check == 0) {
                        check = 2;// check card
                    } else if (check == 1) {
                        if (rulesCash.size() == 2) {
                            OrderDiscountRule discountRuleCash = (OrderDiscountRule) rulesCash.toArray()[0];
                            OrderDiscountRule discountRuleCard = (OrderDiscountRule) rulesCard.toArray()[0];
                            if (discountRuleCash.getDiscount().doubleValue() == discountRuleCard.getDiscount().doubleValue() &&
                                    discountRuleCash.getSubTotal().doubleValue() == discountRuleCard.getSubTotal().doubleValue()) {
                                check = 4;// check cash & card
                            } else {
                                check = 3;//check cash | card
                            }
                        } else {
                            check = 3;//check cash | card
                        }
                    }
                }
            }
            // The shift happens even when no payment pair matched, so 5 means no pair of either
            // kind and 6 to 9 mirror 1 to 4 for cash and card.
            check += 5;
        }
        return check;
    }

    private void setStoreDetail() {
        // Open state comes from Util.checkBranchOpen, and the badge text and background change
        // together.
        if (Util.checkBranchOpen(branch)) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setBackgroundResource(R.drawable.border_tv_open);
        } else {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
            tvIsOpen.setBackgroundResource(R.drawable.border_tv_close);
        }
        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
        ArrayList<String> orderTypes = new ArrayList<>();
        ArrayList<String> paymentTypes = new ArrayList<>();
        // Collects the distinct order types and payment types across all payment methods, keeping
        // first-seen order.
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod pm = (PaymentMethod) paymentMethods.toArray()[i];
            String orderType = pm.getOrderType();
            String paymentType = pm.getPaymentType();
            if (!orderTypes.contains(orderType))
                orderTypes.add(orderType);
            if (!paymentTypes.contains(paymentType))
                paymentTypes.add(paymentType);
        }
        // Each icon is hidden when no payment method offers that type; none are shown again later.
        if (!orderTypes.contains("DELIVERY"))
            imgDelivery.setVisibility(View.GONE);
        if (!orderTypes.contains("COLLECTION"))
            imgCollection.setVisibility(View.GONE);
        if (!paymentTypes.contains("CARD") || "TENANT_A".equals("TENANT_B"))
            imgCard.setVisibility(View.GONE);
        if (!paymentTypes.contains("CASH"))
            imgCash.setVisibility(View.GONE);
        // With no payment methods at all, the whole payment-method area is removed from the
        // layout.
        if (orderTypes.size() == 0 && paymentTypes.size() == 0)
            viewPaymentMethod.setVisibility(View.GONE);
        // Filled by one of the branches below and shown in tvAddress; if it stays empty the
        // address view is hidden further down.
        StringBuffer buffAddress = new StringBuffer();
        if ("RESTAURANT".equals("PORTAL")) {
            Collection<CuisineType> cuisineTypes = branch.getCuisineTypes();
            for (int i = 0; i < cuisineTypes.size(); i++) {
                CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                buffAddress.append(cuisineType.getName());
                if (i != cuisineTypes.size() - 1) {
                    buffAddress.append(", ");
                }
            }
        } else if ("TENANT_A".equals("TENANT_C") || "TENANT_A".equals("TENANT_D")) {
            if (branch.getAddressLine2().equals("")) {
                buffAddress.append(branch.getAddressLine1() + ", " + branch.getPostCode());
            } else {
                buffAddress.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
            }
        } else {
            // A null addressLine2 adds nothing, which leaves the address empty; an empty
            // addressLine2 is left out so no double comma appears.
            if (branch.getAddressLine2() != null) {
                if (branch.getAddressLine2().equals("")) {
                    buffAddress.append(branch.getAddressLine1() + ", " + branch.getPostCode());
                } else {
                    buffAddress.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
                }
            }
        }
        // Restaurant companies show the company-wide logo, and every other company type shows the
        // branch's own logo; a null URL leaves the logo view as the layout set it.
        if (activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")) {
            if (activity.company.getLocationWebLogoUrl() != null) {
                String image = activity.company.getLocationWebLogoUrl();
                // Picasso resizes to the view, rounds the corners and shows no_image both while
                // loading and on failure; an empty URL hides the view but keeps its space.
                if (!image.isEmpty() && image.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    Picasso.with(activity).load(image).fit()
                            .transform(transformation).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (branch.getLocationWebLogoUrl() != null) {
                String image = branch.getLocationWebLogoUrl();
                if (!image.isEmpty() && image.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    Picasso.with(activity).load(image).fit()
                            .transform(transformation).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.INVISIBLE);
                }
            }
        }
        // String.valueOf turns a null name into the text "null" rather than throwing.
        tvName.setText(String.valueOf(branch.getName()));
        tvAddress.setText(buffAddress);
        // An empty address uses INVISIBLE rather than GONE, so the header keeps its height.
        if (buffAddress.toString().equals("") || "TENANT_A".equals("TENANT_E"))
            tvAddress.setVisibility(View.INVISIBLE);
        // Both values come from the three-argument constructor; without them the review row is
        // removed.
        if (count != null && numberStar != null) {
            ratingBar.setRating(numberStar.floatValue());
            tvCountReviews.setText("(" + count + ")");
        } else {
            lnReviews.setVisibility(View.GONE);
        }
        // Starts true, so a branch with an empty service list counts as collection-only, while a
        // null list skips the check altogether.
        boolean isServicesCollection = true;

        if (branch.getServices() != null) {
            for (Service s : branch.getServices()) {
                if (!s.getOrderType().equals("COLLECTION")) {
                    isServicesCollection = false;
                    break;
                }
            }
            // When every service is COLLECTION, the delivery fee row keeps its space but is
            // hidden, and the minimum order row is removed.
            if (isServicesCollection) {
                lnDeliveryFee.setVisibility(View.INVISIBLE);
                lnMinOrder.setVisibility(View.GONE);
            }
        }
        // ZIPCODE2 matches on postcode parts: the branch's outward code is shown, and the user's
        // outward code and sector digit pick the fee and minimum order from the branch's zones.
        if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
            String postCode1stPart = getOutCodeFromPostCode(this.branch.getPostCode());
            tvPostCode.setText(postCode1stPart);
            String postCode1stPartUser = getOutCodeFromPostCode(activity.postCode);
            // Example: user postcode "SW1A 2AA" gives outward "SW1A" and sector "2", which are
            // matched against each zone's first and second zip parts.
            String deliveryFee = getDeliveryCharge(postCode1stPartUser, getSecondPartCodeFromPostCode(activity.postCode), branch.getDeliveryZones());
            tvDeliveryFee.setText(deliveryFee);
            String minDeliveryAmount = getMinDeliveryAmount(postCode1stPartUser, branch.getDeliveryZones());
            tvMinOrder.setText(minDeliveryAmount);
        } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
            // Hidden first, so the area text set below is stored but not shown.
            tvPostCode.setVisibility(View.GONE);
            // A missing city or area is passed as an empty string, which only matches zones whose
            // field is also empty.
            DeliveryZone deliveryZone = getDeliveryZone(branch, activity.city != null ? activity.city.getCity() : "", activity.area != null ? activity.area.getArea() : "");
            if (deliveryZone != null) {
                tvPostCode.setText(deliveryZone.getArea());
                double deliveryChargeDouble = deliveryZone.getDeliveryFee().doubleValue();
                // A fee of exactly zero is shown as "FREE"; the minimum order is always shown as
                // currency, zero included.
                String deliveryCharge = deliveryChargeDouble == 0 ? "FREE"
                        : Util.convertStringCurrencyFomatter(activity.company, deliveryChargeDouble);
                tvDeliveryFee.setText(deliveryCharge);
                double minDeliveryDouble = deliveryZone.getMinimumDelivery();
                String minDeliveryAmount = Util.convertStringCurrencyFomatter(activity.company, minDeliveryDouble);
                tvMinOrder.setText(minDeliveryAmount);
            }
        } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            // ZIPCODE needs the user's full postcode to equal a zone's zip code, ignoring case;
            // with no match the fee and minimum keep their layout text.
            tvPostCode.setText(branch.getPostCode());
            DeliveryZone deliveryZone = getDeliveryZone(branch, activity.postCode);
            if (deliveryZone != null) {
                double deliveryChargeDouble = deliveryZone.getDeliveryFee().doubleValue();
                String deliveryCharge = deliveryChargeDouble == 0 ? "FREE"
                        : Util.convertStringCurrencyFomatter(activity.company, deliveryChargeDouble);
                tvDeliveryFee.setText(deliveryCharge);
                double minDeliveryDouble = deliveryZone.getMinimumDelivery();
                String minDeliveryAmount = Util.convertStringCurrencyFomatter(activity.company, minDeliveryDouble);
                tvMinOrder.setText(minDeliveryAmount);
            }
        } else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                activity.company.getDeliveryZoneType().equals("POLYGON") ||
                activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            // Polygon and radius zones depend on the user's location, so they are resolved by a
            // server query rather than locally.
            tvPostCode.setText(branch.getPostCode());
            findDeliveryZones();
        }
    }

    /**
     * Asks the server for the branch's delivery zones that apply to the location in
     * activity.latLngPicker, then fills the fee and minimum order. It falls back to the branch's
     * first configured zone when the query fails or returns nothing.
     */
    private void findDeliveryZones() {
        final DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        deliveryZoneService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {

            @Override
            protected Collection<DeliveryZone> doInBackground(Void... params) {
                try {
                    // First page of up to 20 zones, filtered by the company's zone type, this
                    // branch and the picked coordinates as strings; the other filters are left
                    // null.
                    return deliveryZoneService.findDeliveryZones(
                            0,
                            20,
                            activity.company.getDeliveryZoneType(),
                            branch.getId(),
                            null,
                            String.valueOf(activity.latLngPicker.latitude),
                            String.valueOf(activity.latLngPicker.longitude),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> result) {
                DeliveryZone deliveryZone = null;
                if (result != null) {
                    if (result.size() > 0) {
                        // For radius types the zone with the smallest radius wins, which is the
                        // tightest zone containing the user; ties keep the earlier zone because
                        // the comparison is strict.
                        if (activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                                activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                            deliveryZone = (DeliveryZone) result.toArray()[0];
                            double distance = deliveryZone.getRadius();
                            for (DeliveryZone delivery : result) {
                                // Example: radii 5, 3 and 3 select the first zone of radius 3.
                                if (delivery.getRadius() < distance) {
                                    distance = delivery.getRadius();
                                    deliveryZone = delivery;
                                }
                            }
                        } else {
                            // For polygon types the server's first zone is used as returned.
                            deliveryZone = (DeliveryZone) result.toArray()[0];
                        }
                    } else {
                        // An empty result and a failed request both fall back to the branch's
                        // first configured zone, if it has any.
                        if (branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                            deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                        }
                    }
                } else {
                    if (branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                        deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                    }
                }
                if (deliveryZone != null) {
                    double deliveryChargeDouble = deliveryZone.getDeliveryFee().doubleValue();
                    String deliveryCharge = deliveryChargeDouble == 0 ? "FREE"
                            : Util.convertStringCurrencyFomatter(activity.company, deliveryChargeDouble);
                    tvDeliveryFee.setText(deliveryCharge);
                    double minDeliveryDouble = deliveryZone.getMinimumDelivery();
                    String minDeliveryAmount = Util.convertStringCurrencyFomatter(activity.company, minDeliveryDouble);
                    tvMinOrder.setText(minDeliveryAmount);
                    // Shown again here because the services check in setStoreDetail may already
                    // have removed it for collection-only branches.
                    lnMinOrder.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Case-insensitive full zip match; the loop does not stop, so when several zones match, the
     * last one is returned.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postcode) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone delivery : branch.getDeliveryZones()) {
            if (delivery.getZipCode().toLowerCase().equals(postcode.toLowerCase())) {
                deliveryZone = delivery;
            }
        }
        return deliveryZone;
    }

    /**
     * Both area and city must match, ignoring case; as above, the last matching zone wins.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone delivery : branch.getDeliveryZones()) {
            if (delivery.getArea().toLowerCase().equals(area.toLowerCase()) && delivery.getCity().toLowerCase().equals(city.toLowerCase())) {
                deliveryZone = delivery;
            }
        }
        return deliveryZone;
    }

    /**
     * Uses the first zone whose outward code matches, ignoring case; with no match the amount is
     * zero, still formatted as currency and not as "FREE".
     */
    private String getMinDeliveryAmount(String codePostCode, Collection<DeliveryZone> deliveryZones) {
        double minDeliveryAmount = 0.0;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String codePostCodeDB = deliveryZone.getFirstPartZipCode();
            if (codePostCodeDB.toLowerCase().equals(codePostCode.toLowerCase())) {
                minDeliveryAmount = deliveryZone.getMinimumDelivery();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(activity.company, minDeliveryAmount);
    }

    /**
     * Two passes: first a zone matching both outward code and sector, then any zone matching the
     * outward code alone; a zero or unmatched fee becomes "FREE".
     */
    private String getDeliveryCharge(String codePostCode, String secondPartCodePostCode, Collection<DeliveryZone> deliveryZones) {
        double delivery = 0.0;
        boolean availableCharge = false;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String codePostCodeDB = deliveryZone.getFirstPartZipCode();
            String secondPartCodeDB = deliveryZone.getSecondPartZipCode();
            // Example: zones SW1A/1 fee 3 and SW1A/2 fee 2 with user SW1A and sector 2 give 2;
            // with sector 9 the first pass finds nothing and the second returns 3.
            if (codePostCodeDB.toLowerCase().equals(codePostCode.toLowerCase())) {
                if (secondPartCodeDB.toLowerCase().equals(secondPartCodePostCode.toLowerCase())) {
                    delivery = deliveryZone.getDeliveryFee().doubleValue();
                    availableCharge = true;
                    break;
                }
            }
        }
        // The fallback takes the first outward-code match in iteration order, which decides the
        // fee when several sectors share an outward code.
        if (!availableCharge) {
            for (DeliveryZone deliveryZone : deliveryZones) {
                String codePostCodeDB = deliveryZone.getFirstPartZipCode();
                if (codePostCodeDB.toLowerCase().equals(codePostCode.toLowerCase())) {
                    delivery = deliveryZone.getDeliveryFee().doubleValue();
                    break;
                }
            }
        }
        // The fee is formatted as currency only when non-zero.
        return delivery == 0 ? "FREE" : Util.convertStringCurrencyFomatter(activity.company, delivery);
    }

    /**
     * Drops the last three characters, which hold the inward sector and unit, then removes spaces:
     * "EC1A 1BB" gives "EC1A", and "EC1A1BB" gives the same. A non-empty postcode under three
     * characters makes substring throw.
     */
    private String getOutCodeFromPostCode(String postCode) {
        String result = "";
        if (postCode != null && !postCode.equals("")) {
            return postCode.substring(0, postCode.length() - 3).replace(" ", "");
        }
        return result;
    }

    /**
     * Takes the first character of the inward code, three from the end, after spaces are removed.
     * Example: "EC1A 1BB" becomes "EC1A1BB" and gives "1". A non-empty code under three characters
     * throws.
     */
    private String getSecondPartCodeFromPostCode(String postCode) {
        String result = "";
        if (postCode != null && !postCode.equals("")) {
            StringBuffer buffer = new StringBuffer(postCode.replace(" ", ""));
            String second = buffer.substring(buffer.length() - 3, buffer.length() - 2);
            return second.replace(" ", "");
        }
        return result;
    }

    /**
     * Public, and the static instances list exposes open dialogs, so the basket summary can be
     * refreshed after this dialog has been created.
     */
    public void setBasket() {
        double total = 0;
        int quantity = 0;
        // Each item adds its product price times quantity, and each option adds again per unit.
        for (int j = 0; j < activity.orderItems.size(); j++) {
            OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[j];
            total += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
            for (int k = 0; k < orderItem.getOrderItemOptions().size(); k++) {
                OrderItemOption itemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[k];
                // An option with a priced Option adds that price; an option with no Option adds
                // the product price again. Example: product 5.00 × 2 with one option priced 1.00
                // and one without gives 10 + 2 + 10 = 22.
                if (itemOption.getOption() != null) {
                    total += itemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity();
                } else
                    total += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
            }
        }
        // The badge shows the total number of units across items, not the number of distinct
        // items.
        for (OrderItem orderItem : activity.orderItems) {
            quantity += orderItem.getQuantity();
        }
        tvAmountBasket.setText("" + quantity);
        if ("TENANT_A".equals("TENANT_F"))
            tvAmountBasket.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, total));
    }

    /**
     * Looks up every view in the inflated layout and wires the three clickable ones to onClick;
     * the rest of onCreateView depends on these fields.
     */
    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgLogo = (ImageView) v.findViewById(R.id.img_picture);
        imgDelivery = (ImageView) v.findViewById(R.id.img_delivery);
        imgCollection = (ImageView) v.findViewById(R.id.img_collection);
        imgCard = (ImageView) v.findViewById(R.id.img_card);
        imgCash = (ImageView) v.findViewById(R.id.img_cash);
        viewPaymentMethod = v.findViewById(R.id.view_paymentMethod);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvAddress = (TextView) v.findViewById(R.id.tv_address);
        tvDeliveryFee = (TextView) v.findViewById(R.id.tv_delivery_fee);
        tvMinOrder = (TextView) v.findViewById(R.id.tv_min_order);
        tvPostCode = (TextView) v.findViewById(R.id.tv_post_code);
        tvIsOpen = (TextView) v.findViewById(R.id.tv_is_open);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        imgBasket = (ImageView) v.findViewById(R.id.img_basket);
        imgInfo = (ImageView) v.findViewById(R.id.img_info);
        tvBasket = (TextView) v.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) v.findViewById(R.id.ln_basket);
        lnOff = (LinearLayout) v.findViewById(R.id.ln_off);
        lnDeliveryFee = (LinearLayout) v.findViewById(R.id.ln_delivery_fee);
        lnMinOrder = (LinearLayout) v.findViewById(R.id.ln_min_order);
        lnReviews = (LinearLayout) v.findViewById(R.id.ln_reviews);
        ratingBar = (RatingBar) v.findViewById(R.id.rate_num_star);
        tvCountReviews = (TextView) v.findViewById(R.id.tv_count_reviews);
        tvAmountBasket = (TextView) v.findViewById(R.id.tv_amount_basket);
        mTabView = (ScrollableTabView) v.findViewById(R.id.tab_view);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.mRecyclerView);
        lnRecyclerView = (LinearLayout) v.findViewById(R.id.ln_recyclerView);
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        if ("TENANT_A".equals("TENANT_G"))
            Util.overrideFonts(activity, v);
        if ("TENANT_A".equals("TENANT_H")) {
            Util.overrideFontsBodoni(activity, v);
        }
        if ("TENANT_A".equals("TENANT_I")) {
            Util.overrideFontsBaskerville(activity, v);
        }
    }

    /**
     * Views are compared by identity with the fields set in init.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == lnBasket) {
            // The basket dialog receives the activity's live order list and opens as a child of
            // this dialog.
            new BasketDialog(activity.orderItems).show(getChildFragmentManager(), "");
        } else if (v == imgInfo) {
            new InfoDialog(branch, count, numberStar).show(getChildFragmentManager(), "");
            // Disabling the icon for 2.5 seconds stops repeated taps from opening several info
            // dialogs on top of each other.
            imgInfo.setEnabled(false);
            imgInfo.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgInfo.setEnabled(true);
                }
            }, 2500);
        }
    }

    /**
     * Returns the live static list itself, so callers see additions and removals as they happen.
     */
    public static List<MenuDialog> getInstances() {
        return instances;
    }

    /**
     * Runs on each tab selection: looks up the tab's products by title and replaces the grid with
     * a new two-column RecyclerView bound to a fresh MenuAdapter.
     */
    private ScrollableTabView.TabListener mTabListener = new ScrollableTabView.TabListener() {
        @Override
        public void onClick(int index) {
            // A product tap only passes the id, because the full product is fetched again by
            // getProductMenu before AddItemDialog opens.
            MenuAdapter.RecyclerViewClickListener listener = new MenuAdapter.RecyclerViewClickListener() {
                @Override
                public void onProductClick(Product product) {
                    getProductMenu(product.getId());
                }
            };
            products = new LinkedList<>();
            // The lookup depends on groupList and productMap being in step; a title shared by two
            // tabs returns the same collection for both.
            products = productMap.get(groupList.get(index));
            adapter = new MenuAdapter(activity, products, activity.company, menu, activity, listener);
            // Clearing first means the container only ever holds the grid of the selected tab.
            lnRecyclerView.removeAllViews();
            LinearLayout.LayoutParams mLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A new RecyclerView per selection, so each tab's scroll position starts at the top.
            RecyclerView mRecyclerView = new RecyclerView(activity);
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // Two columns with 10dp converted to pixels, edges included, so the outer margins
            // equal the gap between columns.
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setLayoutParams(mLayoutParam);
            mRecyclerView.setAdapter(adapter);
            lnRecyclerView.addView(mRecyclerView);
        }
    };

    /**
     * Fetches the full product by id in the background and opens AddItemDialog for it with the
     * current menu; a null result, including any exception, shows a toast.
     */
    private void getProductMenu(int productId) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage("Waiting ...");
        mProgressBar.show();
        final ProductService productService = new ProductService();
        productService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Product>() {

            @Override
            protected Product doInBackground(Void... params) {
                try {
                    // productId is a parameter the anonymous task captures; Java allows this
                    // because it is never reassigned.
                    return productService.findProductByProductId(productId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Product result) {
                if (result != null) {
                    mProgressBar.cancel();
                    // Opened as a child of this dialog, so it is stacked above the menu.
                    new AddItemDialog(menu, 0, 0, null, result).show(getChildFragmentManager(), "");
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Gives every grid cell equal outer spacing by splitting the spacing between neighbouring
     * columns.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The span is taken from the adapter position, so the offsets follow each item's
            // column.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column
            if (includeEdge) {
                // Multiplication comes before integer division. With 2 columns and 30px spacing,
                // column 0 gets left 30 and right 15, and column 1 gets left 15 and right 30, so
                // the edges get 30 and the middle gap is 15 + 15.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                // Only the first row gets top spacing; every item gets bottom spacing, which also
                // separates the rows.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the outer sides get nothing: with 2 columns and 30px, column 0 is
                // 0 and 15, and column 1 is 15 and 0; rows after the first get top spacing.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Scales dp by the screen density and rounds to whole pixels: 10dp at density 2.75 is 27.5,
     * which gives 28.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }
}
