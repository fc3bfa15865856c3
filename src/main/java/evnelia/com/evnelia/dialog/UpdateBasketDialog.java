/*
 * Edits a stored basket line: it shows the product, rebuilds its option groups as radio or
 * checkbox rows with the line's earlier choices ticked, and lets the user change choices, quantity
 * and instructions before writing the line back to the host activity. onCreateView runs init,
 * setBasket and getItem, and getItem builds the top-level groups through getlinearChild. Picking
 * an option with sub-groups makes findOptionById fetch it in the background, and getlinearChild2
 * renders its groups below the parent. Handlers share price lists for the live total and message
 * lists for pending prompts, which the update button checks before addBasket commits.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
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

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.object.PullToZoomScrollViewEx;
import evnelia.com.evnelia.util.Util;

/**
 * Must be created through the two-argument constructor and shown from a MainActivity, because init
 * and getItem dereference orderItem directly and onCreateView casts the host activity. Every click
 * handler below runs on the main thread and mutates the shared fields. The two AsyncTasks touch
 * views only in onPostExecute.
 */
public class UpdateBasketDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Bound in init. imgProduct comes from the zoom header, imgMinus and imgPlus from the scroll
     * content, and imgBack and imgBasket from the dialog root. Only imgBack, imgMinus and imgPlus
     * get this fragment as their click listener.
     */
    private ImageView imgBack, imgBasket, imgProduct, imgMinus, imgPlus;
    /**
     * tvPrice is the live total label. Each handler rewrites it as a sum of the price fields
     * multiplied by quantity, so its text depends on which of those lists that handler includes.
     */
    private TextView tvName, tvDesciptions, tvPrice, tvQuantity, tvAmountBasket, tvBasket;
    private Button btnAddToCart;
    private EditText edtInstructions;
    /**
     * lnContainer receives each top-level group header, its option rows and its linears slot for
     * sub-groups. lnContainer2 is only hidden or emptied here.
     */
    private LinearLayout lnContainer, lnBasket, lnContainer2, lnQuantity;

    private FrameLayout frTitle;

    /**
     * The basket line being edited, set by the two-argument constructor. addBasket writes the new
     * values into this same object before handing it to the activity.
     */
    private OrderItem orderItem;
    /**
     * Taken from orderItem in getItem and written back unchanged in addBasket.
     */
    private Product product;
    /**
     * parentOptions holds the options of the top-level group being built or clicked. options is
     * only reset, in onCreateView and findOptionById.
     */
    private Collection<Option> options, parentOptions;
    /**
     * Assigned the sorted, merged list in createOrderItemOptions, which then stamps each entry
     * through it.
     */
    private Collection<OrderItemOption> orderItemOptions;
    /**
     * Holds the checkbox choices of top-level groups plus every choice made in sub-groups.
     * createOrderItemOptions appends all of it after the single-choice answers, so anything left
     * here is saved with the line.
     */
    private Collection<OrderItemOption> arrOrderItemOptions2;
    /**
     * Receives every entry added to arrOrderItemOptions2. Sub-group radio handlers search it for
     * entries of sibling options so they can drop those entries from arrOrderItemOptions2.
     */
    private Collection<OrderItemOption> arrOrderItemOptionsChild;
    /**
     * One slot per top-level group, holding the price of the radio option picked there. Checkbox
     * groups leave their slot at 0 and use price3 instead.
     */
    private double[] price2;
    /**
     * Turns true once any top-level group is built as checkboxes. From then on, the radio handlers
     * also require arrOrderItemOptions2 to be non-empty before counting the selection as complete.
     */
    private boolean isArrOrderItemOptions2;
    /**
     * One slot per top-level group, indexed like product.getOptionGroups(). A slot holds a radio
     * choice, an empty OrderItemOption placeholder for a checkbox group, or null while a radio
     * group is still unanswered. The array is zero-length when the product has an empty group
     * collection.
     */
    private OrderItemOption[] arrOrderItemOptions;
    /**
     * Scratch value. Each handler builds a fresh instance for the option just touched before
     * comparing or storing it.
     */
    private OrderItemOption orderItemOption;

    /**
     * Starts at 1, but init replaces it with the stored line's quantity. The minus button can
     * bring it down to 0, which makes the update button delete the line.
     */
    private int quantity;
    /**
     * Recomputed by the handlers. It becomes true after a choice, then false again if any
     * arrOrderItemOptions slot is null, a checkbox count is out of range, or the checkbox list is
     * empty.
     */
    private boolean isChooseOption;
    /**
     * Base unit price, added first in every total. getItem sets it to the product price only when
     * the product has a non-null group collection and is not the zero-priced, options-only case;
     * otherwise it stays 0.
     */
    private double price;

    private MainActivity activity;

    /**
     * One vertical container per top-level group, placed right after that group's option rows.
     * getlinearChild2 fills it with the sub-groups of the option picked there, and radio changes
     * empty it.
     */
    private LinearLayout[] linears;
    /**
     * Sized to the sub-group count of the latest option rendered by getlinearChild2, with every
     * entry set to 0 there.
     */
    private int[] numChooseChild;

    /**
     * Prices of chosen sub-group options. Sub-group checkboxes add and remove entries, and a
     * top-level radio change replaces the whole list with an empty one.
     */
    private Collection<Double> price4;


    /**
     * Pending validation text per top-level group; an empty string means the group is satisfied.
     * The update button shows the first non-empty entry and refuses to commit while one exists.
     */
    private String[] message;
    /**
     * messageChild holds sub-group prompts, each built as the prompt text with the owning
     * top-level group index appended, for example a group name followed by 2 for group 2. The
     * update button strips that last character before showing a prompt. messageChildCopy is a
     * snapshot used while removing entries by suffix.
     */
    private ArrayList<String> messageChild, messageChildCopy;
    /**
     * Count of checked checkboxes per top-level group, compared with the group's min and max
     * choice after each toggle.
     */
    private int[] numChoose;
    /**
     * Prices of checked top-level checkbox options. On uncheck a value is removed by equality, so
     * two options with the same price share entries interchangeably.
     */
    private Collection<Double> price3;

    /**
     * position is the line's index in activity.orderItems, used for both update and delete.
     * positionOpition records the top-level index whose sub-groups were rendered last; -1 means
     * none.
     */
    private int position, positionOpition;

    /**
     * Id of the option whose sub-groups findOptionById rendered last, or -1. Unchecking a
     * top-level checkbox with this id clears that group's sub-groups and their prompts.
     */
    private int parentOptionIdCheckBox;

    /**
     * True when a click triggered the fetch and showed the progress dialog. False when the fetch
     * comes from restoring stored choices during the build.
     */
    private boolean isShowProcess;

    /**
     * Shared by findOptionById and checkBranchOpen. Each new request replaces it, and
     * onPostExecute cancels whichever instance is current.
     */
    private ProgressDialog mProgressBar;

    /**
     * Creates every collection up front so the handlers can add, remove and iterate without null
     * checks. -1 marks that no sub-group owner exists yet.
     */
    public UpdateBasketDialog() {
        quantity = 1;
        orderItemOptions = new LinkedList<>();
        arrOrderItemOptions2 = new LinkedList<>();
        arrOrderItemOptionsChild = new LinkedList<>();
        isArrOrderItemOptions2 = false;
        orderItemOption = new OrderItemOption();
        isChooseOption = false;
        positionOpition = -1;
        messageChild = new ArrayList<>();
        messageChildCopy = new ArrayList<>();
        price = 0;
        price3 = new LinkedList<>();
        price4 = new LinkedList<>();

        isShowProcess = false;

        parentOptionIdCheckBox = -1;
    }

    /**
     * The only constructor that sets orderItem and position. ValidFragment is suppressed because
     * Android recreates fragments through the no-argument constructor, which would leave both
     * unset.
     */
    @SuppressLint("ValidFragment")
    public UpdateBasketDialog(OrderItem orderItem, int position) {
        this();
        this.orderItem = orderItem;
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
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
            // Set in onStart because the dialog's window exists by then. getDialog returns null
            // when the fragment is used as an embedded view, hence the check.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh list on each view creation.
        options = new LinkedList<>();

        // The host must be a MainActivity. Its orderItems, company, intLanguage and branch fields
        // drive pricing, text and validation throughout.
        activity = (MainActivity) getActivity();

        View v = inflater.inflate(R.layout.dialog_add_item2, container, false);

        // init must run first. It binds every view the next two calls write to, and it loads
        // quantity from the stored line, which getItem then displays.
        init(v);

        setBasket();

        getItem();

        return v;
    }

    /**
     * Shows the whole basket's item count and total in the header, independent of the line being
     * edited.
     */
    private void setBasket() {
        int quantityBasket = 0;

        double priceBasket = 0;

        // Each line adds its product price times quantity, then each option's price times
        // quantity; an entry without an Option adds the product price again. For example, price
        // 5.00, quantity 2 and one option at 1.50 give 10.00 plus 3.00, so 13.00.
        for (int i = 0; i < activity.orderItems.size(); i++) {
            // A Collection has no index access, so each element is taken from a fresh array on
            // every pass. The product price goes through float before it is multiplied.
            OrderItem orderItem1 = (OrderItem) activity.orderItems.toArray()[i];
            priceBasket = priceBasket + (orderItem1.getProduct().getPrice().floatValue() * orderItem1.getQuantity());

            for (int j = 0; j < orderItem1.getOrderItemOptions().size(); j++) {
                OrderItemOption orderItemOption1 = (OrderItemOption) orderItem1.getOrderItemOptions().toArray()[j];
                if (orderItemOption1.getOption() != null) {
                    priceBasket = priceBasket + (orderItemOption1.getOption().getPrice().doubleValue()) * orderItem1.getQuantity();
                } else {
                    priceBasket = priceBasket + (orderItem1.getProduct().getPrice().doubleValue()) * orderItem1.getQuantity();
                }
            }
        }

        // The count is the sum of quantities, not the number of lines: lines of 2 and 3 show 5.
        for (OrderItem orderItem1 : activity.orderItems) {// update quantity in basket
            quantityBasket = quantityBasket + orderItem1.getQuantity();
        }

        tvAmountBasket.setText("" + quantityBasket);
        if ("XIONGMAO".equals("JUJE EXPRESS")) {
            tvAmountBasket.setText("" + Util.toPersianNumber(String.valueOf(quantityBasket)));
        }

        // Formatted with the host activity's company settings.
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company,priceBasket));
    }

    private void getItem() {
        // The image is shown only for a non-null, non-empty URL. Picasso shows the no_image
        // drawable while loading and on failure.
        product = orderItem.getProduct();

        // set image
        if (product.getProductPhotoUrl() != null) {
            String imgUrl = product.getProductPhotoUrl();
            if (!imgUrl.isEmpty() && imgUrl.length() > 0) {
                imgProduct.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(imgUrl)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .into(imgProduct);
            } else {
                imgProduct.setVisibility(View.GONE);
            }
        } else {
            imgProduct.setVisibility(View.GONE);
        }

        // set name , desciptions
        if (activity.intLanguage == 2) {
            tvName.setText(product.getName2().toUpperCase() + "");
            if (product.getDescription2() != null) {
                tvDesciptions.setText(product.getDescription2() + "");
            } else {
                tvDesciptions.setText("");
            }
        } else if (activity.intLanguage == 3) {
            tvName.setText(product.getName3().toUpperCase() + "");
            if (product.getDescription3() != null) {
                tvDesciptions.setText(product.getDescription3() + "");
            } else {
                tvDesciptions.setText("");
            }
        } else {
            tvName.setText(product.getName1().toUpperCase() + "");
            if (product.getDescription() != null) {
                tvDesciptions.setText(product.getDescription() + "");
            } else {
                tvDesciptions.setText("");
            }
        }

        // set quantity
        tvQuantity.setText(quantity + "");
        if ("XIONGMAO".equals("JUJE EXPRESS")) {
            tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
        }

        // set price
        if (product.getOptionGroups() != null) {
            // A zero price means the price comes only from options, whatever its scale.
            if (product.getPrice().doubleValue() == 0 && product.getOptionGroups().size() > 0) {
                lnContainer.setVisibility(View.VISIBLE);

                getlinearChild(product);
            } else {
                tvPrice.setVisibility(View.VISIBLE);

                // From here on, every handler total starts from this base price.
                price = product.getPrice().doubleValue();

                if (product.getOptionGroups().size() < 1) {
                    // With no groups there is nothing to choose, so the line counts as complete
                    // immediately.
                    isChooseOption = true;
                    tvPrice.setVisibility(View.VISIBLE);
                    lnContainer.setVisibility(View.GONE);
                    lnContainer2.setVisibility(View.GONE);

                    // A synthetic choice carrying the product price, kept only in the scratch
                    // field. The zero-length array below means createOrderItemOptions gets no
                    // single-choice answers from this product.
                    orderItemOption = new OrderItemOption();

                    Option option = new Option();
                    option.setPrice(product.getPrice());
                    orderItemOption.setOption(option);

                    this.arrOrderItemOptions = new OrderItemOption[0];
                } else {
                    tvPrice.setVisibility(View.VISIBLE);
                    lnContainer.setVisibility(View.VISIBLE);
                    lnContainer2.setVisibility(View.GONE);

                    // Options are built below the price label, which keeps the total init computed
                    // until a handler recomputes it.
                    getlinearChild(product);
                }
            }
        } else {
            // Without a group collection, the label shows the bare product price, replacing init's
            // text, or is hidden when the price is zero.
            if (product.getPrice().doubleValue() == 0) {
                tvPrice.setVisibility(View.GONE);
            } else {
                tvPrice.setVisibility(View.VISIBLE);

                tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company,product.getPrice().doubleValue()));
            }
        }
    }

    /**
     * Renders the sub-groups of parentOption into linears[finalI], the slot below top-level group
     * finalI, with stored choices ticked again. Each chosen entry is tagged with parentOptionGroup
     * and parentOption, so a later change in the top-level group can find and drop it.
     */
    private void getlinearChild2(Option parentOption, OptionGroup parentOptionGroup, int finalI) {
        // Reset on each call, so it reflects only the option rendered last.
        numChooseChild = new int[parentOption.getOptionGroups().size()];

        for (int i = 0; i < parentOption.getOptionGroups().size(); i++) {
            // Groups and options are taken by index from fresh arrays, so their order is the
            // collection's iteration order.
            OptionGroup optionGroupx = (OptionGroup) parentOption.getOptionGroups().toArray()[i];
            final Collection<Option> options = optionGroupx.getOptions();

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setLayoutParams(layoutParams);

            // MAIN LAYOUT FOR MESSAGE
            LinearLayout.LayoutParams layoutParamsName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView textViewName = new TextView(activity);
            textViewName.setLayoutParams(layoutParamsName);
            if (activity.intLanguage == 2) {
                // The header reads the choose string followed by the group name in the active
                // language.
                textViewName.setText(getResources().getString(R.string.choose) + " " + optionGroupx.getName2() + "");
            } else if (activity.intLanguage == 3) {
                textViewName.setText(getResources().getString(R.string.choose) + " " + optionGroupx.getName3() + "");
            } else {
                textViewName.setText(getResources().getString(R.string.choose) + " " + optionGroupx.getName1() + "");
            }
            textViewName.setTextSize(16);
            textViewName.setPadding(30, 10, 10, 10);
            textViewName.setTextColor(activity.getResources().getColor(R.color.nameOption));
            textViewName.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));

            linearLayout.addView(textViewName);

            // The header's wrapper goes into the top-level slot, and the option rows follow it in
            // the same slot.
            linears[finalI].addView(linearLayout);


            // A copy, so removals from messageChild do not skip entries of the scan.
            messageChildCopy = new ArrayList<>(messageChild);

            // Runs once per option of the top-level group, but only the first pass can remove
            // anything. The check matches only the first sub-group of parentOption, so prompts for
            // group finalI are cleared once, before that header's own prompt is added.
            for (int j = 0; j < parentOptionGroup.getOptions().size(); j++) {
                OptionGroup optionGroup6 = (OptionGroup) parentOption.getOptionGroups().toArray()[0];

                if (optionGroup6.getId().toString().equals(optionGroupx.getId().toString())) {
                    for (int k = 0; k < messageChildCopy.size(); k++) {
                        String strc = messageChildCopy.get(k);
                        // The last character of a prompt is the owning group index, so a prompt
                        // ending in 2 matches finalI 2. Only one character is read.
                        String rc = strc.substring(strc.length() - 1, strc.length());
                        if (rc.equals(String.valueOf(finalI))) {
                            messageChild.remove(strc);
                        }
                    }
                }
            }

            // Adds this sub-group's prompt with finalI appended, unless the same text is already
            // pending. A stored choice or a later choice removes it.
            if (activity.intLanguage == 2) {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName2() + finalI)) {
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName2() + finalI);
                }
            } else if (activity.intLanguage == 3) {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName3() + finalI)) {
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName3() + finalI);
                }
            } else {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName1() + finalI)) {
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName1() + finalI);
                }
            }

            numChooseChild[i] = 0;

            // Per-group lists, so radio exclusivity and checkbox lookups stay inside one
            // sub-group.
            final Collection<RadioButton> radios = new LinkedList<>();
            final Collection<CheckBox> checkbox = new LinkedList<>();

            for (int j = 0; j < options.size(); j++) {
                final Option optionx = (Option) options.toArray()[j];
                // MAIN LAYOUT FOR OPTION
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(30, 10, 10, 10);
                LinearLayout lnOption = new LinearLayout(activity);
                lnOption.setOrientation(LinearLayout.HORIZONTAL);
                lnOption.setLayoutParams(params);
                // The row id and the radio id are both j, the option's index in this sub-group. A
                // click on either finds its radio by that id.
                lnOption.setId(j);

                int px = Util.dpAsPixels(activity, 1);

                // LAYOUT FOR NAME
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);

                // LAYOUT FOR PRICE
                LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f);

                // LAYOUT FOR CHECKBOX AND RADIOBUTTON
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);

                layoutParams6.setMargins(10, 0, 0, 0);
                layoutParams4.setMargins(10, 0, 10, 0);

                TextView tvNameOption = new TextView(activity);
                tvNameOption.setLayoutParams(layoutParams1);
                if (activity.intLanguage == 2) {
                    tvNameOption.setText(optionx.getName2() + "");
                } else if (activity.intLanguage == 3) {
                    tvNameOption.setText(optionx.getName3() + "");
                } else {
                    tvNameOption.setText(optionx.getName1() + "");
                }
                tvNameOption.setTextSize(14);
                tvNameOption.setTextColor(activity.getResources().getColor(R.color.black));
                tvNameOption.setPadding(0, 0, 0, 5);
                // When the name of the device's default display language equals this literal,
                // option names are aligned to the end of their cell.
                if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                    tvNameOption.setGravity(Gravity.END);
                }

                TextView tvPriceOption = new TextView(activity);
                tvPriceOption.setLayoutParams(layoutParams6);
                // Zero-priced options are recognised by the BigDecimal text "0.00", so only a
                // two-decimal zero leaves the price cell empty; any other value is formatted.
                if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                } else {
                    tvPriceOption.setText(Util.convertStringCurrencyFomatter(activity.company,optionx.getPrice().doubleValue()));
                }
                tvPriceOption.setTextSize(14);
                tvPriceOption.setTextColor(activity.getResources().getColor(R.color.green));
                tvPriceOption.setGravity(Gravity.END);

                // A radio row is used only for groups that require exactly one pick (max 1, min
                // not 0). For example, min 0 with max 1 becomes an optional checkbox instead.
                if (optionGroupx.getMaxChoice() == 1 && optionGroupx.getMinChoice() != 0) {
                    final AppCompatRadioButton radioButton = new AppCompatRadioButton(activity);
                    radioButton.setLayoutParams(layoutParams2);
                    radioButton.setId(j);

                    radios.add(radioButton);

                    lnOption.addView(tvNameOption);
                    lnOption.addView(tvPriceOption);
                    lnOption.addView(radioButton);

                    // choose list old
                    for (OrderItemOption orderItemChild : orderItem.getOrderItemOptions()) {
                        if (optionx.getId().toString().equals(orderItemChild.getOption().getId().toString())) {
                            this.orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            radioButton.setChecked(true);

                            // check all is chosen
                            if (activity.intLanguage == 2) {
                                // The sub-group now has an answer, so its pending prompt is
                                // removed.
                                messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName2() + finalI);
                            } else if (activity.intLanguage == 3) {
                                messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName3() + finalI);
                            } else {
                                messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName1() + finalI);
                            }

                            // get price
                            price4.add(optionx.getPrice().doubleValue());

                            // contains keeps the same choice from being added twice when rows are
                            // rebuilt. The match uses OrderItemOption's equality.
                            if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                orderItemOption.setParentOption(parentOption);

                                arrOrderItemOptions2.add(orderItemOption);
                                arrOrderItemOptionsChild.add(orderItemOption);
                            }
                        }
                    }

                    // Final copies captured by the listeners below.
                    final Collection<RadioButton> finalRadios = radios;
                    final Collection<Option> finalOptions = options;
                    // These radios live in separate row layouts rather than a RadioGroup, so the
                    // loop below enforces one checked radio per sub-group by id.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position2 = view.getId();

                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            for (int k = 0; k < finalRadios.size(); k++) {
                                RadioButton rd = (RadioButton) finalRadios.toArray()[k];
                                if (rd.getId() == position2) {
                                    rd.setChecked(true);

                                    // A two-decimal zero price leaves the label alone. Otherwise
                                    // total equals price plus each price2 slot, price3 entry and
                                    // price4 entry, times quantity. For example, base 4.00, price2
                                    // [1.00], an empty price3, price4 [0.50] and quantity 2 give
                                    // 11.00.
                                    if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    } else {
                                        double total = price;
                                        for (double d : price2) {
                                            total = total + d;
                                        }
                                        for (Double d : price3) {
                                            total = total + d;
                                        }

                                        for (Double d : price4) {
                                            total = total + d;
                                        }
                                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                    }

                                    // The clicked option is recorded with its parent option, and
                                    // its prompt is cleared.
                                    if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);

                                        arrOrderItemOptions2.add(orderItemOption);
                                        arrOrderItemOptionsChild.add(orderItemOption);
                                    }

                                    if (activity.intLanguage == 2) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName2() + finalI);
                                    } else if (activity.intLanguage == 3) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName3() + finalI);
                                    } else {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName1() + finalI);
                                    }
                                } else {
                                    rd.setChecked(false);

                                    // For each radio that is not the clicked one, any recorded
                                    // choice of another option in this sub-group is removed from
                                    // arrOrderItemOptions2. arrOrderItemOptionsChild keeps the
                                    // entry and serves only as the lookup.
                                    for (Option option5 : finalOptions) {
                                        if (!option5.getId().toString().equals(optionx.getId().toString())) {
                                            for (OrderItemOption orderItemChild : arrOrderItemOptionsChild) {
                                                if (orderItemChild.getOption().getId().toString().equals(option5.getId().toString())) {
                                                    arrOrderItemOptions2.remove(orderItemChild);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

                    // Tapping the row behaves exactly like tapping its radio, because the row's id
                    // equals the radio's id.
                    lnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position2 = view.getId();

                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            for (int k = 0; k < finalRadios.size(); k++) {
                                RadioButton rd = (RadioButton) finalRadios.toArray()[k];
                                if (rd.getId() == position2) {
                                    rd.setChecked(true);

                                    if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    } else {
                                        double total = price;
                                        for (double d : price2) {
                                            total = total + d;
                                        }
                                        for (Double d : price3) {
                                            total = total + d;
                                        }

                                        for (Double d : price4) {
                                            total = total + d;
                                        }
                                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                    }

                                    if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);

                                        arrOrderItemOptions2.add(orderItemOption);
                                        arrOrderItemOptionsChild.add(orderItemOption);
                                    }

                                    if (activity.intLanguage == 2) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName2() + finalI);
                                    } else if (activity.intLanguage == 3) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName3() + finalI);
                                    } else {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName1() + finalI);
                                    }
                                } else {
                                    rd.setChecked(false);

                                    for (Option option5 : finalOptions) {
                                        if (!option5.getId().toString().equals(optionx.getId().toString())) {
                                            for (OrderItemOption orderItemChild : arrOrderItemOptionsChild) {
                                                if (orderItemChild.getOption().getId().toString().equals(option5.getId().toString())) {
                                                    arrOrderItemOptions2.remove(orderItemChild);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Checkbox sub-groups never block the update: their prompt is removed below
                    // whether or not anything is ticked.
                    final AppCompatCheckBox checkBox = new AppCompatCheckBox(activity);
                    checkBox.setLayoutParams(layoutParams2);

                    checkbox.add(checkBox);

                    lnOption.addView(tvNameOption);
                    lnOption.addView(tvPriceOption);
                    lnOption.addView(checkBox);

                    // choose list old
                    for (OrderItemOption orderItemChild : orderItem.getOrderItemOptions()) {
                        if (optionx.getId().toString().equals(orderItemChild.getOption().getId().toString())) {
                            this.orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            checkBox.setChecked(true);

                            // get price old
                            price4.add(optionx.getPrice().doubleValue());

                            if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                orderItemOption.setParentOption(parentOption);

                                arrOrderItemOptions2.add(orderItemOption);
                                arrOrderItemOptionsChild.add(orderItemOption);
                            }
                        }
                    }

                    // Removed unconditionally, so a checkbox sub-group's min choice is not
                    // enforced.
                    if (activity.intLanguage == 2) {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName2() + finalI);
                    } else if (activity.intLanguage == 3) {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName3() + finalI);
                    } else {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroupx.getName1() + finalI);
                    }

                    // The row has no built-in toggle, so this handler flips the checkbox itself
                    // and then applies the same bookkeeping as the checkbox's own handler.
                    lnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            int position2 = view.getId();

                            // On a row tap, a checked box is unticked and its entry and price are
                            // removed, while an unticked box is ticked and recorded. The total
                            // then includes price4.
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);

                                // Removal looks for an entry equal to the freshly built object for
                                // this option.
                                arrOrderItemOptions2.remove(orderItemOption);
                                arrOrderItemOptionsChild.remove(orderItemOption);

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    // A double passed to Collection.remove is boxed to Double, so
                                    // one equal price entry is removed, not an index.
                                    price4.remove(optionx.getPrice().doubleValue());
                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }

                                    for (Double d : price4) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }
                            } else {
                                checkBox.setChecked(true);

                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);

                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    price4.add(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }

                                    for (Double d : price4) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }
                            }
                        }
                    });

                    // By the time onClick runs, the checkbox has already toggled itself. isChecked
                    // therefore gives the new state, and the setChecked calls only restate it.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            // Checked now: the entry is recorded, and a non-zero price joins
                            // price4 before the total is recomputed.
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(true);

                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);

                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    price4.add(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }

                                    for (Double d : price4) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }
                            } else {
                                // Unchecked now: the entry and its price are removed, and the
                                // total is recomputed.
                                checkBox.setChecked(false);

                                arrOrderItemOptions2.remove(orderItemOption);
                                arrOrderItemOptionsChild.remove(orderItemOption);

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    price4.remove(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }

                                    for (Double d : price4) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }
                            }
                        }
                    });
                }

                // A 1dp separator below each option row.
                View vWhiteSpaceBottom2 = new View(activity);
                vWhiteSpaceBottom2.setLayoutParams(layoutParams4);
                vWhiteSpaceBottom2.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                // Rows are appended to the slot of top-level group finalI, after the sub-group
                // headers.
                linears[finalI].addView(lnOption);
                linears[finalI].addView(vWhiteSpaceBottom2);

                if ("XIONGMAO".equals("FERAS SWEETS")) {
                    Util.overrideFonts(activity, linears[finalI]);
                }
                if ("XIONGMAO".equals("MERGELLINA")) {
                    Util.overrideFontsBodoni(activity, linears[finalI]);
                }
                if ("XIONGMAO".equals("MELANZANA")) {
                    Util.overrideFontsBaskerville(activity, linears[finalI]);
                }
            }
        }
    }

    /**
     * Builds every top-level option group of the product into lnContainer, ticking the choices
     * found in the stored line. It wires click handlers that update the totals, validation
     * messages and chosen entries. Stored choices that have sub-groups trigger findOptionById
     * without a progress dialog.
     */
    private void getlinearChild(final Product product) {
        // Shows a toast and builds nothing when there is no product or no group collection; the
        // per-group arrays then keep their previous values.
        if (product == null || product.getOptionGroups() == null) {
            Toast.makeText(getContext(), "Cannot init data, please try it later.", Toast.LENGTH_SHORT).show();
            return;
        }

        // All per-group arrays share the group count as their length and the group's iteration
        // index as their key, which the closures capture as finalI.
        arrOrderItemOptions = new OrderItemOption[product.getOptionGroups().size()];
        message = new String[product.getOptionGroups().size()];
        numChoose = new int[product.getOptionGroups().size()];
        price2 = new double[product.getOptionGroups().size()];
        linears = new LinearLayout[product.getOptionGroups().size()];

        for (int i = 0; i < product.getOptionGroups().size(); i++) {
            price2[i] = 0;

            // parentOptions is a field, so it is overwritten here for each group and again by the
            // radio handlers.
            OptionGroup optionGroup = (OptionGroup) product.getOptionGroups().toArray()[i];
            parentOptions = optionGroup.getOptions();

            final int finalI = i;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Created now, but added to lnContainer only after the group's option rows, by the
            // detach-and-add at the end of the option loop.
            linears[i] = new LinearLayout(activity);
            linears[i].setOrientation(LinearLayout.VERTICAL);
            linears[i].setLayoutParams(layoutParams);

            // MAIN LAYOUT FOR MESSAGE
            LinearLayout.LayoutParams layoutParamsName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayoutName = new LinearLayout(activity);
            linearLayoutName.setLayoutParams(layoutParamsName);

            // LAYOUT FOR MESSAGE
            LinearLayout.LayoutParams layoutParamsName2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView textViewName = new TextView(activity);
            textViewName.setLayoutParams(layoutParamsName2);

            if (activity.intLanguage == 2) {
                textViewName.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName2() + "");
            } else if (activity.intLanguage == 3) {
                textViewName.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName3() + "");
            } else {
                textViewName.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName1() + "");
            }

            textViewName.setTextSize(20);
            textViewName.setPadding(10, 10, 10, 10);
            textViewName.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));

            linearLayoutName.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));

            // Every group starts with a please-choose message. Radio groups clear it on a pick,
            // and checkbox groups recompute it from their count.
            if (activity.intLanguage == 2) {
                message[i] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName2();
            } else if (activity.intLanguage == 3) {
                message[i] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName3();
            } else {
                message[i] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName1();
            }
            numChoose[i] = 0;

            linearLayoutName.addView(textViewName);

            lnContainer.addView(linearLayoutName);

            // Per-group lists captured by the handlers, so radios of other groups are never
            // touched.
            final Collection<RadioButton> radios = new LinkedList<>();
            final Collection<CheckBox> checkbox = new LinkedList<>();

            // GERNERATE OPTIONS
            for (int j = 0; j < parentOptions.size(); j++) {
                final Option optionx = (Option) parentOptions.toArray()[j];

                // MAIN LAYOUT FOR OPTION
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 10, 10, 10);
                LinearLayout lnOption = new LinearLayout(activity);
                lnOption.setOrientation(LinearLayout.HORIZONTAL);
                lnOption.setLayoutParams(params);
                lnOption.setBackgroundColor(activity.getResources().getColor(R.color.white));
                // Id j is the option's index inside the group, shared by the row and its radio.
                lnOption.setId(j);

                int px = Util.dpAsPixels(activity, 1);

                // LAYOUT FOR NAME
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);

                // LAYOUT FOR PRICE
                LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f);

                // LAYOUT FOR CHECKBOX AND RADIOBUTTON
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);

                layoutParams6.setMargins(10, 0, 10, 0);
                layoutParams4.setMargins(10, 0, 10, 0);

                TextView tvNameOption = new TextView(activity);
                tvNameOption.setLayoutParams(layoutParams1);
                tvNameOption.setPadding(0, 0, 0, 5);
                if (activity.intLanguage == 2) {
                    tvNameOption.setText(optionx.getName2() + "");
                } else if (activity.intLanguage == 3) {
                    tvNameOption.setText(optionx.getName3() + "");
                } else {
                    tvNameOption.setText(optionx.getName1() + "");
                }
                tvNameOption.setTextSize(16);
                tvNameOption.setTextColor(activity.getResources().getColor(R.color.black));
                if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                    tvNameOption.setGravity(Gravity.END);
                }

                TextView tvPriceOption = new TextView(activity);
                tvPriceOption.setLayoutParams(layoutParams6);
                if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                } else {
                    tvPriceOption.setText(Util.convertStringCurrencyFomatter(activity.company,optionx.getPrice().doubleValue()));
                }
                tvPriceOption.setTextSize(16);
                tvPriceOption.setTextColor(activity.getResources().getColor(R.color.green));
                tvPriceOption.setGravity(Gravity.END);

                // Same rule as for sub-groups: max 1 and min not 0 gives radios, and every other
                // combination gives checkboxes.
                if (optionGroup.getMaxChoice() == 1 && optionGroup.getMinChoice() != 0) {
                    final RadioButton radioButton = new RadioButton(activity);
                    radioButton.setLayoutParams(layoutParams2);
                    radioButton.setId(j);

                    radios.add(radioButton);

                    lnOption.addView(tvNameOption);
                    lnOption.addView(tvPriceOption);
                    lnOption.addView(radioButton);

                    if (optionGroup.getMinChoice() == 0) {
                        message[i] = "";
                        arrOrderItemOptions[i] = new OrderItemOption();
                    }

                    // choose list old
                    for (OrderItemOption orderItemOption2 : orderItem.getOrderItemOptions()) {
                        if (optionx.getId().toString().equals(orderItemOption2.getOption().getId().toString())) {
                            radioButton.setChecked(true);

                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(optionGroup);
                            arrOrderItemOptions[i] = orderItemOption;

                            isChooseOption = true;
                            message[i] = "";
                            price2[i] = optionx.getPrice().doubleValue();

                            // check all is chosen
                            for (OrderItemOption orderItem3 : arrOrderItemOptions) {
                                if (orderItem3 == null) {
                                    isChooseOption = false;
                                    break;
                                }
                            }
                            // Once a checkbox group has been built, the radio choice also needs at
                            // least one checkbox or sub-group entry.
                            if (arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2) {
                                isChooseOption = false;
                            }

                            OptionGroup optionGroup1 = (OptionGroup) product.getOptionGroups().toArray()[i];
                            parentOptions = optionGroup1.getOptions();

                            // A stored option with sub-groups has them fetched and rendered, and
                            // isRadio true makes the result replace the slot's contents. Otherwise
                            // the slot is emptied.
                            if (optionx.getHasOptionGroups()) {
                                isShowProcess = false;
                                findOptionById(optionx.getId(), optionGroup, finalI, true);
                            } else {
                                this.linears[finalI].removeAllViews();
                            }

                            break;
                        }
                    }

                    final int finalJ = j;
                    // Radio handler: moves the selection, resets child prices, updates this
                    // group's slot and price, and reloads the sub-groups for the new pick.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            System.out.println("ID = " + finalJ);
                            int position2 = view.getId();

                            // Without a RadioGroup, exclusivity comes from this loop: the radio
                            // whose id matches is checked, and all others in the group are
                            // unchecked.
                            for (int k = 0; k < radios.size(); k++) {
                                RadioButton rd = (RadioButton) radios.toArray()[k];
                                if (rd.getId() == position2) {
                                    rd.setChecked(true);

                                    // Replaces the child-price list for all groups, since the new
                                    // pick's sub-groups are loaded afresh.
                                    price4 = new LinkedList<>();

                                    // For a priced option, the group's slot takes its price, and
                                    // the total is price plus all price2 slots and price3 entries,
                                    // times quantity. For example, base 0, slots [3.00, 0], price3
                                    // [1.00] and quantity 2 give 8.00. A two-decimal zero leaves
                                    // both the slot and the label as they were.
                                    if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    } else {
                                        price2[finalI] = optionx.getPrice().doubleValue();

                                        double total = price;
                                        for (double d : price2) {
                                            total = total + d;
                                        }
                                        for (Double d : price3) {
                                            total = total + d;
                                        }
                                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                    }

                                    orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(optionx);
                                    orderItemOption.setParentOptionGroup(optionGroup);
                                    // The group's answer is replaced, so createOrderItemOptions
                                    // saves only the latest pick.
                                    arrOrderItemOptions[finalI] = orderItemOption;

                                    isChooseOption = true;
                                    message[finalI] = "";

                                    for (OrderItemOption orderItem3 : arrOrderItemOptions) {
                                        if (orderItem3 == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }
                                    if (arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2) {
                                        isChooseOption = false;
                                    }

                                } else {
                                    rd.setChecked(false);
                                }
                            }

                            // Reads the group by index again to refresh parentOptions and to
                            // compare parent group ids below.
                            OptionGroup optionGroup1 = (OptionGroup) product.getOptionGroups().toArray()[finalI];
                            parentOptions = optionGroup1.getOptions();

                            // Stale child prompts for this group are cleared, scanning a copy,
                            // before any child groups for the new choice are loaded.
                            messageChildCopy = new ArrayList<>(messageChild);
                            for (int i = 0; i < messageChildCopy.size(); i++) {
                                String strc = messageChildCopy.get(i);
                                String rc = strc.substring(strc.length() - 1, strc.length());
                                if (rc.equals(String.valueOf(finalI))) {
                                    messageChild.remove(strc);
                                }
                            }
                            // Sub-options chosen under the previous pick of this group no longer apply.
                            for (OrderItemOption o : new ArrayList<OrderItemOption>(arrOrderItemOptions2)) {
                                if (o.getParentOptionGroup().getId().equals(optionGroup1.getId())) {
                                    arrOrderItemOptions2.remove(o);
                                }
                            }

                            // Shows a non-cancelable progress dialog while the new option's
                            // sub-groups load, and onPostExecute cancels it. Picks without
                            // sub-groups just empty the slot.
                            if (optionx.getHasOptionGroups()) {
                                isShowProcess = true;
                                mProgressBar = new ProgressDialog(getActivity());
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();

                                findOptionById(optionx.getId(), optionGroup, finalI, true);
                            } else {
                                linears[finalI].removeAllViews();
                            }
                        }
                    });

                    // A row tap mirrors the radio handler above.
                    lnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position2 = view.getId();

                            for (int k = 0; k < radios.size(); k++) {
                                RadioButton rd = (RadioButton) radios.toArray()[k];
                                if (rd.getId() == position2) {
                                    rd.setChecked(true);

                                    price4 = new LinkedList<>();

                                    if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    } else {
                                        price2[finalI] = optionx.getPrice().doubleValue();

                                        double total = price;
                                        for (double d : price2) {
                                            total = total + d;
                                        }
                                        for (Double d : price3) {
                                            total = total + d;
                                        }
                                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                    }

                                    orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(optionx);
                                    orderItemOption.setParentOptionGroup(optionGroup);
                                    arrOrderItemOptions[finalI] = orderItemOption;

                                    isChooseOption = true;
                                    message[finalI] = "";

                                    for (OrderItemOption orderItem3 : arrOrderItemOptions) {
                                        if (orderItem3 == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }
                                    if (arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2) {
                                        isChooseOption = false;
                                    }

                                } else {
                                    rd.setChecked(false);
                                }
                            }

                            OptionGroup optionGroup1 = (OptionGroup) product.getOptionGroups().toArray()[finalI];
                            parentOptions = optionGroup1.getOptions();

                            messageChildCopy = new ArrayList<>(messageChild);
                            for (int i = 0; i < messageChildCopy.size(); i++) {
                                String strc = messageChildCopy.get(i);
                                String rc = strc.substring(strc.length() - 1, strc.length());
                                if (rc.equals(String.valueOf(finalI))) {
                                    messageChild.remove(strc);
                                }
                            }
                            // Sub-options chosen under the previous pick of this group no longer apply.
                            for (OrderItemOption o : new ArrayList<OrderItemOption>(arrOrderItemOptions2)) {
                                if (o.getParentOptionGroup().getId().equals(optionGroup1.getId())) {
                                    arrOrderItemOptions2.remove(o);
                                }
                            }

                            if (optionx.getHasOptionGroups()) {
                                isShowProcess = true;
                                mProgressBar = new ProgressDialog(getActivity());
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();

                                findOptionById(optionx.getId(), optionGroup, finalI, true);
                            } else {
                                linears[finalI].removeAllViews();
                            }
                        }
                    });
                } else {
                    // Captured by the handlers to validate the checked count after each toggle.
                    final int maxChoose = optionGroup.getMaxChoice();
                    final int minChoose = optionGroup.getMinChoice();

                    // A non-null placeholder with no Option. It lets the all-answered check pass
                    // for checkbox groups, and createOrderItemOptions skips the slot.
                    arrOrderItemOptions[i] = new OrderItemOption();
                    isArrOrderItemOptions2 = true;

                    final CheckBox checkBox = new CheckBox(activity);
                    checkBox.setLayoutParams(layoutParams2);

                    checkbox.add(checkBox);

                    lnOption.addView(tvNameOption);
                    lnOption.addView(tvPriceOption);
                    lnOption.addView(checkBox);

                    if (optionGroup.getMinChoice() == 0) {
                        message[i] = "";
                        arrOrderItemOptions[i] = new OrderItemOption();
                    }

                    // choose list old
                    for (OrderItemOption orderItemOption2 : orderItem.getOrderItemOptions()) {
                        if (optionx.getId().toString().equals(orderItemOption2.getOption().getId().toString())) {
                            this.orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(optionGroup);

                            checkBox.setChecked(true);

                            // count option
                            price3.add(optionx.getPrice().doubleValue());

                            isChooseOption = true;
                            message[i] = "";
                            numChoose[i]++;

                            // A stored count above max sets the max-choose message, for example
                            // max 2 with a third stored match.
                            if (numChoose[i] > maxChoose) {
                                isChooseOption = false;

                                if (activity.intLanguage == 2) {
                                    message[i] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                } else if (activity.intLanguage == 3) {
                                    message[i] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                } else {
                                    message[i] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                }
                            }

                            // Top-level checkbox entries carry their group but no parent option.
                            if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                arrOrderItemOptions2.add(orderItemOption);
                                arrOrderItemOptionsChild.add(orderItemOption);
                            }

                            // check all is chosen
                            for (OrderItemOption orderItem3 : arrOrderItemOptions) {
                                if (orderItem3 == null) {
                                    isChooseOption = false;
                                    break;
                                }
                            }
                            if (arrOrderItemOptions2.size() < 1) {
                                isChooseOption = false;
                            }

                            // With isRadio false, the fetched sub-groups are appended to the slot
                            // without clearing it first.
                            if (optionx.getHasOptionGroups()) {
                                isShowProcess = false;
                                findOptionById(optionx.getId(), optionGroup, finalI, false);
                            }
                        }
                    }

                    // A row tap toggles the checkbox by hand and updates price3, counts, messages
                    // and recorded entries the same way as the checkbox handler.
                    lnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(optionGroup);

                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);

                                if (String.valueOf(optionx.getPrice()).equals("0.00")) {
                                } else {
                                    // Removes one equal boxed price, then totals price plus price2
                                    // and price3 again, times quantity.
                                    price3.remove(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }

                                // Sub-groups are cleared only when this option is the one whose
                                // sub-groups were rendered last.
                                if (parentOptionIdCheckBox == optionx.getId()) {
                                    linears[finalI].removeAllViews();
                                    // Unchecking the option that loaded the visible child groups
                                    // removes those groups and their pending prompts.
                                    messageChildCopy = new ArrayList<>(messageChild);
                                    for (int ii = 0; ii < messageChildCopy.size(); ii++) {
                                        String strc = messageChildCopy.get(ii);
                                        String rc = strc.substring(strc.length() - 1, strc.length());
                                        if (rc.equals(String.valueOf(finalI))) {
                                            messageChild.remove(strc);
                                        }
                                    }
                                }

                                // The count drops before the message is recomputed, so the checks
                                // below see the new number.
                                numChoose[finalI]--;

                                arrOrderItemOptions2.remove(orderItemOption);
                                arrOrderItemOptionsChild.remove(orderItemOption);

                                // No checkbox or sub-group entries left means the selection is
                                // incomplete.
                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }

                                // The message after unchecking follows the new count. A count of 0
                                // gives please-choose if the group has a minimum, else nothing; a
                                // count within min..max gives nothing; below min gives min-choose;
                                // above max gives max-choose. For example, min 2, max 3 and count
                                // 1 show min-choose 2.
                                if (numChoose[finalI] == 0) {
                                    if (minChoose != 0) {
                                        if (activity.intLanguage == 2) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName1();
                                        }
                                    } else {
                                        message[finalI] = "";
                                    }
                                } else if (numChoose[finalI] <= maxChoose && numChoose[finalI] >= minChoose) {
                                    message[finalI] = "";

                                } else if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                    }

                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                    }

                                }
                            } else {
                                // Checking: price, message and count are updated, then the entry
                                // is recorded and the sub-groups are fetched.
                                checkBox.setChecked(true);

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    price3.add(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }

                                isChooseOption = true;
                                message[finalI] = "";
                                // After checking, a count below min or above max sets the matching
                                // message and clears isChooseOption. For example, max 2 and a
                                // third tick show max-choose 2, and the entry is still recorded.
                                numChoose[finalI]++;
                                if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                    }

                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                    }

                                }

                                // check all is chosen
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {

                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }
                                // check all is chosen
                                for (OrderItemOption orderItem3 : arrOrderItemOptions) {
                                    if (orderItem3 == null) {
                                        isChooseOption = false;
                                        break;
                                    }
                                }
                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }

                                // Sub-groups of a checked option are fetched with a progress
                                // dialog and appended to the slot.
                                if (optionx.getHasOptionGroups()) {
                                    isShowProcess = true;
                                    mProgressBar = new ProgressDialog(getActivity());
                                    mProgressBar.setCancelable(false);
                                    mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                    mProgressBar.show();

                                    findOptionById(optionx.getId(), optionGroup, finalI, false);
                                }
                            }
                        }
                    });

                    // The checkbox's own click mirrors the row handler, reading the state the
                    // checkbox has already toggled to.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(optionx);
                            orderItemOption.setParentOptionGroup(optionGroup);

                            if (checkBox.isChecked()) {
                                checkBox.setChecked(true);

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    price3.add(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }

                                // Checking starts from a satisfied state, and the count checks
                                // below may put a message back.
                                isChooseOption = true;
                                message[finalI] = "";
                                numChoose[finalI]++;
                                if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                    }

                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                    }

                                }

                                // check all is chosen
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {

                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }

                                // check all is chosen
                                for (OrderItemOption orderItem3 : arrOrderItemOptions) {
                                    if (orderItem3 == null) {
                                        isChooseOption = false;
                                        break;
                                    }
                                }
                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }

                                if (optionx.getHasOptionGroups()) {
                                    isShowProcess = true;
                                    mProgressBar = new ProgressDialog(getActivity());
                                    mProgressBar.setCancelable(false);
                                    mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                    mProgressBar.show();

                                    findOptionById(optionx.getId(), optionGroup, finalI, false);
                                }
                            } else {
                                checkBox.setChecked(false);

                                if (!String.valueOf(optionx.getPrice()).equals("0.00")) {
                                    // The uncheck path mirrors the row handler's.
                                    price3.remove(optionx.getPrice().doubleValue());

                                    double total = price;
                                    for (double d : price2) {
                                        total = total + d;
                                    }
                                    for (Double d : price3) {
                                        total = total + d;
                                    }
                                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));
                                }

                                if (parentOptionIdCheckBox == optionx.getId()) {
                                    linears[finalI].removeAllViews();
                                    messageChildCopy = new ArrayList<>(messageChild);
                                    for (int ii = 0; ii < messageChildCopy.size(); ii++) {
                                        String strc = messageChildCopy.get(ii);
                                        String rc = strc.substring(strc.length() - 1, strc.length());
                                        if (rc.equals(String.valueOf(finalI))) {
                                            messageChild.remove(strc);
                                        }
                                    }
                                }

                                // The count and recorded entries are updated before the message is
                                // recomputed from the new count.
                                numChoose[finalI]--;
                                arrOrderItemOptions2.remove(orderItemOption);
                                arrOrderItemOptionsChild.remove(orderItemOption);

                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }

                                if (numChoose[finalI] == 0) {
                                    if (minChoose != 0) {
                                        if (activity.intLanguage == 2) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.please_choose) + " " + optionGroup.getName1();
                                        }
                                    } else {
                                        message[finalI] = "";
                                    }
                                } else if (numChoose[finalI] <= maxChoose && numChoose[finalI] >= minChoose) {
                                    message[finalI] = "";

                                } else if (numChoose[finalI] < minChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                    }

                                } else if (numChoose[finalI] > maxChoose) {
                                    isChooseOption = false;

                                    if (activity.intLanguage == 2) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                    }

                                }
                            }
                        }
                    });
                }

                View vWhiteSpaceBottom2 = new View(activity);
                vWhiteSpaceBottom2.setLayoutParams(layoutParams4);
                vWhiteSpaceBottom2.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                // Each option row and its separator are appended in order to the shared container.
                lnContainer.addView(lnOption);
                lnContainer.addView(vWhiteSpaceBottom2);

                if ("XIONGMAO".equals("FERAS SWEETS")) {
                    Util.overrideFonts(activity, lnContainer);
                }
                if ("XIONGMAO".equals("MERGELLINA")) {
                    Util.overrideFontsBodoni(activity, lnContainer);
                }
                if ("XIONGMAO".equals("MELANZANA")) {
                    Util.overrideFontsBaskerville(activity, lnContainer);
                }

                // Detaching and re-adding the slot on every option pass leaves it after the last
                // option row of this group and before the next group's header.
                if (linears[i].getParent() != null) {
                    ((ViewGroup) linears[i].getParent()).removeView(linears[i]);
                }

                lnContainer.addView(linears[i]);
            }
        }
    }

    /**
     * Fetches option id on a background thread and renders its sub-groups into slot finalI through
     * getlinearChild2. isRadio true clears the slot first, while false appends. Once the fragment
     * check passes, a showing progress dialog is cancelled in every outcome.
     */
    private void findOptionById(final int id, final OptionGroup parentOptionGroup, final int finalI, final boolean isRadio) {
        // A new service and RestTemplate for each request; no instance is shared between calls.
        final OptionService optionService = new OptionService();
        optionService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Option>() {

            @Override
            protected Option doInBackground(Void... params) {
                Option option;
                // Any exception becomes a null result, which onPostExecute reports as a toast.
                try {
                    option = optionService.findOptionByID(id);
                    return option;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Option option) {
                // Results arriving after the fragment is detached are dropped before any view is
                // touched.
                if (!isAdded()) {
                    return;
                }

                if (mProgressBar != null && mProgressBar.isShowing()) {
                    mProgressBar.cancel();
                }

                if (option != null) {
                    // For radio picks, the slot is emptied even when the fetched option has no
                    // sub-groups.
                    if (isRadio) {
                        linears[finalI].removeAllViews();
                    }

                    // Nothing to render, so the owner id and the prompts stay as they were.
                    if (option.getOptionGroups() == null || option.getOptionGroups().size() <= 0) {
                        return;
                    }

                    // Recorded so that unchecking this option later clears the slot.
                    parentOptionIdCheckBox = option.getId();

                    options = new LinkedList<>();
                    lnContainer2.removeAllViews();
                    // Runs after the owner id is set; positionOpition then records which slot now
                    // holds sub-groups.
                    getlinearChild2(option, parentOptionGroup, finalI);
                    positionOpition = finalI;
                } else {
                    // A failed fetch leaves the slot as it was. For a radio pick, the handler has
                    // already dropped the old sub-group choices and prompts.
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Binds views from three layouts placed in a pull-to-zoom scroll view, sizes the header, and
     * loads the quantity, instructions and an opening total from the stored line. getItem runs
     * later and relies on the views and quantity set here.
     */
    private void init(View view) {
        PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.scroll_view);

        View headView = LayoutInflater.from(activity).inflate(R.layout.additem_head_view, null, false);
        View zoomView = LayoutInflater.from(activity).inflate(R.layout.additem_zoom_view, null, false);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.additem_content_view, null, false);
        // The zoom view holds the image, name, description and price; the content view holds the
        // quantity, instructions, option containers and update button.
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);

        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.update_cart));

        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgBasket = (ImageView) view.findViewById(R.id.img_basket);
        imgProduct = (ImageView) zoomView.findViewById(R.id.img_product);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);

        tvName = (TextView) zoomView.findViewById(R.id.tv_name);
        tvDesciptions = (TextView) zoomView.findViewById(R.id.tv_description);
        tvPrice = (TextView) zoomView.findViewById(R.id.tv_price);

        tvQuantity = (TextView) contentView.findViewById(R.id.tv_quantity);
        imgMinus = (ImageView) contentView.findViewById(R.id.img_minus);
        imgPlus = (ImageView) contentView.findViewById(R.id.img_plus);
        lnQuantity = (LinearLayout) contentView.findViewById(R.id.ln_quantity);
        edtInstructions = (EditText) contentView.findViewById(R.id.edt_instruction);

        lnContainer = (LinearLayout) contentView.findViewById(R.id.ln_container);
        lnContainer2 = (LinearLayout) contentView.findViewById(R.id.ln_container2);

        btnAddToCart = (Button) contentView.findViewById(R.id.btn_add_to_cart);

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgMinus.setOnClickListener(this);
        imgPlus.setOnClickListener(this);
        btnAddToCart.setOnClickListener(this);

        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int mScreenHeight = localDisplayMetrics.heightPixels;
        int mScreenWidth = localDisplayMetrics.widthPixels;
        // The header height is 9/20 of the screen width, so a 1080 px wide screen gives a 486 px
        // header. The lines below switch it to wrap content when the stored product has no photo
        // URL.
        scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, (int) (9.0F * (mScreenWidth / 20.0F))));

        scrollView.setParallax(false);

        if ("XIONGMAO".equals("SHUNEEZ")) {
            scrollView.setZoomEnabled(true);
            if (orderItem.getProduct().getProductPhotoUrl() != null) {
                String imgUrl = orderItem.getProduct().getProductPhotoUrl();
                if (imgUrl.isEmpty() || imgUrl.length() == 0) {
                    scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    scrollView.setZoomEnabled(false);
                }
            } else {
                scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                scrollView.setZoomEnabled(false);
            }
        } else {
            scrollView.setZoomEnabled(false);
            // A null or empty photo URL makes the header wrap its content instead of keeping the
            // computed height.
            if (orderItem.getProduct().getProductPhotoUrl() != null) {
                String imgUrl = orderItem.getProduct().getProductPhotoUrl();
                if (imgUrl.isEmpty() || imgUrl.length() == 0) {
                    scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } else {
                scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        FloatingActionButton fab = (FloatingActionButton) contentView.findViewById(R.id.fab);
        if (!"XIONGMAO".equals("HIFOOD") && !"XIONGMAO".equals("DES PARDES")
                && !"XIONGMAO".equals("WANG FU") && !"XIONGMAO".equals("SUBWAY")
                && !"XIONGMAO".equals("SALT N PEPPER") && !"XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")
                && !"XIONGMAO".equals("CHECKERS COFFEE EATERY") && !"XIONGMAO".equals("KINGOO")
                && !"XIONGMAO".equals("MALE")) {
            fab.setVisibility(View.GONE);
        }
        // Opens the chat activity from the floating button.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });

        // Editing starts from the stored quantity, replacing the constructor's 1.
        quantity = orderItem.getQuantity();

        tvQuantity.setText(quantity + "");
        if ("XIONGMAO".equals("JUJE EXPRESS")) {
            tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
        }

        // Prefills the instruction box with the stored text.
        edtInstructions.setText(orderItem.getInstructions().toString());

        btnAddToCart.setText(getResources().getString(R.string.update_cart));

        tvPrice.setVisibility(View.VISIBLE);
        double pro = orderItem.getProduct().getPrice().doubleValue();
        // Opening total: the product price times quantity. Then, for each stored entry with an
        // Option, its price is added to a running unit price, and the label shows unit times
        // quantity. For example, price 4.00, quantity 2 and options at 1.00 and 0.50 give 8.00,
        // then 10.00, then 11.00.
        tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company,(orderItem.getProduct().getPrice().doubleValue())*quantity));

        for (int i = 0; i < orderItem.getOrderItemOptions().size(); i++) {
            // A local with the same name as the field, so the field is not touched here.
            OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[i];

            if (orderItemOption.getOption() != null) {
                pro = pro + orderItemOption.getOption().getPrice().doubleValue();
                double pro2 = quantity*pro;
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, pro2));
            } else if (!String.valueOf(orderItem.getProduct().getPrice()).equals("0.00") && orderItem.getProduct().getPrice() != null) {
                double pro2 = quantity*orderItem.getProduct().getPrice().doubleValue();
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, pro2));
            }
        }

        if ("XIONGMAO".equals("FERAS SWEETS")) {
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
    public void onClick(View view) {
        // Back closes without saving, because the stored line is not changed until addBasket runs.
        if (view == imgBack) {
            dismiss();
        } else if (view == lnBasket) {
            // Opens the basket over this dialog as a child fragment.
            BasketDialog basketDialog = new BasketDialog(activity.orderItems);
            basketDialog.show(getChildFragmentManager(), "");
        } else if (view == imgMinus) {
            // Quantity can drop to 0 but not below, and 0 turns the update button into delete.
            if (quantity >= 1) {
                quantity--;
                tvQuantity.setText(quantity + "");
                if ("XIONGMAO".equals("JUJE EXPRESS")) {
                    tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
                }

                // The total here is price plus the price2 slots plus the price4 entries, times
                // quantity. For example, base 4.00, slots [1.00], price4 [0.50] and quantity 3
                // give 16.50.
                double total = price;
                if (price2 != null) {
                    for (double d : price2) {
                        total = total + d;
                    }
                }
                for (Double d : price4) {
                    total = total + d;
                }
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));

            }
        } else if (view == imgPlus) {
            // Quantity has no upper bound.
            quantity++;
            tvQuantity.setText(quantity + "");
            if ("XIONGMAO".equals("JUJE EXPRESS")) {
                tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(quantity)));
            }

            double total = price;
            if (price2 != null) {
                for (double d : price2) {
                    total = total + d;
                }
            }
            for (Double d : price4) {
                total = total + d;
            }
            tvPrice.setText(Util.convertStringCurrencyFomatter(activity.company, total * quantity));

        } else if (view == btnAddToCart) {
            // Quantity 0 deletes the line: the object at position is looked up by index and
            // removed, the basket listener refreshes, and the dialog closes.
            if (quantity == 0) {
                activity.orderItems.remove(activity.orderItems.toArray()[position]);
                AddItemListener.getIntance().setBasket();
                dismiss();
            } else {
                String message1 = "";
                String messageChildx = "";

                // Top-level messages are checked first; the first non-empty one is shown and
                // blocks the update.
                if (message != null) {
                    for (String m : message) {
                        if (!m.equals("")) {
                            message1 = m;
                            break;
                        }
                    }
                }

                // For sub-group prompts, the trailing group index is cut off before display, so a
                // prompt ending in 3 loses that 3.
                if (messageChild != null) {
                    for (String m : messageChild) {
                        if (!m.equals("")) {
                            messageChildx = m;

                            messageChildx = messageChildx.substring(0, messageChildx.length() - 1);

                            break;
                        }
                    }
                }

                if (!message1.equals("")) {
                    Toast.makeText(activity, message1, Toast.LENGTH_LONG).show();
                } else if (!messageChildx.equals("")) {
                    Toast.makeText(activity, messageChildx, Toast.LENGTH_LONG).show();
                } else {
                    if ("XIONGMAO".equals("ITALIAN PIZZA CONNECTION")) {
                        addBasket();
                    } else {
                        // Branches that take pre-orders save at once; other branches are first
                        // checked for an open service.
                        if (activity.branch.getHasPreOrdering()) {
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
     * Asks the server for the branch's services and saves the line only when one of them is active
     * and either serving now or the branch takes pre-orders.
     */
    private void checkBranchOpen(final Branch branch1) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected Collection<Service> doInBackground(Void... params) {
                Collection<Service> servicesx = null;

                try {
                    // Requests the first page of up to 10 services for this branch in its time
                    // zone; a failure leaves null.
                    servicesx = serviceService.findServices(0, 10, branch1.getId(), null, branch1.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return servicesx;
            }

            @Override
            protected void onPostExecute(Collection<Service> services) {

                boolean checkOpen = false;
                if (services != null) {

                    // The progress dialog is cancelled on both the success path and the null path.
                    mProgressBar.cancel();

                    // One active service that is serving now, or a branch with pre-ordering, is
                    // enough. Inactive services never count.
                    for (Service service : services) {
                        if (service.isServingNow() || branch1.getHasPreOrdering()) {
                            if (service.isActive()) {
                                checkOpen = true;
                                break;
                            }
                        }
                    }

                    if (checkOpen) {
                        addBasket();
                    } else {
                        // Otherwise the closed message is shown, and the dialog stays open.
                        Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Writes the edits into the stored line, hands it to the activity at the same position,
     * refreshes the basket listener and closes the dialog.
     */
    private void addBasket() {
        orderItem.setProduct(product);
        // Clears forWho, since the edit screen has no field for it.
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);
        // Options are rebuilt from the current selections, not merged with the stored ones.
        orderItem.setOrderItemOptions(createOrderItemOptions(orderItem));

        // The same object and index the dialog was opened with.
        activity.updateBasket(orderItem, position);

        Toast.makeText(activity, "Update Success", Toast.LENGTH_LONG).show();

        AddItemListener.getIntance().setBasket();

        dismiss();
    }

    /**
     * This merges the single-choice answers with the checkbox and child choices. It orders them by
     * parent option group id and stamps each with quantity 1 (per unit) and a subtotal.
     */
    private Collection<OrderItemOption> createOrderItemOptions(OrderItem orderItem) {
        Collection<OrderItemOption> orderItemOptionsResult = new LinkedList<>();

        // lưu orderItemOption bên trong
        Collection<OrderItemOption> list = null;
        list = new LinkedList<OrderItemOption>();
        // Stays null when the product has no group collection. Placeholder slots without an Option
        // are skipped.
        if (arrOrderItemOptions != null) {
            for (int i = 0; i < arrOrderItemOptions.length; i++) {
                if (arrOrderItemOptions[i].getOption() != null) {
                    list.add(arrOrderItemOptions[i]);
                }
            }
        }

        // Checkbox and sub-group entries follow the single-choice answers.
        for (OrderItemOption o : arrOrderItemOptions2) {
            list.add(o);
        }

        // sort by parent option group id
        for (int j = 0; j < list.size(); j++) {
            for (int k = j + 1; k <= list.size() - 1; k++) {
                OrderItemOption first = (OrderItemOption) list.toArray()[j];
                OrderItemOption second = (OrderItemOption) list.toArray()[k];

                int ii1 = first.getParentOptionGroup().getId();
                int ii2 = second.getParentOptionGroup().getId();

                if (ii1 > ii2) {
                    // The cast holds because list was created as a LinkedList.
                    Collections.swap((List<?>) list, j, k);
                }
            }
        }

        this.orderItemOptions = list;

        for (int j = 0; j < this.orderItemOptions.size(); j++) {
            OrderItemOption orderItemOptionx = (OrderItemOption) this.orderItemOptions.toArray()[j];
            orderItemOptionx.setQuantity(1);

            // Each entry's subtotal is the product price times the line quantity, the same for
            // every entry; for example, price 4.00 and quantity 3 give 12.0.
            BigDecimal bigDecimal = BigDecimal.valueOf(orderItem.getProduct().getPrice().doubleValue() * quantity);
            orderItemOptionx.setPurchaseSubTotal(bigDecimal);

            orderItemOptionsResult.add(orderItemOptionx);
        }

        return orderItemOptionsResult;
    }
}
