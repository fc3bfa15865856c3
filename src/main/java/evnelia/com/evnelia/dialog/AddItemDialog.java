/*
 * Shows one product in a dialog, lets the user pick its options and a quantity, and puts the
 * result into the host activity's basket. onCreateView binds the views in init, shows the basket
 * count and total in setBasket, then renders the product and its top-level option groups through
 * getItem and getlinearChild. Picking an option that has groups of its own fetches that option in
 * findOptionById and draws its groups with getlinearChild2. The click handlers share their state
 * in fields: arrOrderItemOptions holds one entry per top-level group, arrOrderItemOptions2 gathers
 * check-box and child picks, and message and messageChild hold the texts still waiting for a
 * choice. The add-to-cart click shows the first such text or, once none is left, checks the store
 * and its opening hours before addBasket builds the OrderItem from those selections.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.google.gson.Gson;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.Service;
import com.selnenix.core.service.api.v1.OptionService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.object.PullToZoomScrollViewEx;
import evnelia.com.evnelia.util.Util;

/**
 * Reads and writes MainActivity fields directly (orderItems, company, languageCountry, branch,
 * branchId, menuId), so it works only inside that activity; the cast in onCreateView throws
 * ClassCastException under any other host.
 */
public class AddItemDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView before init runs, because init, setBasket, getItem and every view
     * builder create widgets with it and read the basket from it.
     */
    private MainActivity activity;

    private FrameLayout frTitle;
    private ImageView imgProduct;
    private ImageView imgBack;
    private ImageView imgBasket;
    private ImageView imgPlus;
    private ImageView imgMinus;

    private TextView tvBasket;
    private TextView tvAmountBasket;
    private TextView tvName;
    private TextView tvDesciptions;
    private TextView tvPrice;
    private TextView tvQuantity;

    private Button btnAddToCart;

    private LinearLayout lnBasket;
    private LinearLayout lnContainer;
    private LinearLayout lnContainer2;
    private LinearLayout lnQuantity;

    private EditText edtInstructions;

    /**
     * One vertical container per top-level option group, created in getlinearChild and kept
     * directly after that group's rows; getlinearChild2 fills the container at a group's index
     * with the child groups of the option picked there.
     */
    private LinearLayout[] linears;

    /**
     * Source of the header text, the base price and the whole option tree; set by the
     * five-argument constructor or rebuilt from JSON in onCreate.
     */
    private Product product;
    private Menu menu;
    private int groupPosition;
    private int childPosition;
    private Category category;

    /**
     * Starts at 1; the minus button lowers it only while it is above 1, so it never drops below 1,
     * and the plus button has no upper bound.
     */
    private int quantity = 1;

    /**
     * Filled only in addBasket, just before it is handed to the activity and the dialog closes.
     */
    private OrderItem orderItem = new OrderItem();
    /**
     * Replaced in createOrderItemOptions by the merged and sorted selection list.
     */
    private Collection<OrderItemOption> orderItemOptions = new LinkedList<>();

    /**
     * Gathers the picks of top-level check-box groups and of every child group;
     * createOrderItemOptions appends all of them after the top-level entries.
     */
    private Collection<OrderItemOption> arrOrderItemOptions2 = new LinkedList<>();
    /**
     * Turned on while building a top-level check-box group; after that, a radio pick leaves
     * isChooseOption false as long as this list is empty.
     */
    private boolean isArrOrderItemOptions2 = false;
    /**
     * Rebuilt on each option click, so it only ever describes the latest click; lists keep their
     * own references to earlier entries.
     */
    private OrderItemOption orderItemOption = new OrderItemOption();
    private boolean isChooseOption = false;
    private int positionOpition = -1;
    /**
     * Reassigned to the current top-level group's options on each loop pass and again in the radio
     * handlers; the inner option loop reads it.
     */
    private Collection<Option> parentOptions;
    private Collection<Option> options;
    // Each entry ends with the index of the parent option group it belongs to
    private ArrayList<String> messageChild = new ArrayList<String>();
    /**
     * Snapshot of messageChild taken before any removal pass, so entries can be removed from the
     * original while this copy is scanned.
     */
    ArrayList<String> messageChildCopy = new ArrayList<String>();
    /**
     * Base product price, set only when the product has option groups and a non-zero price; for a
     * zero-priced product it stays 0 and options carry the whole price.
     */
    private double price = 0;
    /**
     * Prices of the checked options in top-level check-box groups; one entry is added per check
     * and one equal entry removed per uncheck.
     */
    private Collection<Double> price3 = new LinkedList<>();
    /**
     * Prices of checked options in child check-box groups, added and removed per click like
     * price3.
     */
    private Collection<Double> price4 = new LinkedList<>();
    /**
     * Prices added when a child radio option is picked.
     */
    private Collection<Double> price5 = new LinkedList<>();
    /**
     * One slot per top-level group, holding the price of the radio option last picked in that
     * group; created with zeros in getlinearChild and null until then, which is why the quantity
     * buttons test it for null.
     */
    private double[] price2;

    /**
     * One entry per top-level group. A required radio group's slot stays null until a pick, while
     * check-box groups get an empty OrderItemOption without an Option at build time; for example
     * with a radio group A and a check-box group B the array starts as [null, empty] and becomes
     * [pick, empty] once A is chosen.
     */
    private OrderItemOption[] arrOrderItemOptions;

    /**
     * Id of the last fetched option whose child groups were drawn, -1 before any; unchecking a
     * top-level check box with this id removes those child rows again.
     */
    private int parentOptionIdCheckBox = -1;

    /**
     * Per top-level group, the number of currently checked boxes, compared with the group's
     * minimum and maximum after each click.
     */
    private int[] numChoose;
    private int[] numChooseChild;

    /**
     * Per top-level group, the text to show if the user tries to add now; an empty string means
     * the group is satisfied, and onClick shows the first non-empty one.
     */
    private String[] message;
    /**
     * Shared by findOptionById and checkBranchOpen; each request makes a new non-cancelable dialog
     * and cancels it in onPostExecute whatever the result.
     */
    private ProgressDialog mProgressBar;

    public AddItemDialog() {

    }

    /**
     * Menu, product, category and positions are only set through this constructor. When the
     * fragment is recreated through the no-arg constructor onCreate takes them back from the saved
     * state, as onCreateView depends on them.
     */
    @SuppressLint("ValidFragment")
    public AddItemDialog(Menu menu, int groupPosition, int childPosition, Category category, Product product) {
        this.menu = menu;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        this.category = category;
        this.product = product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style goes in onCreate because a DialogFragment uses it when it builds its dialog,
        // which happens after onCreate returns.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // The system recreates the dialog through the empty constructor; its arguments come back
        // from the saved state.
        if (product == null && savedInstanceState != null) {
            // Each key matches one written by onSaveInstanceState, and Gson rebuilds the object
            // from the JSON text stored there.
            menu = new Gson().fromJson(savedInstanceState.getString("menu"), Menu.class);
            groupPosition = savedInstanceState.getInt("groupPosition");
            childPosition = savedInstanceState.getInt("childPosition");
            category = new Gson().fromJson(savedInstanceState.getString("category"), Category.class);
            product = new Gson().fromJson(savedInstanceState.getString("product"), Product.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Menu, category and product are stored as Gson JSON strings, including their nested
        // option groups, and the two positions as plain ints, so onCreate can rebuild all five.
        outState.putString("menu", new Gson().toJson(menu));
        outState.putInt("groupPosition", groupPosition);
        outState.putInt("childPosition", childPosition);
        outState.putString("category", new Gson().toJson(category));
        outState.putString("product", new Gson().toJson(product));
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
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // fade animation is only applied when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on each view creation.
        options = new LinkedList<>();
        // Must come before init, which builds and sizes views with the activity.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_add_item2, container, false);
        // init binds the fields that setBasket and getItem write into, so it has to run first.
        init(view);
        setBasket();
        getItem();
        return view;

    }

    private void setBasket() {
        // Adds product price times quantity for each basket item, plus for each of its option
        // entries the option price times quantity, or the product price again times quantity when
        // the entry has no Option. Example: one item at 4.00, quantity 2, with one option at 1.00
        // gives 8 + 2 = 10.
        double totalPrice = 0;
        for(int i = 0; i < activity.orderItems.size(); i++) {

            OrderItem item = (OrderItem) activity.orderItems.toArray()[i];
            totalPrice += (item.getProduct().getPrice().floatValue() * item.getQuantity());
            for (int j = 0; j < item.getOrderItemOptions().size(); j++) {
                OrderItemOption itemOption = (OrderItemOption) item.getOrderItemOptions().toArray()[j];
                // An entry without an Option contributes the product price once more per unit of
                // quantity.
                if (itemOption.getOption() != null) {
                    totalPrice += itemOption.getOption().getPrice().doubleValue() * item.getQuantity();
                } else {
                    totalPrice += item.getProduct().getPrice().doubleValue() * item.getQuantity();
                }
            }
        }
        // Counts units, not lines: items with quantities 2 and 3 show 5.
        int amountItem = 0;
        for (OrderItem item : activity.orderItems){
            amountItem += item.getQuantity();
        }
        tvAmountBasket.setText(""+amountItem);
        if("XIONGMAO".equals("JUJE EXPRESS")) {
            tvAmountBasket.setText("" + Util.toPersianNumber(String.valueOf(amountItem)));
        }
        // Formatted through the company's currency settings held by the activity.
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, totalPrice));
    }

    private void getItem() {

        // The photo is shown only for a non-null, non-empty URL; Picasso shows no_image while
        // loading and again if loading fails.
        if (product.getProductPhotoUrl() != null) {
            String url = product.getProductPhotoUrl();
            if (!url.isEmpty() && url.length() > 0) {
                imgProduct.setVisibility(View.VISIBLE);
                Picasso.with(activity)
                        .load(url)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .into(imgProduct);
            } else {
                imgProduct.setVisibility(View.GONE);
            }
        } else {
            imgProduct.setVisibility(View.GONE);
        }

        // Text follows the menu's second or third language when it equals the activity's language,
        // and the first language otherwise; the same three-way choice is repeated for every label
        // this class builds.
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            tvName.setText("" + product.getName2().toUpperCase());
            if (product.getDescription2() != null) {
                tvDesciptions.setText("" + product.getDescription2());
            } else {
                tvDesciptions.setText("");
            }
        } else if(activity.languageCountry.equals(menu.getLanguage3())){
            tvName.setText("" + product.getName3().toUpperCase());
            if (product.getDescription3() != null) {
                tvDesciptions.setText("" + product.getDescription3());
            } else {
                tvDesciptions.setText("");
            }
        } else {
            tvName.setText("" + product.getName1().toUpperCase());
            if (product.getDescription() != null) {
                tvDesciptions.setText("" + product.getDescription());
            } else {
                tvDesciptions.setText("");
            }
        }

        tvQuantity.setText("" + quantity);
        if("XIONGMAO".equals("JUJE EXPRESS")) {
            tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
        }

        // Four cases: groups with a zero price hide the price line and draw the groups; groups
        // with a price show it and remember it in price; an empty group list with a price hides
        // both containers; a null group list only shows a non-zero price and leaves
        // arrOrderItemOptions null.
        if (product.getOptionGroups() != null) {
            // A zero-priced product that has option groups takes its price entirely from the
            // options, so the base price line is hidden.
            if(product.getPrice().doubleValue() == 0 && product.getOptionGroups().size() > 0){
                tvPrice.setVisibility(View.GONE);
                lnContainer.setVisibility(View.VISIBLE);
                getlinearChild(product);
            } else {
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, product.getPrice().doubleValue()));
                // From here price holds the base amount the option handlers start their sums from.
                price= product.getPrice().doubleValue();
                // With no groups there is nothing to choose, so the selection is marked complete
                // at once and a placeholder Option carrying the product price is prepared.
                if(product.getOptionGroups().size() < 1) {
                    isChooseOption = true;
                    lnContainer.setVisibility(View.GONE);
                    lnContainer2.setVisibility(View.GONE);
                    orderItemOption = new OrderItemOption();
                    Option option = new Option();
                    option.setPrice(product.getPrice());
                    orderItemOption.setOption(option);
                    // An empty array makes createOrderItemOptions add nothing from the top-level
                    // slots.
                    arrOrderItemOptions = new OrderItemOption[0];
                } else {
                    lnContainer.setVisibility(View.VISIBLE);
                    lnContainer2.setVisibility(View.GONE);
                    getlinearChild(product);
                }
            }
        } else {
            // Without any group list, price stays 0 and arrOrderItemOptions stays null;
            // createOrderItemOptions checks for that null.
            if(product.getPrice().doubleValue() == 0) {
                tvPrice.setVisibility(View.GONE);
            } else {
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, product.getPrice().doubleValue()));
            }
        }
    }

    /**
     * Draws the child option groups of a fetched option into linears[position], where position is
     * the index of the top-level group the option was picked in, and registers a "please choose"
     * text for each child group in messageChild tagged with that position.
     */
    private void getlinearChild2(final Option parentOption, final OptionGroup parentOptionGroup, final int position) {
        // Emptied first, so the rows of a previous pick in the same group are replaced instead of
        // piling up.
        linears[position].removeAllViews();
        // One counter per child group, each set to 0 below.
        numChooseChild = new int[parentOption.getOptionGroups().size()];
        for (int k = 0; k < parentOption.getOptionGroups().size(); k++) {
            final OptionGroup optionGroup = (OptionGroup) parentOption.getOptionGroups().toArray()[k];
            final Collection<Option> groupOptions = optionGroup.getOptions();
            // ***** LAYOUTSUB *****
            LinearLayout.LayoutParams layoutSub = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout lnSub = new LinearLayout(activity);
            lnSub.setLayoutParams(layoutSub);

            // ***** NAME OPTIONGROUP *****
            LinearLayout.LayoutParams layout2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final TextView tvOptionGroupNameChild = new TextView(activity);
            tvOptionGroupNameChild.setLayoutParams(layout2);
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                tvOptionGroupNameChild.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName2());
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                tvOptionGroupNameChild.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName3());
            } else {
                tvOptionGroupNameChild.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName1());
            }
            tvOptionGroupNameChild.setTextSize(16);
            tvOptionGroupNameChild.setPadding(30, 10, 10, 10);
            tvOptionGroupNameChild.setTextColor(activity.getResources().getColor(R.color.nameOption));
            tvOptionGroupNameChild.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));
            lnSub.addView(tvOptionGroupNameChild);

            // Each child group header is added as soon as it is built, so its options follow it in
            // the container.
            linears[position].addView(lnSub);

            // A copy of messageChild is scanned, so removing from messageChild skips no entry.
            messageChildCopy = new ArrayList<String>(messageChild);
            // The first child group's id; the removal below runs only while the loop is at that
            // first group.
            String optionGroupId = ((OptionGroup) parentOption.getOptionGroups().toArray()[0]).getId().toString();
                // The inner pass repeats once per option of the top-level group; after the first
                // pass nothing tagged with this position is left, so repeats change nothing.
                // Example: child groups A and B under position 1 first drop every entry ending in
                // "1", then add "please choose A1"; at B the id test fails, so A's entry stays and
                // B's is added.
                for (int j = 0; j < parentOptionGroup.getOptions().size(); j++) {
                    if(optionGroupId.equals(optionGroup.getId().toString())) {
                        for (int w = 0; w < messageChildCopy.size(); w++) {
                            String message = messageChildCopy.get(w);
                            // The tag is always the last single character, added by groupTag.
                            String number = message.substring(message.length() - 1, message.length());
                            if (number.equals(groupTag(position))) {
                                messageChild.remove(message);
                            }
                        }
                    }
                }


            if (activity.languageCountry.equals(menu.getLanguage2())) {
                // The "please choose" entry is added once per child group and position. The group
                // name is followed directly by the position character.
                if(!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + groupTag(position))){
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + groupTag(position));
                }
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                if(!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + groupTag(position))){
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + groupTag(position));
                }
            } else {
                if(!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + groupTag(position))){
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + groupTag(position));
                }
            }
            // Starts at zero each time the child groups are redrawn.
            numChooseChild[k] = 0;
            // New collections per child group, so radio buttons only exclude each other within
            // their own group.
            final Collection<RadioButton> radios = new LinkedList<>();
            final Collection<CheckBox> checkboxs = new LinkedList<>();
            // ***** OPTION *****
            for (int j = 0; j < groupOptions.size(); j++) {

                final Option option = (Option) groupOptions.toArray()[j];
                LinearLayout.LayoutParams layout3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout3.setMargins(30, 10, 10, 10);
                final LinearLayout ln = new LinearLayout(activity);
                ln.setOrientation(LinearLayout.HORIZONTAL);
                ln.setLayoutParams(layout3);
                // The row id equals the option's index, which is also the radio's id, so a click
                // on the row finds and checks the matching radio.
                ln.setId(j);

                // Height of the thin separator drawn after each option row.
                int size = Util.dpAsPixels(activity, 1);

                // Name and price share the row width in a 3 : 1.1 ratio, and the check box or
                // radio takes only its own width.
                final LinearLayout.LayoutParams layoutName = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
                LinearLayout.LayoutParams layoutPrice = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT,1.1f);
                LinearLayout.LayoutParams layoutCheckRadio = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layout4 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, size);
                layoutPrice.setMargins(10, 0, 0, 0);
                layout4.setMargins(10, 0, 10, 0);

                final TextView tvName = new TextView(activity);
                tvName.setLayoutParams(layoutName);

                if (activity.languageCountry.equals(menu.getLanguage2())) {
                    tvName.setText("" + option.getName2());
                } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                    tvName.setText("" + option.getName3());
                } else {
                    tvName.setText("" + option.getName1());
                }
                tvName.setTextSize(14);
                tvName.setTextColor(activity.getResources().getColor(R.color.black));
                tvName.setPadding(0, 0, 0, 5);
                // When the device's default language displays as Arabic, the option name is
                // aligned to the end.
                if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                    tvName.setGravity(Gravity.END);
                }

                final TextView tvPrice = new TextView(activity);
                tvPrice.setLayoutParams(layoutPrice);
                // Only a price whose text form is exactly "0.00" counts as free; it gets no price
                // label and, in the handlers, no price entry. Any other text, including another
                // way of writing zero, is formatted and summed.
                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, option.getPrice().doubleValue()));
                }
                tvPrice.setTextSize(14);
                tvPrice.setTextColor(activity.getResources().getColor(R.color.green));
                tvPrice.setGravity(Gravity.END);

                // A group allowing exactly one choice with a non-zero minimum is drawn with radio
                // buttons; any other limit combination, including an optional single choice, gets
                // check boxes.
                if(optionGroup.getMaxChoice() == 1 && optionGroup.getMinChoice() != 0) {
                    final AppCompatRadioButton radio = new AppCompatRadioButton(activity);
                    radio.setLayoutParams(layoutCheckRadio);
                    radio.setId(j);
                    radios.add(radio);

                    ln.addView(tvName);
                    ln.addView(tvPrice);
                    ln.addView(radio);

                    final Collection<RadioButton> finalRadios = radios;
                    radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            // A fresh entry tied to the top-level group, so createOrderItemOptions
                            // sorts child picks together with their parent group's own pick.
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            for (int i = 0; i < finalRadios.size(); i++) {
                                RadioButton radioButton = (RadioButton) finalRadios.toArray()[i];
                                // Among the group's radios only the one whose id equals the
                                // clicked view's id ends up checked; all others are unchecked in
                                // the same pass.
                                if (radioButton.getId() == id) {
                                    radioButton.setChecked(true);
                                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                        price5.add(option.getPrice().doubleValue());
                                        double priceTotal = price;
                                        for (double aPrice2 : price2) {
                                            priceTotal += aPrice2;
                                        }
                                        for (Double aPrice3 : price3) {
                                            priceTotal += aPrice3;
                                        }
                                        for (Double aPrice4 : price4) {
                                            priceTotal += aPrice4;
                                        }
                                        for (Double aPrice5 : price5) {
                                            priceTotal += aPrice5;
                                        }
                                    }
                                    // The entry also records which parent option it was picked
                                    // under.
                                    if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);
                                        arrOrderItemOptions2.add(orderItemOption);
                                    }
                                    // Picking any option satisfies this child group, so its tagged
                                    // "please choose" text is removed.
                                    if (activity.languageCountry.equals(menu.getLanguage2())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + groupTag(position));
                                    } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + groupTag(position));
                                    } else {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + groupTag(position));
                                    }
                                } else {
                                    // For each other radio, entries in arrOrderItemOptions2 that
                                    // belong to a different option of this group are removed,
                                    // which keeps at most this pick for the group.
                                    radioButton.setChecked(false);
                                    price5.remove(option.getPrice().doubleValue());
                                    // The removal loop walks a copy because removing from a
                                    // collection while iterating that same collection would throw
                                    // ConcurrentModificationException.
                                    Collection<OrderItemOption> arrOrderItemOptions2Copy = new ArrayList<OrderItemOption>(arrOrderItemOptions2);
                                    for (Option o : groupOptions) {
                                        if (!o.getId().toString().equals(option.getId().toString())) {

                                            for (OrderItemOption copyOption : arrOrderItemOptions2Copy) {
                                                if (copyOption.getOption().getId().toString().equals(o.getId().toString())) {
                                                    arrOrderItemOptions2.remove(copyOption);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // Same steps as the radio's own listener, so tapping anywhere on the row
                    // selects it; v here is the row, whose id matches the radio's id.
                    ln.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            for (int i = 0; i < finalRadios.size(); i++) {
                                RadioButton radioButton = (RadioButton) finalRadios.toArray()[i];
                                if (radioButton.getId() == id) {
                                    radioButton.setChecked(true);
                                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                        price5.add(option.getPrice().doubleValue());
                                        double priceTotal = price;
                                        for (double aPrice2 : price2) {
                                            priceTotal += aPrice2;
                                        }
                                        for (Double aPrice3 : price3) {
                                            priceTotal += aPrice3;
                                        }
                                        for (Double aPrice4 : price4) {
                                            priceTotal += aPrice4;
                                        }
                                        for (Double aPrice5 : price5) {
                                            priceTotal += aPrice5;
                                        }
                                    }
                                    if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);
                                        arrOrderItemOptions2.add(orderItemOption);
                                    }
                                    if (activity.languageCountry.equals(menu.getLanguage2())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + groupTag(position));
                                    } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + groupTag(position));
                                    } else {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + groupTag(position));
                                    }
                                } else {
                                    radioButton.setChecked(false);
                                    price5.remove(option.getPrice().doubleValue());
                                    Collection<OrderItemOption> arrOrderItemOptions2Copy = new ArrayList<OrderItemOption>(arrOrderItemOptions2);
                                    for (Option o : groupOptions) {
                                        if (!o.getId().toString().equals(option.getId().toString())) {

                                            for (OrderItemOption copyOption : arrOrderItemOptions2Copy) {
                                                if (copyOption.getOption().getId().toString().equals(o.getId().toString())) {
                                                    arrOrderItemOptions2.remove(copyOption);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    });

                } else {

                    final Option finalOption = option;
                    final AppCompatCheckBox checkBox = new AppCompatCheckBox(activity);
                    checkBox.setLayoutParams(layoutCheckRadio);
                    checkboxs.add(checkBox);

                    ln.addView(tvName);
                    ln.addView(tvPrice);
                    ln.addView(checkBox);

                    // A child check-box group never blocks adding: its "please choose" text, added
                    // just above, is removed again as soon as its rows are built.
                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + groupTag(position));
                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + groupTag(position));
                    } else {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + groupTag(position));
                    }

                    // The row listener toggles the check box itself, so isChecked() below is the
                    // state before this tap: checked means the tap unchecks it.
                    ln.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            int id = v.getId();
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);
                                arrOrderItemOptions2.remove(orderItemOption);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    // Removes one entry equal to this price, so with two checked
                                    // options both at 1.50, unchecking one leaves the other's 1.50
                                    // in the list.
                                    price4.remove(finalOption.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                            } else {
                                checkBox.setChecked(true);
                                if(!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);
                                    arrOrderItemOptions2.add(orderItemOption);
                                }
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price4.add(finalOption.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                            }
                        }

                    });
                    final Option finalOption1 = option;
                    // A check box toggles itself before its click listener runs, so here
                    // isChecked() is already the new state, the opposite of the row listener
                    // above.
                    checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption1);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(true);
                                if(!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);
                                    arrOrderItemOptions2.add(orderItemOption);
                                }
                                if (!String.valueOf(finalOption1.getPrice()).equals("0.00")) {
                                    price4.add(finalOption1.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                            } else {
                                checkBox.setChecked(false);
                                arrOrderItemOptions2.remove(orderItemOption);
                                if (!String.valueOf(finalOption1.getPrice()).equals("0.00")) {
                                    price4.remove(finalOption1.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                            }
                        }
                    });

                }

                // One-dp separator line under each option row.
                View viewBg = new View(activity);
                viewBg.setLayoutParams(layout4);
                viewBg.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                // Row and separator go into this top-level group's child container, under the
                // group's own rows.
                linears[position].addView(ln);
                linears[position].addView(viewBg);
                if("XIONGMAO".equals("FERAS SWEETS")) {
                    Util.overrideFonts(activity, linears[position]);
                }
                if ("XIONGMAO".equals("MERGELLINA")) {
                    Util.overrideFontsBodoni(activity, linears[position]);
                }
                if ("XIONGMAO".equals("MELANZANA")) {
                    Util.overrideFontsBaskerville(activity, linears[position]);
                }
            }

        }
    }

    private void getlinearChild(final Product product) {

        // All per-group arrays are sized to the number of top-level groups and indexed by the same
        // i used for the views.
        arrOrderItemOptions = new OrderItemOption[product.getOptionGroups().size()];
        message = new String[product.getOptionGroups().size()];
        numChoose = new int[product.getOptionGroups().size()];
        price2 = new double[product.getOptionGroups().size()];
        linears = new LinearLayout[product.getOptionGroups().size()];
        for (int i = 0; i < product.getOptionGroups().size(); i++) {
            // Zero until a priced radio option is picked in this group.
            price2[i] = 0;
            final int finalI = i;
            final OptionGroup parentOptionGroup = (OptionGroup) product.getOptionGroups().toArray()[i];
            parentOptions = parentOptionGroup.getOptions();
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Made here, then moved below each new option row as the loop goes on, so after the
            // loop it sits after the group's last row.
            linears[i] = new LinearLayout(activity);
            linears[i].setOrientation(LinearLayout.VERTICAL);
            linears[i].setLayoutParams(layout);


            final LinearLayout.LayoutParams layout2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout lnParent = new LinearLayout(activity);
            lnParent.setLayoutParams(layout2);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView tvOptionGroupName = new TextView(activity);
            tvOptionGroupName.setLayoutParams(titleParams);
            if(activity.languageCountry.equals(menu.getLanguage2())) {
                tvOptionGroupName.setText(getResources().getString(R.string.choose) + " " + parentOptionGroup.getName2());
            } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                tvOptionGroupName.setText(getResources().getString(R.string.choose) + " " + parentOptionGroup.getName3());
            } else {
                tvOptionGroupName.setText(getResources().getString(R.string.choose) + " " + parentOptionGroup.getName1());
            }
            tvOptionGroupName.setTextSize(20);
            tvOptionGroupName.setPadding(10, 10, 10, 10);
            tvOptionGroupName.setTextColor(activity.getResources().getColor(R.color.nameOption));
            lnParent.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));

            // Every group starts out unsatisfied; check-box groups with a zero minimum clear this
            // again further down.
            if(activity.languageCountry.equals(menu.getLanguage2())) {
                message[i] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName2();
            } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                message[i] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName3();
            } else {
                message[i] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName1();
            }

            // No boxes checked yet for this group.
            numChoose[i] = 0;

            lnParent.addView(tvOptionGroupName);
            lnContainer.addView(lnParent);
            // Fresh per group, so radio exclusivity stays inside one top-level group.
            final Collection<RadioButton> radios = new LinkedList<>();
            final Collection<CheckBox> checkboxs = new LinkedList<>();
            // ***** OPTION *****
            for (int j = 0; j < parentOptions.size(); j++) {

                final Option parentOption = (Option) parentOptions.toArray()[j];
                LinearLayout.LayoutParams layout3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout3.setMargins(10, 10, 10, 10);
                final LinearLayout ln = new LinearLayout(activity);
                ln.setOrientation(LinearLayout.HORIZONTAL);
                ln.setLayoutParams(layout3);
                ln.setBackgroundColor(activity.getResources().getColor(R.color.white));
                // Row id equals the option index and the radio id, so the row listener can find
                // the matching radio.
                ln.setId(j);

                int size = Util.dpAsPixels(activity, 1);

                final LinearLayout.LayoutParams layoutName = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
                LinearLayout.LayoutParams layoutPrice = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT,1.1f);
                LinearLayout.LayoutParams layoutCheckRadio = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layout4 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, size);
                layoutPrice.setMargins(10, 0, 10, 0);
                layout4.setMargins(10, 0, 10, 0);

                final TextView tvName1 = new TextView(activity);
                tvName1.setLayoutParams(layoutName);
                tvName1.setPadding(0, 0, 0, 5);
                if(activity.languageCountry.equals(menu.getLanguage2())) {
                    tvName1.setText("" + parentOption.getName2());
                } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                    tvName1.setText("" + parentOption.getName3());
                } else {
                    tvName1.setText("" + parentOption.getName1());
                }
                tvName1.setTextSize(16);
                tvName1.setTextColor(activity.getResources().getColor(R.color.black));

                final TextView tvPriceOption = new TextView(activity);
                tvPriceOption.setLayoutParams(layoutPrice);
                if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                    tvPriceOption.setText(Util.convertStringCurrencyFomatter(activity.company, parentOption.getPrice().doubleValue()));
                }
                tvPriceOption.setTextSize(16);
                tvPriceOption.setTextColor(activity.getResources().getColor(R.color.green));
                tvPriceOption.setGravity(Gravity.END);

                if (parentOptionGroup.getMaxChoice() == 1 && parentOptionGroup.getMinChoice() != 0) {
                    final AppCompatRadioButton radio = new AppCompatRadioButton(activity);
                    radio.setLayoutParams(layoutCheckRadio);
                    radio.setId(j);
                    radios.add(radio);

                    ln.addView(tvName1);
                    ln.addView(tvPriceOption);
                    ln.addView(radio);

                    if (parentOptionGroup.getMinChoice() == 0) {
                        message[i] = "";
                        arrOrderItemOptions[i] = new OrderItemOption();
                    }
                    final int finalI1 = j;
                    final Collection<RadioButton> finalRadios = radios;
                    // A radio pick stores the group's entry, clears its message, then drops what
                    // the previous pick had left behind before drawing the new option's child
                    // groups.
                    radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("ID = " + finalI1);
                            int id = v.getId();
                            for (int i = 0; i < finalRadios.size(); i++) {
                                RadioButton radioButton = (RadioButton) finalRadios.toArray()[i];
                                if (radioButton.getId() == id) {
                                    radioButton.setChecked(true);
                                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                        // Overwrites this group's price slot, so switching from a
                                        // 2.00 option to a 3.00 one leaves 3.00 in the slot, not
                                        // 5.00.
                                        price2[finalI] = parentOption.getPrice().doubleValue();
                                        double priceTotal = price;
                                        for (double aPrice2 : price2) {
                                            priceTotal += aPrice2;
                                        }
                                        for (Double aPrice3 : price3) {
                                            priceTotal += aPrice3;
                                        }
                                        for (Double aPrice4 : price4) {
                                            priceTotal += aPrice4;
                                        }
                                        for (Double aPrice5 : price5) {
                                            priceTotal += aPrice5;
                                        }
                                    }
                                    orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(parentOption);
                                    orderItemOption.setParentOptionGroup(parentOptionGroup);
                                    // The group's slot now holds this pick, replacing any earlier
                                    // one.
                                    arrOrderItemOptions[finalI] = orderItemOption;
                                    isChooseOption = true;
                                    message[finalI] = "";
                                    // Selection is only complete when no top-level slot is still
                                    // null, that is, every required radio group has a pick.
                                    for (OrderItemOption orderItemOption : arrOrderItemOptions) {
                                        if (orderItemOption == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }
                                    // With a check-box group present, at least one check-box or
                                    // child pick is also required.
                                    if(arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2) {
                                        isChooseOption = false;
                                    }
                                } else {
                                    radioButton.setChecked(false);
                                }
                            }
                            OptionGroup optionGroup1 = (OptionGroup) product.getOptionGroups().toArray()[finalI];
                            parentOptions = optionGroup1.getOptions();

                            // Child "please choose" texts tagged with this group's index belong to
                            // the previous pick and are removed.
                            messageChildCopy = new ArrayList<String>(messageChild);
                            for (int w = 0; w < messageChildCopy.size(); w++) {
                                String message = messageChildCopy.get(w);
                                String number = message.substring(message.length() - 1, message.length());
                                if (number.equals(groupTag(finalI))) {
                                    messageChild.remove(message);
                                }
                            }
                            // Sub-options chosen under the previous pick of this group no longer apply.
                            for (OrderItemOption o : new ArrayList<OrderItemOption>(arrOrderItemOptions2)) {
                                if (o.getParentOptionGroup().getId().equals(parentOptionGroup.getId())) {
                                    arrOrderItemOptions2.remove(o);
                                }
                            }
                            // An option with groups of its own is fetched and its groups drawn;
                            // otherwise the group's child container is emptied, so no rows from
                            // the earlier pick remain.
                            if(parentOption.getHasOptionGroups()) {
                                findOptionById(parentOption.getId(), parentOptionGroup, finalI, true);
                            } else {
                                linears[finalI].removeAllViews();
                            }
                        }
                    });

                    final Collection<RadioButton> finalRadios1 = radios;
                    // Same steps as the radio listener, so a tap anywhere on the row picks the
                    // option.
                    ln.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            for (int i = 0; i < finalRadios1.size(); i++) {
                                RadioButton radioButton = (RadioButton) finalRadios1.toArray()[i];
                                if (radioButton.getId() == id) {
                                    radioButton.setChecked(true);
                                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                        price2[finalI] = parentOption.getPrice().doubleValue();
                                        double priceTotal = price;
                                        for (double aPrice2 : price2) {
                                            priceTotal += aPrice2;
                                        }
                                        for (Double aPrice3 : price3) {
                                            priceTotal += aPrice3;
                                        }
                                        for (Double aPrice4 : price4) {
                                            priceTotal += aPrice4;
                                        }
                                        for (Double aPrice5 : price5) {
                                            priceTotal += aPrice5;
                                        }
                                    }
                                    orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(parentOption);
                                    orderItemOption.setParentOptionGroup(parentOptionGroup);
                                    arrOrderItemOptions[finalI] = orderItemOption;
                                    isChooseOption = true;
                                    message[finalI] = "";
                                    for (OrderItemOption orderItemOption : arrOrderItemOptions) {
                                        if (orderItemOption == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }
                                    if(arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2) {
                                        isChooseOption = false;
                                    }
                                } else {
                                    radioButton.setChecked(false);
                                }
                            }
                            OptionGroup optionGroup1 = (OptionGroup) product.getOptionGroups().toArray()[finalI];
                            parentOptions = optionGroup1.getOptions();

                            messageChildCopy = new ArrayList<String>(messageChild);
                            for (int w = 0; w < messageChildCopy.size(); w++) {
                                String message = messageChildCopy.get(w);
                                String number = message.substring(message.length() - 1, message.length());
                                if (number.equals(groupTag(finalI))) {
                                    messageChild.remove(message);
                                }
                            }
                            for (OrderItemOption o : new ArrayList<OrderItemOption>(arrOrderItemOptions2)) {
                                if (o.getParentOptionGroup().getId().equals(parentOptionGroup.getId())) {
                                    arrOrderItemOptions2.remove(o);
                                }
                            }
                            if(parentOption.getHasOptionGroups()) {
                                findOptionById(parentOption.getId(), parentOptionGroup, finalI, true);
                            } else {
                                linears[finalI].removeAllViews();
                            }

                        }

                    });

                } else {

                    // Bounds checked on every toggle in the listeners below.
                    final int maxChoose = parentOptionGroup.getMaxChoice();
                    final int minChoose = parentOptionGroup.getMinChoice();

                    final Option finalOption = parentOption;

                    // The placeholder keeps this slot from failing the null check in radio
                    // handlers; createOrderItemOptions skips it because it has no Option.
                    arrOrderItemOptions[i] = new OrderItemOption();
                    // From now on a radio pick alone is not enough while arrOrderItemOptions2 is
                    // empty.
                    isArrOrderItemOptions2 = true;

                    final AppCompatCheckBox checkBox = new AppCompatCheckBox(activity);
                    checkBox.setLayoutParams(layoutCheckRadio);
                    checkboxs.add(checkBox);

                    ln.addView(tvName1);
                    ln.addView(tvPriceOption);
                    ln.addView(checkBox);

                    // A zero minimum means the group may stay empty, so it starts with no pending
                    // message.
                    if (parentOptionGroup.getMinChoice() == 0) {
                        message[i] = "";
                        arrOrderItemOptions[i] = new OrderItemOption();
                    }
                    // Same index as finalI, used to clear this group's child container.
                    final int finalI1 = i;
                    // The row listener toggles the box itself, so isChecked() here is the state
                    // before the tap.
                    ln.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            if (!checkBox.isChecked()) {
                                checkBox.setChecked(true);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price3.add(finalOption.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                                isChooseOption = true;
                                message[finalI] = "";
                                // The message is cleared first and then reset only when the new
                                // count is out of bounds. Example with minimum 2 and maximum 3:
                                // the first check gives 1 and a "min choose 2" text, the second
                                // gives 2 and an empty message, a fourth would give 4 and a "max
                                // choose 3" text.
                                numChoose[finalI]++;

                                if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                    }
                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                    }
                                }

                                // Top-level check-box entries are stored without a parent option;
                                // only child picks set one.
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    arrOrderItemOptions2.add(orderItemOption);
                                }
                                // The placeholder written at build time keeps this slot non-null;
                                // any other required radio group still without a pick turns
                                // isChooseOption false.
                                for (OrderItemOption orderItemOption : arrOrderItemOptions) {
                                    if (orderItemOption == null) {
                                        isChooseOption = false;
                                        break;
                                    }
                                }
                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }
                                // Passing false keeps findOptionById from emptying the container
                                // itself, but getlinearChild2 still clears linears[finalI] before
                                // drawing, so the latest checked option's child groups replace
                                // those of any earlier one.
                                if (finalOption.getHasOptionGroups()) {
                                    findOptionById(finalOption.getId(), parentOptionGroup, finalI, false);
                                }
                            } else {
                                checkBox.setChecked(false);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price3.remove(finalOption.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                                // Child rows and their tagged texts are removed only when the
                                // unchecked option is the one whose groups were last fetched;
                                // unchecking another box leaves them in place.
                                if (parentOptionIdCheckBox == finalOption.getId()) {
                                    linears[finalI1].removeAllViews();
                                    messageChildCopy = new ArrayList<String>(messageChild);
                                    for (int j = 0; j < messageChildCopy.size(); j++) {
                                        String message = messageChildCopy.get(j);
                                        String number = message.substring(message.length() - 1, message.length());
                                        if (number.equals(groupTag(finalI))) {
                                            messageChild.remove(message);
                                        }
                                    }
                                }

                                // Count goes down before the message is recomputed from it.
                                numChoose[finalI]--;
                                arrOrderItemOptions2.remove(orderItemOption);

                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }

                                // Example with minimum 2 and maximum 3: going from 3 to 2 clears
                                // the message, 2 to 1 gives "min choose 2", and 1 to 0 gives
                                // "please choose"; with a zero minimum, reaching 0 clears it.
                                if (numChoose[finalI] == 0) {
                                    if (minChoose != 0) {
                                        if(activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName2();
                                        } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName1();
                                        }
                                    } else {
                                        message[finalI] = "";
                                    }
                                } else if (numChoose[finalI] <= maxChoose && numChoose[finalI] >= minChoose) {
                                    message[finalI] = "";
                                } else if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                    }
                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                    }
                                }
                            }
                        }

                    });

                    final int finalI2 = i;
                    // A check box toggles before its listener runs, so isChecked() here is the new
                    // state; otherwise the steps match the row listener above.
                    checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(true);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price3.add(finalOption.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                }
                                isChooseOption = true;
                                message[finalI] = "";
                                numChoose[finalI]++;

                                if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                    }
                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                    }
                                }

                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    arrOrderItemOptions2.add(orderItemOption);
                                }
                                for (OrderItemOption orderItemOption : arrOrderItemOptions) {
                                    if (orderItemOption == null) {
                                        isChooseOption = false;
                                        break;
                                    }
                                }
                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }
                                if (finalOption.getHasOptionGroups()) {
                                    findOptionById(finalOption.getId(), parentOptionGroup, finalI2, false);
                                }
                            } else {
                                checkBox.setChecked(false);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price3.remove(finalOption.getPrice().doubleValue());
                                    double priceTotal = price;
                                    for (double aPrice2 : price2) {
                                        priceTotal += aPrice2;
                                    }
                                    for (Double aPrice3 : price3) {
                                        priceTotal += aPrice3;
                                    }
                                    for (Double aPrice4 : price4) {
                                        priceTotal += aPrice4;
                                    }
                                }
                                if (parentOptionIdCheckBox == finalOption.getId()) {
                                    linears[finalI1].removeAllViews();
                                    messageChildCopy = new ArrayList<String>(messageChild);
                                    for (int j = 0; j < messageChildCopy.size(); j++) {
                                        String message = messageChildCopy.get(j);
                                        String number = message.substring(message.length() - 1, message.length());
                                        if (number.equals(groupTag(finalI))) {
                                            messageChild.remove(message);
                                        }
                                    }
                                }

                                numChoose[finalI]--;
                                arrOrderItemOptions2.remove(orderItemOption);

                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }

                                if (numChoose[finalI] == 0) {
                                    if (minChoose != 0) {
                                        if(activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName2();
                                        } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName1();
                                        }
                                    } else {
                                        message[finalI] = "";
                                    }
                                } else if (numChoose[finalI] <= maxChoose && numChoose[finalI] >= minChoose) {
                                    message[finalI] = "";
                                } else if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                    }
                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;
                                    if(activity.languageCountry.equals(menu.getLanguage2())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                    } else if(activity.languageCountry.equals(menu.getLanguage3())) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                    }
                                }
                            }
                        }

                    });

                }

                // One-dp separator under the option row.
                View viewBg = new View(activity);
                viewBg.setLayoutParams(layout4);
                viewBg.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                lnContainer.addView(ln);
                lnContainer.addView(viewBg);

                // A view can have only one parent and addView throws if it already has one, so the
                // container is detached before being added again below the newest row.
                if(linears[i].getParent() != null) {
                    ((ViewGroup)linears[i].getParent()).removeView(linears[i]);
                }

                lnContainer.addView(linears[i]);
                if("XIONGMAO".equals("FERAS SWEETS")) {
                    Util.overrideFonts(activity, lnContainer);
                }
                if ("XIONGMAO".equals("MERGELLINA")) {
                    Util.overrideFontsBodoni(activity, lnContainer);
                }
                if ("XIONGMAO".equals("MELANZANA")) {
                    Util.overrideFontsBaskerville(activity, lnContainer);
                }
            }
        }
    }

    private void findOptionById(final int optionId, final OptionGroup parentOptionGroup, final int position, final boolean isRadio) {
        // The progress dialog cannot be dismissed by the user; onPostExecute cancels it on both
        // the success and the failure path.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        // Each call gets its own service and RestTemplate.
        final OptionService optionService = new OptionService();
        optionService.setRestTemplate(new RestTemplate());

        // The request runs on a background thread in doInBackground, and onPostExecute runs on the
        // main thread, where views can be changed.
        new AsyncTask<Void, Void, Option>() {
            @Override
            protected Option doInBackground(Void... params) {
                try {
                    // Any exception is printed and null returned, which onPostExecute shows as an
                    // error toast.
                    return optionService.findOptionByID(optionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Option option) {
                if (option != null) {
                    // For a radio pick the group's child rows are emptied here, even when the
                    // fetched option has no groups; check-box picks keep them until
                    // getlinearChild2 redraws.
                    if(isRadio) {
                        linears[position].removeAllViews();
                    }
                    mProgressBar.cancel();
                    // Only a non-empty group list leads to drawing; otherwise only the progress
                    // dialog is closed.
                    if(option.getOptionGroups() != null && option.getOptionGroups().size() > 0) {
                        // Remembered so that unchecking this option in a check-box group can
                        // remove its child rows again.
                        parentOptionIdCheckBox = option.getId();
                        options = new LinkedList<>();
                        // Emptied before each draw; the child rows themselves go into
                        // linears[position], not into this container.
                        lnContainer2.removeAllViews();
                        getlinearChild2(option, parentOptionGroup, position);
                        positionOpition = position;
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void init(View view) {
        // The scroll view takes a zoom header and a scrolling body, each inflated separately below
        // and attached to it.
        PullToZoomScrollViewEx scrollView = view.findViewById(R.id.scroll_view);
        LayoutInflater.from(activity).inflate(R.layout.additem_head_view, null, false);
        // Inflated without a parent; the header views (photo, name, description, price) are looked
        // up in this view.
        View zoomView = LayoutInflater.from(activity).inflate(R.layout.additem_zoom_view, null, false);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.additem_content_view, null, false);

        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);

        // Title bar and basket views come from the dialog layout, header views from zoomView and
        // form views from contentView, matching where each layout defines them.
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        imgBasket = view.findViewById(R.id.img_basket);
        imgProduct = zoomView.findViewById(R.id.img_product);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        tvName = zoomView.findViewById(R.id.tv_name);
        tvDesciptions = zoomView.findViewById(R.id.tv_description);
        tvPrice = zoomView.findViewById(R.id.tv_price);
        tvQuantity = contentView.findViewById(R.id.tv_quantity);
        imgMinus = contentView.findViewById(R.id.img_minus);
        imgPlus = contentView.findViewById(R.id.img_plus);
        lnQuantity = contentView.findViewById(R.id.ln_quantity);
        edtInstructions = contentView.findViewById(R.id.edt_instruction);
        lnContainer = contentView.findViewById(R.id.ln_container);
        lnContainer2 = contentView.findViewById(R.id.ln_container2);
        btnAddToCart = contentView.findViewById(R.id.btn_add_to_cart);

        // All five buttons go to this class's onClick, which tells them apart by reference.
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgMinus.setOnClickListener(this);
        imgPlus.setOnClickListener(this);
        btnAddToCart.setOnClickListener(this);

        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        int height = display.heightPixels;
        int width = display.widthPixels;

        // Header height is 9/20 of the screen width
        float ratio = width / 20f * 9f;

        // Example: a screen 1080 pixels wide gets a header 486 pixels high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int) ratio);

        scrollView.setHeaderLayoutParams(params);
        scrollView.setParallax(false);

        if("XIONGMAO".equals("SHUNEEZ")) {
            scrollView.setZoomEnabled(true);
            if (product.getProductPhotoUrl() != null) {
                String url = product.getProductPhotoUrl();
                if (url.isEmpty() || url.length() == 0) {
                    scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    scrollView.setZoomEnabled(false);
                }
            } else {
                scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                scrollView.setZoomEnabled(false);
            }
        } else {
            scrollView.setZoomEnabled(false);
            // Without a photo URL, or with an empty one, the fixed header size is replaced by
            // wrap-content so no empty image area stays.
            if (product.getProductPhotoUrl() != null) {
                String url = product.getProductPhotoUrl();
                if (url.isEmpty() || url.length() == 0) {
                    scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } else {
                scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }


        FloatingActionButton fab = (FloatingActionButton) contentView.findViewById(R.id.fab);
        if(!("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("DES PARDES") || "XIONGMAO".equals("WANG FU") || "XIONGMAO".equals("SUBWAY") || "XIONGMAO".equals("SALT N PEPPER") || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") || "XIONGMAO".equals("CHECKERS COFFEE EATERY") || "XIONGMAO".equals("KINGOO") || "XIONGMAO".equals("MALE"))) {
            fab.setVisibility(View.GONE);
        }
        // Opens the Zopim chat screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });

        if("XIONGMAO".equals("FERAS SWEETS")) {
            Util.overrideFonts(activity, view);
        }
        if ("XIONGMAO".equals("MERGELLINA")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("XIONGMAO".equals("MELANZANA")) {
            Util.overrideFontsBaskerville(activity, view);
        }
    }

    @Override
    public void onClick(View v) {
        // The back arrow only closes the dialog; nothing picked here is kept.
        if (v == this.imgBack) {
            this.dismiss();
        } else if (v == this.lnBasket) {
            // Opened as a child fragment, so it belongs to this dialog's fragment manager.
            BasketDialog basketDialog = new BasketDialog(activity.orderItems);
            basketDialog.show(getChildFragmentManager(), "");
        } else if (v == this.imgMinus) {
            // Below 2 the tap is ignored, which keeps the quantity at least 1.
            if (quantity > 1) {
                quantity--;
                tvQuantity.setText("" + quantity);
                if("XIONGMAO".equals("JUJE EXPRESS")) {
                    tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
                }

                double priceTotal = price;

                if (price2 != null) {
                    for (double aPrice2 : price2) {
                        priceTotal += aPrice2;
                    }
                }

                for (Double aPrice4 : price4) {
                    priceTotal += aPrice4;
                }
            }
        } else if (v == this.imgPlus) {
            quantity++;
            tvQuantity.setText("" + quantity);
            if("XIONGMAO".equals("JUJE EXPRESS")) {
                tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
            }
            double priceTotal = price;

            if (price2 != null) {
                for (double aPrice2 : price2) {
                    priceTotal += aPrice2;
                }
            }

            for (Double aPrice4 : price4) {
                priceTotal += aPrice4;
            }
        } else if (v == this.btnAddToCart) {

            // The top-level groups are checked in order and the first non-empty text wins; a null
            // array, as for a product without a group list, gives nothing to report.
            String message = "";
            if(this.message != null) {
                for (String m : this.message) {
                    if (!m.equals("")) {
                        message = m;
                        break;
                    }
                }
            }

            // Child texts are checked in insertion order; the chosen one loses its trailing group
            // tag before it is shown.
            String messageChild = "";
            if(this.messageChild != null) {
                for (String m : this.messageChild) {
                    if (!m.equals("")) {
                        // The trailing position character is removed before the message is shown.
                        messageChild = m.substring(0, m.length() - 1);
                        break;
                    }
                }
            }

            // Top-level texts take precedence over child texts, and only one message is shown per
            // tap.
            if (!message.equals("")) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else if (!messageChild.equals("")) {
                Toast.makeText(activity, messageChild, Toast.LENGTH_LONG).show();
            } else {

                // Grocery portal companies compare branches; other companies compare menus.
                if(activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                    // A non-empty basket already tied to another branch (branchId not -1 and
                    // different) needs confirmation first; an empty basket or the first add goes
                    // straight to the opening check.
                    if(activity.branchId != -1 && activity.branchId != activity.branch.getId() && activity.orderItems.size() != 0) {
                        showDialogChangeStore();
                    } else {
                        checkBranchOpen(this.activity.branch);
                    }
                } else {
                    // Same rule for menus: items from another menu in a non-empty basket require
                    // the change-store dialog.
                    if (activity.menuId != -1 && (activity.menuId != menu.getId()) && activity.orderItems.size() != 0) {
                        showDialogChangeStore();
                    } else {
                        // Branches that take pre-orders skip the opening-hours request and add at
                        // once.
                        if ("XIONGMAO".equals("ITALIAN PIZZA CONNECTION") || activity.branch.getHasPreOrdering()) {
                            addBasket();
                        } else {
                            checkBranchOpen(activity.branch);
                        }
                    }
                }
            }
        }
    }
    /**
     * Adds the item only if the branch has a service that is active and either serving now or the
     * branch takes pre-orders; a failed request shows an error toast instead.
     */
    private void checkBranchOpen(final Branch branch) {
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
                    // Requested with the arguments 0 and 10, the branch id, null and the branch's
                    // time zone.
                    Collection<Service> services = serviceService.findServices(0, 10, branch.getId(), null, branch.getTimeZone());
                    return services;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Service> services) {
                if (services != null) {
                    mProgressBar.cancel();
                    boolean status = false;
                    // Example: services [inactive and serving, active and not serving] give false
                    // for a branch without pre-ordering and true for one with it; an empty
                    // collection always gives closed.
                    for (Service service : services) {
                        if ((service.isServingNow() || branch.getHasPreOrdering()) && service.isActive()) {
                            status = true;
                            break;
                        }
                    }
                    if (status) {
                        addBasket();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void addBasket() {
        // The branch and menu recorded here are what the next add-to-cart click compares against
        // in onClick.
        activity.branchId = this.activity.branch.getId();
        activity.menuId = menu.getId();
        // A new random id for each added line.
        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);
        // Option entries are collected and sorted first, because the loop below reads them to set
        // the item's subtotal.
        orderItem.setOrderItemOptions(createOrderItemOptions(orderItem));
        // Each entry with a priced Option overwrites the subtotal, so the last such entry wins:
        // options at 1.00 then 2.00 leave 2.00; with none, the subtotal is not set here.
        for (int i = 0; i < orderItem.getOrderItemOptions().size(); i++) {
            OrderItemOption itemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[i];
            if (itemOption.getOption() != null) {
                if (!String.valueOf(itemOption.getOption().getPrice()).equals("0.00") && itemOption.getOption().getPrice() != null) {
                    orderItem.setPurchaseSubTotal(BigDecimal.valueOf(itemOption.getOption().getPrice().doubleValue()));
                }
            } else if (!String.valueOf(orderItem.getProduct().getPrice()).equals("0.00") && orderItem.getProduct().getPrice() != null) {
                orderItem.setPurchaseSubTotal(BigDecimal.valueOf(orderItem.getProduct().getPrice().doubleValue()));
            }
        }
        // The activity receives the item; the listener is then told to refresh its basket display
        // and the dialog closes.
        activity.addBasket(orderItem);
        Toast.makeText(activity, getResources().getString(R.string.add_complete), Toast.LENGTH_LONG).show();
        AddItemListener.getIntance().setBasket();
        this.dismiss();
    }

    private void showDialogChangeStore() {
        // Not cancelable, so the user has to answer; the negative button does nothing and keeps
        // the basket and this dialog as they are.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming empties the whole basket first, then always goes through the
                        // opening check, even for a pre-ordering branch, which checkBranchOpen
                        // accepts when it has an active service.
                        activity.clearAllBasket();
                        checkBranchOpen(activity.branch);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private String generateRandomString() {
        // Eight characters from 36 symbols give 36^8 = 2,821,109,907,456 possible ids; the method
        // does not compare the result with ids already in the basket.
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        Random random = new Random();
        StringBuilder sb = new StringBuilder(8);
        for (int i=0; i<8; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    // One character standing for a top-level group index, appended to child messages.
    private String groupTag(int position) {
        // Example: position 3 gives "3"; positions from 10 on continue past '9' in character
        // order, so 10 gives ":", and the tag always stays a single character.
        return String.valueOf((char) ('0' + position));
    }

    /**
     * Merges the top-level picks with arrOrderItemOptions2, orders them by parent option group id,
     * sets each to quantity 1 and the product's base price, and returns them in a new list.
     */
    private Collection<OrderItemOption> createOrderItemOptions(OrderItem orderItem) {
        Collection<OrderItemOption> orderItemOptionsCopy = new LinkedList<>();
        Collection<OrderItemOption> orderItemOptionsArr = new LinkedList<>();

        // Null when the product had no group list at all.
        if(arrOrderItemOptions != null) {
            for (int i = 0; i < arrOrderItemOptions.length; i++) {
                // Check-box placeholders carry no Option and are skipped here.
                if (arrOrderItemOptions[i].getOption() != null) {
                    orderItemOptionsArr.add(arrOrderItemOptions[i]);
                }
            }
        }
        // Child picks and top-level check-box picks follow, in the order they were added.
        for(OrderItemOption o : this.arrOrderItemOptions2){
            orderItemOptionsArr.add(o);
        }

        //Sort
        for(int i = 0; i < orderItemOptionsArr.size(); i++) {
            // Exchange sort: position i is compared with every later position and swapped when its
            // group id is larger, so it ends with the smallest id among the rest. Example: ids [5,
            // 3, 4] become [3, 5, 4] and then [3, 4, 5].
            int index = i+1;

            for(int j = index; j <= orderItemOptionsArr.size()-1; j++){
                // Elements are read by index from a fresh array each time, so they reflect the
                // swaps already made.
                OrderItemOption item = (OrderItemOption) orderItemOptionsArr.toArray()[i];
                OrderItemOption item2 = (OrderItemOption) orderItemOptionsArr.toArray()[j];
                int groupId1 = item.getParentOptionGroup().getId().intValue();
                int groupId2 = item2.getParentOptionGroup().getId().intValue();

                if(groupId1 > groupId2) {
                    // Swaps in place; the cast holds because the list was built as a LinkedList
                    // just above.
                    Collections.swap((List) orderItemOptionsArr, i, j);
                }
            }
        }
        // The field now refers to the same sorted list.
        orderItemOptions = orderItemOptionsArr;

        for (int j = 0; j < orderItemOptions.size(); j++) {
            OrderItemOption orderItemOption = (OrderItemOption) orderItemOptions.toArray()[j];
            orderItemOption.setQuantity(1);
            // Each option entry's subtotal is the product's base price, not the option's own
            // price, and its quantity is fixed at 1 whatever the item quantity.
            orderItemOption.setPurchaseSubTotal(BigDecimal.valueOf(orderItem.getProduct().getPrice().doubleValue()));
            orderItemOptionsCopy.add(orderItemOption);
        }
        // The returned list holds the same entry objects as orderItemOptions, so later changes to
        // an entry show in both.
        return orderItemOptionsCopy;
    }

}
