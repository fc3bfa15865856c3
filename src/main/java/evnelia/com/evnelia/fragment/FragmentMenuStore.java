/*
 * Shows the menus of one branch as expandable lists. After a short delay it loads the branch's
 * menus on a background thread, then builds one of three lists: a category-to-product list for a
 * single menu, the same list behind a menu picker when there are several, or a menu-to-category
 * list for a GROCERYPORTAL company. Tapping a product fetches its full record and opens an
 * AddItemDialog, and tapping a category in store mode opens a ProductDialog. Branch and company
 * must be set before onCreateView runs, either by the two-argument constructor or from the saved
 * state read in onCreate. The menu, category and product fields hold the current selection shared
 * by the click listeners and the dialogs.
 */
package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Allergy;
import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.MenuService;
import com.selnenix.core.service.ProductService;
import com.selnenix.core.service.api.v1.AllergyService;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.adapter.ExpandableAllergyListAdapter;
import evnelia.com.evnelia.adapter.ExpandableListAdapter;
import evnelia.com.evnelia.adapter.ExpandableListStoresAdapter;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

/**
 * Acts as the click listener for the refresh link, the description header and the menu picker row;
 * onClick tells them apart by comparing view identity.
 */
public class FragmentMenuStore extends Fragment implements View.OnClickListener {

    private LinearLayout lnNoMenus;
    private TextView tvRefresh;
    private ExpandableListView expListView;
    private ExpandableListAdapter expListAdapter;
    /**
     * Keyed by category name in the chosen language and kept in category order by the
     * LinkedHashMap; two categories with the same name in that language share one entry, while
     * groupList still lists both names.
     */
    private Map<String, Collection<Product>> productMap;
    private ProgressDialog mProgressBar;
    private Company company;
    private Branch branch;
    private List<String> groupList;
    private List<String> childList;

    private Collection<Menu> menus;
    /**
     * The menu currently shown; the product click listener indexes into its categories by group
     * position, so it must match the adapter set on expListView.
     */
    private Menu menu;
    private LinearLayout lnMenus;
    private Spinner spinMenus;
    /**
     * Display names in the same order as menus, so spinner position i maps to menus.toArray()[i].
     */
    private String[] strMenus;
    private View vMenus;

    private LinearLayout lnDescription;
    private ImageView imgArrow;
    private TextView tvDescriptionMenu;
    private TextView tvMenu;

    /**
     * At most one product lookup is pending: a new tap cancels the previous task first, and
     * onDestroy cancels any task still running.
     */
    private AsyncTask<Void, Void, Product> getProductTask;

    private Category category;
    private Product product;
    private OrderItem orderItem = new OrderItem();
    private int quantity = 1;
    /**
     * Static, so one list is shared by every fragment of this class; a fragment joins in onCreate
     * and leaves in onDetach or onDestroy, and getInstances hands the list out so callers can
     * reach open fragments through updateAdapter.
     */
    private static List<FragmentMenuStore> instances = new ArrayList<FragmentMenuStore>();
    /**
     * Inflated once in onCreateView and reused, so createGroupList can remove and re-add the same
     * header object each time the shown menu changes.
     */
    private ViewGroup myHeader;
    private ViewGroup myFooter;

    private ExpandableListView expListViewAllergy;
    private ExpandableAllergyListAdapter expListAllergyAdapter;
    private MainActivity activity;


    public FragmentMenuStore () {
    }

    /**
     * The branch and company are passed only through this constructor and are kept in the saved
     * state, from which a fragment rebuilt by the system through the empty constructor takes them.
     */
    @SuppressLint("ValidFragment")
    public FragmentMenuStore (Branch branch, Company company) {
        this.branch = branch;
        this.company = company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            instances.add(this);
        // Only a fragment rebuilt through the empty constructor arrives here with a null branch;
        // the JSON written in onSaveInstanceState is parsed back into both objects under the same
        // keys.
        if (branch == null && savedInstanceState != null) {
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON strings so the model objects fit in the Bundle; onCreate reads the branch
        // and company keys back.
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("company", new Gson().toJson(company));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getProductTask != null) {
            // Cancelling with interruption targets a lookup whose result would otherwise arrive
            // after the fragment is gone; its onPostExecute also checks isAdded before touching
            // the UI.
            getProductTask.cancel(true);
        }


        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept as MainActivity because the list building reads and writes its languageCountry,
        // intLanguage, menuId and orderItems fields.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_menu_store, container, false);

        myHeader = (ViewGroup) inflater.inflate(R.layout.item_description_menu, expListView, false);
        myFooter = (ViewGroup) inflater.inflate(R.layout.item_allergy_menu, expListView, false);

        lnDescription = (LinearLayout) myHeader.findViewById(R.id.ln_description);
        tvDescriptionMenu= (TextView) myHeader.findViewById(R.id.tv_description);
        imgArrow= (ImageView) myHeader.findViewById(R.id.img_icon);
        lnNoMenus = (LinearLayout) view.findViewById(R.id.ln_no_menus);
        tvRefresh = (TextView) view.findViewById(R.id.tv_refresh);
        lnMenus = (LinearLayout) view.findViewById(R.id.ln_menus);
        tvMenu = (TextView) view.findViewById(R.id.tv_menu);
        spinMenus = (Spinner) view.findViewById(R.id.spin_menu);

        vMenus = view.findViewById(R.id.view_menus);

        // All three views share this fragment as their listener.
        lnMenus.setOnClickListener(this);
        tvRefresh.setOnClickListener(this);
        lnDescription.setOnClickListener(this);
        expListView = (ExpandableListView) view.findViewById(R.id.menu_list);
        expListViewAllergy = (ExpandableListView) myFooter.findViewById(R.id.allergies_list);
        // The category is picked by position from menu's categories, so the adapter must list
        // groups in the same order as that collection.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                // Child 0 of each group is the description row, so the product index is
                // childPosition - 1. For example, tapping childPosition 2 in group 1 opens the
                // second product of the second category.
                if (childPosition != 0) {
                    category = (Category) menu.getCategories().toArray()[groupPosition];
                    product = (Product) category.getProducts().toArray()[childPosition - 1];
                    getProductMenu(product.getId(), groupPosition, childPosition - 1);
                    // Disabling the list for 2.5 seconds stops a second tap from starting another
                    // lookup and dialog while the first is still loading.
                    expListView.setEnabled(false);
                    expListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            expListView.setEnabled(true);
                        }
                    }, 2500); // double tap delay
                } else {
                    // The expanded state of the description row is held by the adapter.
                    expListAdapter.showMoreDescription();
                }
                return true;
            }
        });

        if ("XIONGMAO".equals("FERAS SWEETS")) {
            Util.overrideFonts(getActivity(),view);
        }
        if ("XIONGMAO".equals("MERGELLINA")) {
            Util.overrideFontsBodoni(getActivity(),view);
        }
        if ("XIONGMAO".equals("MELANZANA")) {
            Util.overrideFontsBaskerville(getActivity(),view);
        }

        // A one-shot 300 ms delay: the 1000 ms tick interval is longer than the total, so no tick
        // fires and getMenu starts only after onCreateView has returned the view.
        new CountDownTimer(300, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Not when the screen has been left in the meantime.
                if (isAdded()) {
                    getMenu();
                }
            }
        }.start();
        return view;
    }

    /**
     * Shows a non-cancelable progress dialog and fetches the full product by id in the background.
     * In onPostExecute it closes the dialog, then either opens AddItemDialog with the menu, group,
     * product index and category chosen by the click listener, or shows an error toast when the
     * lookup failed.
     */
    private void getProductMenu(final int productId, final int groupPosition, final int childPosition) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final ProductService productService = new ProductService();
        productService.setRestTemplate(new RestTemplate());

        if (getProductTask != null) {
            getProductTask.cancel(true);
            getProductTask = null;
        }


        getProductTask = new AsyncTask<Void, Void, Product>() {

            @Override
            protected Product doInBackground(Void... params) {
                try {
                    // Any exception is printed and becomes a null result, which onPostExecute
                    // reports with the error toast.
                    return productService.findProductByProductId(productId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;

            }

            @Override
            protected void onPostExecute(Product product) {
                // Skips all UI work if the fragment was detached while the request ran, because
                // getChildFragmentManager and getActivity need an attached fragment.
                if (isAdded()) {
                    if (product != null) {
                        mProgressBar.cancel();
                        new AddItemDialog(menu, groupPosition, childPosition, category, product).show(getChildFragmentManager(), "");
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // Runs on the shared thread pool rather than the serial executor that execute() uses in
        // getMenu, so the lookup does not queue behind serially executed tasks.
        getProductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Builds a fresh OrderItem for the current product with the current quantity, empty for-whom
     * and instructions text and no options. It records the menu id on the activity, passes the
     * item to activity.addBasket, and then asks AddItemListener to refresh the basket.
     */
    private void addBasket() {
        orderItem = new OrderItem();

        activity.menuId = this.menu.getId();
        // Uniqueness of the id rests on chance alone: there are 36^8, about 2.8 trillion, possible
        // values.
        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions("");
        orderItem.setQuantity(quantity);
        orderItem.setOrderItemOptions(new LinkedList<>());
        activity.addBasket(orderItem);
        AddItemListener.getIntance().setBasket();
    }

    /**
     * Draws 8 characters uniformly from the 26 lowercase letters and 10 digits, using a new
     * java.util.Random on each call.
     */
    private String generateRandomString(){
        Random rng = new Random();
        String characters = "abcdefghijklmnopqrstuvwxyz0123456789";
        int length = 8;
        StringBuilder text = new StringBuilder(length);
        for (int i=0 ; i<length; i++){
            text.append(characters.charAt(rng.nextInt(characters.length())));
        }
        return text.toString();
    }

    /**
     * Fills strMenus with each menu's name in the language given by activity.intLanguage (2 or 3,
     * otherwise the first name) and then installs the spinner. The list itself is built later,
     * when the spinner reports a selection.
     */
    private void createGroupListMoreMenu(final Collection<Menu> menus) {
        this.menus = menus;
        strMenus = new String[menus.size()];
        for (int i = 0; i < menus.size(); i++) {
            // toArray is called on every pass, so index i relies on the collection keeping the
            // same iteration order between calls.
            Menu menu = (Menu) menus.toArray()[i];
            if (activity.intLanguage == 2) {
                strMenus[i] = menu.getName2();
            } else if (activity.intLanguage == 3) {
                strMenus[i] = menu.getName3();
            } else {
                strMenus[i] = menu.getName1();
            }

        }
        setSpinMenu();
    }

    /**
     * Makes menu the current menu and rebuilds the product list from its categories. The language
     * is chosen by comparing activity.languageCountry with the menu's second and third languages,
     * falling back to the first names. A match sets activity.intLanguage to 2 or 3, which
     * createGroupListMoreMenu reads; the fallback path leaves it unchanged.
     */
    private void createGroupList(final Menu menu) {
        this.menu = menu;

        groupList = new ArrayList<String>();
        Collection<Category> categories = menu.getCategories();

        groupList = new ArrayList<String>();

        // create collection for childs
        productMap = new LinkedHashMap<String, Collection<Product>>();
        for (Category c : categories) {
            // The test depends only on the menu, not on the category, so every group in one menu
            // uses the same language.
            if (activity.languageCountry.equals(menu.getLanguage2())) {

                groupList.add(c.getName2());

                productMap.put(c.getName2(), c.getProducts());

                activity.intLanguage = 2;

            } else if (activity.languageCountry.equals(menu.getLanguage3())) {

                groupList.add(c.getName3());

                productMap.put(c.getName3(), c.getProducts());

                activity.intLanguage = 3;

            } else {
                groupList.add(c.getName1());
                productMap.put(c.getName1(), c.getProducts());
            }

        }

        // A new adapter is built on each call, and updateAdapter only refreshes whichever adapter
        // was set last.
        expListAdapter = new ExpandableListAdapter(getActivity(), groupList, productMap, company, activity.orderItems, categories, menu, activity);


        expListView.setAdapter(expListAdapter);
        if ("XIONGMAO".equals("MERGELLINA")) {
            expListView.expandGroup(0);
        }


        // Removing first stops the header from being added twice when the spinner switches menus.
        // It is re-added only when the chosen language has non-empty description text, so a null
        // or empty description shows no header.
        expListView.removeHeaderView(myHeader);
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            if (menu.getDescription2() != null && menu.getDescription2().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription2());
                expListView.addHeaderView(myHeader);
            }
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            if (menu.getDescription3() != null && menu.getDescription3().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription3());
                expListView.addHeaderView(myHeader);
            }
        } else {
            if (menu.getDescription() != null && menu.getDescription().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription());
                expListView.addHeaderView(myHeader);
            }
        }

    }

    /**
     * Used for GROCERYPORTAL companies: each menu becomes a group whose children are its
     * categories, keyed by the menu name in the chosen language. The first menu is made current,
     * and since the language is tested per menu, intLanguage ends with the value set by the last
     * menu that matched. Installing a child-click listener here replaces the product listener set
     * in onCreateView.
     */
    private void createGroupListStores(final Collection<Menu> menus) {
        menu = (Menu) menus.toArray()[0];

        groupList = new ArrayList<String>();

        groupList = new ArrayList<String>();

        // create collection for childs
        Map<String, Collection<Category>> categoryMap = new LinkedHashMap<String, Collection<Category>>();
        for (Menu m : menus) {
            if (activity.languageCountry.equals(m.getLanguage2())) {

                groupList.add(m.getName2());

                categoryMap.put(m.getName2(), m.getCategories());

                activity.intLanguage = 2;

            } else if (activity.languageCountry.equals(m.getLanguage3())) {

                groupList.add(m.getName3());

                categoryMap.put(m.getName3(), m.getCategories());

                activity.intLanguage = 3;

            } else {
                groupList.add(m.getName1());
                categoryMap.put(m.getName1(), m.getCategories());
            }

        }

        ExpandableListStoresAdapter storesAdapter = new ExpandableListStoresAdapter(getActivity(), groupList, categoryMap, company, activity.orderItems, menus, menu, activity);


        expListView.setAdapter(storesAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {

                // In store mode each group is a whole menu and each child is a category. As in the
                // menu list, child 0 is the menu-description row, so the category index is
                // childPosition - 1 and a tap on child 0 opens nothing.
                if (childPosition == 0) {
                    return true;
                }
                // menu is switched to the tapped group's menu, so the dialog and later code see
                // the menu the category belongs to.
                menu = (Menu) menus.toArray()[groupPosition];
                category = (Category) menu.getCategories().toArray()[childPosition - 1];
                new ProductDialog(branch, menu, category).show(getChildFragmentManager(), "");
                expListView.setEnabled(false);
                expListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expListView.setEnabled(true);
                    }
                }, 2500); // double tap delay

                return true;
            }
        });

    }

    /**
     * The spinner shows strMenus through CustomSpinnerAdapter, and its selection listener builds
     * the list. An Android Spinner reports its initial selection after layout, so position 0 is
     * normally built without any tap.
     */
    private void setSpinMenu() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, strMenus);

        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(activity, (strMenus));
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMenus.setAdapter(adapter);
        spinMenus.setOnItemSelectedListener(new eventSpinMenu());
    }

    /**
     * Shows the progress dialog, fetches the branch's menus with execute() and chooses the display
     * in onPostExecute. A null result means the request failed and shows an error toast, while an
     * empty collection shows the no-menus panel with its refresh link. For other companies, two or
     * more menus get the picker and exactly one is built directly; GROCERYPORTAL companies get the
     * store list. The refresh link calls this again.
     */
    private void getMenu() {

        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final MenuService menuService = new MenuService();

        menuService.setRestTemplate(new RestTemplate());


        AsyncTask<Void, Void, Collection<Menu>> getMenuTask = new AsyncTask<Void, Void, Collection<Menu>>() {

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
                        if (!"XIONGMAO".equals("HALALESSEN")) {
                            mProgressBar.cancel();
                            lnNoMenus.setVisibility(View.GONE);
                            if (!company.getCompanyType().equals("GROCERYPORTAL")) {
                                // The picker row and its divider appear only with two or more
                                // menus; with one menu both are hidden, which also matters when a
                                // refresh reloads after an earlier multi-menu result.
                                if (menus.size() > 1) {
                                    lnMenus.setVisibility(View.VISIBLE);
                                    vMenus.setVisibility(View.VISIBLE);
                                    createGroupListMoreMenu(menus);
                                } else {
                                    lnMenus.setVisibility(View.GONE);
                                    vMenus.setVisibility(View.GONE);


                                    createGroupList((Menu) menus.toArray()[0]);

                                }
                            } else {
                                createGroupListStores(menus);
                            }
                        } else {
                            getAllergys(menus);
                        }
                    } else {
                        mProgressBar.cancel();
                        lnNoMenus.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        getMenuTask.execute();
    }

    /**
     * Fetches the company's allergy list, then builds the first menu's list and adds the allergy
     * footer below it. It closes the progress dialog that getMenu left open; if the request fails,
     * it shows an error toast and builds neither list.
     */
    private void getAllergys(final Collection<Menu> menus) {
        final AllergyService allergyService = new AllergyService();

        allergyService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Collection<Allergy>> getAllergysTask = new AsyncTask<Void, Void, Collection<Allergy>>() {

            @Override
            protected Collection<Allergy> doInBackground(Void... params) {
                try {
                    return allergyService.findAllergiesByCompanyID(company.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Allergy> allergyList) {
                if (allergyList != null) {
                    mProgressBar.cancel();
                    // createGroupList runs first so that expListAdapter exists when the footer's
                    // group-click handler reads its counts.
                    createGroupList((Menu) menus.toArray()[0]);
                    createGroupListAllergies(allergyList);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }

            }
        };
        getAllergysTask.execute();
    }

    /**
     * Puts every allergy under one fixed group title in a separate ExpandableListView, which sits
     * in the footer of the menu list.
     */
    private void createGroupListAllergies(final Collection<Allergy> allergyList) {
        expListViewAllergy.setVisibility(View.VISIBLE);
        List<String> groupAllergysList = new ArrayList<String>();

        Map<String, Collection<Allergy>> allergyMap = new LinkedHashMap<String, Collection<Allergy>>();


        groupAllergysList.add("ALLERGENE & ZUSATZSTOFFE");
        allergyMap.put("ALLERGENE & ZUSATZSTOFFE", allergyList);

        expListAllergyAdapter = new ExpandableAllergyListAdapter(getActivity(), groupAllergysList, allergyMap, menu, activity);


        expListViewAllergy.setAdapter(expListAllergyAdapter);
        expListView.addFooterView(myFooter);

        expListViewAllergy.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The nested list's height is set by hand from its measured rows. isGroupExpanded
                // still reports the state before this click, and setListViewHeight allows for
                // that.
                setListViewHeight(parent, groupPosition, (parent.isGroupExpanded(groupPosition)));
                // scroll the menu list down to the allergy footer
                int scrollPosition = expListAdapter.getGroupCount();
                for (int i = 0; i < expListAdapter.getGroupCount(); i++) {
                    if (!parent.isGroupExpanded(i)) {
                        scrollPosition = scrollPosition + expListAdapter.getChildrenCount(i);
                    }
                }
                expListView.setSelection(scrollPosition);

                // Returning false lets the ExpandableListView expand or collapse the group itself
                // after this handler has resized it.
                return false;
            }
        });
    }

    /**
     * Measures every group row at the list's width, plus every child row of the groups that will
     * be expanded once the pending click takes effect. It sets the layout height to that sum plus
     * padding and dividers.
     */
    private void setListViewHeight(ExpandableListView listView,
                                     int group, boolean isExpanded) {
            ExpandableAllergyListAdapter listAdapter = (ExpandableAllergyListAdapter) listView.getExpandableListAdapter();
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                    View.MeasureSpec.EXACTLY);

            totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();

            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                View groupItem = listAdapter.getGroupView(i, false, null, listView);
                groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);


                if (!isExpanded) {
                    // When the clicked group was collapsed, the row's padding is added again on
                    // top of its measured height.
                    totalHeight += groupItem.getMeasuredHeight() + (groupItem.getPaddingBottom() + groupItem.getPaddingTop());

                } else {
                    totalHeight += groupItem.getMeasuredHeight();
                }


                // Only add children height when the group is in expand mode
                if ((listView.isGroupExpanded(i) && i != group)
                        || (!listView.isGroupExpanded(i) && i == group)) {
                    int numberOfChildren = listAdapter.getChildrenCount(i);

                    for (int j = 0; j < numberOfChildren; j++) {
                        View listItem = listAdapter.getChildView(i, j, false, null, listView);

                        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                        totalHeight += listItem.getMeasuredHeight();
                    }
                }
            }
        // One divider for each gap between groups, so with a single group this adds 0.
        int totalDividersHeight = listView.getDividerHeight() * (listAdapter.getGroupCount() - 1);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + totalDividersHeight;

            listView.setLayoutParams(params);
            listView.requestLayout();
    }

    /**
     * Returns the live static list itself, so callers see fragments as they are added and removed.
     */
    public static List<FragmentMenuStore> getInstances() {
        return instances;
    }

    /**
     * Redraws the product list. It does nothing for GROCERYPORTAL companies or before a product
     * list has been built, and it needs company to be set.
     */
    public void updateAdapter () {
        if (!company.getCompanyType().equals("GROCERYPORTAL")) {
            if (expListAdapter!= null) {
                expListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvRefresh) {
            getMenu();
        } else if (v == lnDescription) {
            // Two lines is taken as the collapsed state and any other value as expanded, so the
            // first tap expands the text only if the layout starts at exactly 2 max lines.
            if (tvDescriptionMenu.getMaxLines() == 2) {
                tvDescriptionMenu.setMaxLines(Integer.MAX_VALUE);
                imgArrow.setImageResource(R.drawable.icon_up);
            } else {
                tvDescriptionMenu.setMaxLines(2);
                imgArrow.setImageResource(R.drawable.icon_down);
            }
        } else if (v == lnMenus) {
            // Tapping anywhere on the row opens the spinner's dropdown, not only the spinner
            // itself.
            spinMenus.performClick();
        }

    }

    /**
     * Rebuilds the list for the menu at the chosen position, relying on strMenus and menus sharing
     * the same order; the label shows the same name the spinner lists.
     */
    public class eventSpinMenu implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            tvMenu.setText("");
            tvMenu.setText(strMenus[position]);
            createGroupList((Menu) menus.toArray()[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
