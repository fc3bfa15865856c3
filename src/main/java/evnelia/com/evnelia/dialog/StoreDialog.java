/*
 * Shows one branch as a full-screen store dialog. It has a header with open state, logo, address,
 * rating, order-type and payment icons, delivery fee, minimum order, active discount offers and
 * the basket total, above a pager of menu, optional reviews and info pages. onCreateView inflates
 * the layout, and init binds the views and builds the pager and tab host. onViewCreated then fills
 * the header, links tabs and pages, and may schedule a prompt about an existing basket. Most data
 * comes from fields of the hosting MainActivity, such as company, orderItems, postCode, city, area
 * and latLngPicker.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.util.DateUtil;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.fragment.FragmentMenuStore;
import evnelia.com.evnelia.fragment.FragmentReviewStore;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

/**
 * The lint suppression is there because the class has constructors with arguments. When the
 * framework recreates the fragment it uses the no-argument one, and then branch, count and
 * numberStar stay null.
 */
@SuppressLint("ValidFragment")
public class StoreDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Shared by every instance: each adds itself in onCreate and is removed in onDetach and again
     * in onDestroy, where the second remove finds nothing and has no effect. getInstances hands
     * out this same list, so callers see later changes.
     */
    private static List<StoreDialog> instances = new ArrayList<>();
    /**
     * Set in onCreateView by casting getActivity, so the dialog must be hosted by MainActivity.
     * Later methods read basket, company and location state through it.
     */
    private MainActivity activity;
    private FrameLayout frTitle;
    private TextView tvName, tvAddress, tvAmountBasket;
    private TextView tvIsOpen, tvBasket, tvCountReviews, tvDeliveryFee, tvMinOrder, tvPostCode;
    private ImageView imgLogo, imgDelivery, imgCollection, imgCard, imgCash;
    private ImageView imgBack, imgBasket;
    private View viewPaymentMethod;
    private LinearLayout lnBasket, lnOff, lnDeliveryFee, lnMinOrder, lnReviews;
    private RatingBar ratingBar;
    /**
     * The branch shown. It is null after recreation through the no-argument constructor, in which
     * case onViewCreated leaves offers and details untouched and the pager shows two pages.
     */
    private Branch branch;
    /**
     * Review count and average star rating, set only by the three-argument constructor. When
     * either is null, setStoreDetail hides the reviews row. Both are passed as they are to the
     * reviews page.
     */
    private Integer count;
    private Double numberStar;
    /**
     * Tab strip kept in step with viewPage by changePage. Its tabs are registered with a bare
     * Fragment class, and their index order must match the adapter's page order.
     */
    private FragmentTabHost mTabHost;
    private StoreDialogAdapter storeDialogAdapter;
    /**
     * Delays the change-store prompt by one second. It is kept so that a new check or onDestroy
     * can cancel a pending prompt.
     */
    private CountDownTimer countDownTimer;

    private ViewPager viewPage;

    /**
     * Rounded-corner Picasso transformation for the logo: 10 dp corners, a zero-width border and
     * not oval. Both logo branches of setStoreDetail share it.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();

    /**
     * Used by the framework when it recreates the fragment; every field the other constructors set
     * stays null.
     */
    public StoreDialog() {

    }

    /**
     * Leaves count and numberStar null, so the rating row is hidden and the reviews page gets
     * nulls.
     */
    public StoreDialog(Branch branch) {
        this.branch = branch;
    }

    /**
     * Supplies the values for the rating row and the reviews page along with the branch.
     */
    public StoreDialog(Branch branch, Integer count, Double numberStar) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the style here, before the dialog window is built, makes DialogStyle apply to
        // that window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending change-store prompt from appearing once this dialog has been
        // destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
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
            // getDialog is null when the fragment is not shown as a dialog, hence the check. The
            // fade animation is set on the window at each start.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a host other than MainActivity, this cast throws a ClassCastException before any
        // view is inflated.
        activity = (MainActivity) getActivity();
        final View view = inflater.inflate(R.layout.dialog_store, container, false);
        // init must run before onViewCreated, because that method and everything it calls write
        // into the views bound here.
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Offers and store details both read branch, so they are skipped when it is null. The
        // basket, tab linking and store-change check run in either case.
        if (branch != null) {
            // Offer rows are appended to lnOff, so calling this twice on the same view would list
            // every offer twice.
            checkOrderDiscount2();
            setStoreDetail();
        }

        setBasket();

        changePage();

        checkChangedStore();
    }

    /**
     * Schedules the change-store prompt when three conditions hold: activity.branchId is not -1,
     * it differs from the id of activity.branch, and the basket is not empty. Any pending timer is
     * cancelled first, so this dialog queues at most one prompt.
     */
    private void checkChangedStore() {
        if (activity.branchId != -1) {
            if (activity.branchId != activity.branch.getId() && activity.orderItems.size() != 0) {
                if (countDownTimer != null) countDownTimer.cancel();
                // Total time and interval are both 1000 ms, so onTick has nothing to do and
                // onFinish fires once after about a second.
                countDownTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        showDialogChangeStore();
                    }
                }.start();
            }
        }
    }

    /**
     * The prompt cannot be dismissed by back or an outside touch and has only an OK button.
     * Accepting empties the basket in the activity and then asks the shared AddItemListener to
     * update the basket display.
     */
    private void showDialogChangeStore() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.clearAllBasket();
                        AddItemListener.getIntance().setBasket();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Builds one text line per displayable discount rule and adds it to lnOff.
     * mergeOrderDiscountRules first yields a code from 0 to 9 saying which pairs of rules are
     * twins. For a twin pair, only the first rule gets a shorter text without the order-type or
     * payment part. The later twin is skipped through the isDelivery2, isDelivery3, isCash2 and
     * isCard2 flags. Rules whose text stays empty, that are inactive or archived, or that have
     * expired are not shown.
     */
    private void checkOrderDiscount2() {
        int value = mergeOrderDiscountRules(branch.getOrderDiscountRules());

        // These flags record that a merged text was already produced. isDelivery2 also serves the
        // collection pair under code 2 and, together with isDelivery3, the single combined text
        // under code 4.
        boolean isDelivery2 = false;
        boolean isDelivery3 = false;
        boolean isCash2 = false;
        boolean isCard2 = false;

        Collection<String> offers = new LinkedList<>();

        for (OrderDiscountRule rule : branch.getOrderDiscountRules()) {
            String offer = "";
            // Charge mode 1 is rendered as a fixed amount in company currency. Mode 2 is rendered
            // as a rounded percentage of a fraction, so a discount of 0.15 gives "15% ". Any other
            // mode leaves offer empty, and the rule is then not shown.
            int chargeMode = rule.getChargeMode();
            String cash = "";
            String delivery = "";
            // Any payment type other than CASH is labelled as card, and any order type other than
            // DELIVERY as collection, so each label has only two possible values.
            if (rule.getPaymentType().equals("CASH")) {
                cash = getResources().getString(R.string.cash);
            } else {
                cash = getResources().getString(R.string.card);
            }

            if (rule.getOrderType().equals("DELIVERY")) {
                delivery = getResources().getString(R.string.storeinfo_delivery);
            } else {
                delivery = getResources().getString(R.string.storeinfo_collection);
            }

            // Code 0 means no twin pair was found. Every rule gets the full text: amount, the
            // off-when-spend phrase, subtotal, order-type label, the "and" string and the payment
            // label.
            if (value == 0) {
                if (chargeMode == 1) {
                    double discount = rule.getDiscount().doubleValue();
                    offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                } else if (chargeMode == 2) {
                    offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                }
            } else if (value == 1) {
                // Code 1 means the two delivery rules are twins. The first one prints without the
                // payment label and the second is skipped; every non-delivery rule keeps the full
                // text.
                if (rule.getOrderType().equals("DELIVERY")) {
                    if (!isDelivery2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        }

                        isDelivery2 = true;
                    }
                } else {
                    if (chargeMode == 1) {
                        double discount = rule.getDiscount().doubleValue();
                        offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    } else if (chargeMode == 2) {
                        offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    }
                }
            } else if (value == 2) {
                // Code 2 means the collection rules are twins. Rules that are not COLLECTION keep
                // the full text. The first collection rule prints without the payment label and
                // the second is skipped, using the isDelivery2 flag.
                if (!rule.getOrderType().equals("COLLECTION")) {
                    if (chargeMode == 1) {
                        double discount = rule.getDiscount().doubleValue();
                        offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    } else if (chargeMode == 2) {
                        offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    }
                } else {
                    if (!isDelivery2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        }

                        isDelivery2 = true;
                    }
                }
            } else if (value == 3) {
                // Code 3 means delivery twins and collection twins exist but differ from each
                // other. Each pair prints once without the payment label. A rule of any other
                // order type leaves offer empty and is not shown.
                if (rule.getOrderType().equals("DELIVERY")) {
                    if (!isDelivery2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        }

                        isDelivery2 = true;
                    }
                } else if (rule.getOrderType().equals("COLLECTION")) {
                    if (!isDelivery3) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery;
                        }

                        isDelivery3 = true;

                    }
                }
            } else if (value == 4) {
                // Code 4 means all four order-type rules share one discount and subtotal. Only the
                // first rule in the loop prints, with neither order-type nor payment label, and
                // both flags suppress every later rule.
                if (!isDelivery2 && !isDelivery3) {
                    if (chargeMode == 1) {
                        double discount = rule.getDiscount().doubleValue();
                        offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue());
                    } else if (chargeMode == 2) {
                        offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue());
                    }

                    isDelivery2 = true;
                    isDelivery3 = true;
                }
            } else if (value == 5) {
                // Code 5 is reached when neither an order-type pair nor a payment-type pair
                // matched. As with code 0, each rule keeps its full text.
                if (chargeMode == 1) {
                    double discount = rule.getDiscount().doubleValue();
                    offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                } else if (chargeMode == 2) {
                    offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                }
            } else if (value == 6) {
                // Code 6 means the two cash rules are twins. The first prints without the
                // order-type label, ending in the cash label, and the second is skipped; non-cash
                // rules keep the full text.
                if (rule.getPaymentType().equals("CASH")) {
                    if (!isCash2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        }

                        isCash2 = true;
                    }
                } else {
                    if (chargeMode == 1) {
                        double discount = rule.getDiscount().doubleValue();
                        offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    } else if (chargeMode == 2) {
                        offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    }
                }
            } else if (value == 7) {
                // Code 7 means the two card rules are twins. Non-card rules keep the full text.
                // The first card rule prints ending in the card label held by the cash variable,
                // and the second is skipped.
                if (!rule.getPaymentType().equals("CARD")) {
                    if (chargeMode == 1) {
                        double discount = rule.getDiscount().doubleValue();
                        offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    } else if (chargeMode == 2) {
                        offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + delivery + " " + getResources().getString(R.string.and) + " " + cash;
                    }
                } else {
                    if (!isCard2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        }

                        isCard2 = true;
                    }
                }
            } else if (value == 8) {
                // Code 8 means cash twins and card twins exist but differ. Each pair prints once
                // with only its payment label. A rule whose payment type is neither CASH nor CARD
                // stays empty and is dropped.
                if (rule.getPaymentType().equals("CASH")) {
                    if (!isCash2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        }

                        isCash2 = true;
                    }
                }

                if (rule.getPaymentType().equals("CARD")) {
                    if (!isCard2) {
                        if (chargeMode == 1) {
                            double discount = rule.getDiscount().doubleValue();
                            offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        } else if (chargeMode == 2) {
                            offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue()) + " " + cash;
                        }

                        isCard2 = true;
                    }
                }
            } else if (value == 9) {
                // Code 9 means the cash and card pairs share one discount and subtotal. The first
                // rule prints once with no order-type or payment label, and all later rules are
                // skipped.
                if (!isCash2 && !isCard2) {
                    if (chargeMode == 1) {
                        double discount = rule.getDiscount().doubleValue();
                        offer = Util.convertStringCurrencyFomatter(activity.company, discount) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue());
                    } else if (chargeMode == 2) {
                        offer = Math.round(rule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity.company, rule.getSubTotal().doubleValue());
                    }

                    isCash2 = true;
                    isCard2 = true;
                }
            }

            // Only rules that produced text, are active and are not archived are checked against
            // dates. Today is taken in the branch time zone, and both dates are parsed to whole
            // days, so a rule expiring today still shows.
            if (offer.length() > 0 && rule.getActive() && !rule.getArchive()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                Date expireDate = new Date();
                Date currentDate = new Date();
                try {
                    // A rule without an expiry date is given today's date, so it passes the
                    // comparison below.
                    String expireDateStr = rule.getExpiryDate() != null ? rule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone());
                    expireDate = dateFormat.parse(expireDateStr);

                    String currentDateStr = DateUtil.getCurrentDate(branch.getTimeZone());
                    currentDate = dateFormat.parse(currentDateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // An expiry equal to today gives compareTo 0 and is kept; an expiry on an earlier
                // day gives a negative result, and the rule is dropped.
                if (expireDate.compareTo(currentDate) >= 0) {
                    if (!rule.isUseOnceOnly()) {
                        offers.add(offer);
                    } else {
                        // Rules usable only once get the first-time phrase appended, so their text
                        // differs from an otherwise equal rule.
                        offer += " " + getResources().getString(R.string.first_time);
                        offers.add(offer);
                    }
                }

            }
        }

        // Rows are added in rule order, as centred white 14 sp text. An offer equal to the one
        // just before it is skipped, so only adjacent duplicates collapse. The 10 px vertical
        // padding is set only when at least one offer exists, so an empty lnOff stays without it.
        for (int i = 0; i < offers.size(); i++) {
            lnOff.setPadding(0, 10, 0, 10);
            if (i > 0) {
                if (!offers.toArray()[i].equals(offers.toArray()[i - 1])) {
                    LinearLayout.LayoutParams lns = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(lns);
                    textView.setTextSize(14);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(activity.getResources().getColor(R.color.white));
                    textView.setText(offers.toArray()[i].toString());
                    lnOff.addView(textView);
                }
            } else {
                LinearLayout.LayoutParams lns = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(activity);
                textView.setLayoutParams(lns);
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(activity.getResources().getColor(R.color.white));
                textView.setText(offers.toArray()[i].toString());
                lnOff.addView(textView);
            }
        }
    }

    /**
     * Returns a code saying which discount rules come in identical pairs, where identical means
     * equal discount and equal subtotal. The rules are first split by order type: exactly two
     * matching DELIVERY rules set sameDelivery, and likewise for COLLECTION. With both pairs the
     * code is 4 if the first delivery rule also matches the first collection rule, else 3. Only
     * delivery gives 1 and only collection gives 2. With neither, the same test runs on CASH and
     * CARD pairs and adds 5, giving 5 to 9.
     */
    private int mergeOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules) {
        int result;

        Collection<OrderDiscountRule> list1 = new LinkedList<>();
        Collection<OrderDiscountRule> list2 = new LinkedList<>();

        for (OrderDiscountRule rule : orderDiscountRules) {
            if (rule.getOrderType().equals("DELIVERY")) {
                list1.add(rule);
            }

            if (rule.getOrderType().equals("COLLECTION")) {
                list2.add(rule);
            }
        }

        boolean sameDelivery = false;
        boolean sameCollection = false;
        boolean sameCash = false;
        boolean sameCard = false;

        // A list of any size other than two never counts as a pair.
        if (list1.size() == 2) {
            OrderDiscountRule r1 = (OrderDiscountRule) list1.toArray()[0];
            OrderDiscountRule r2 = (OrderDiscountRule) list1.toArray()[1];

            // Comparing doubleValue results means that amounts differing only in representation,
            // such as 10 and 10.00, still match.
            if (r1.getDiscount().doubleValue() == r2.getDiscount().doubleValue() &&
                    r1.getSubTotal().doubleValue() == r2.getSubTotal().doubleValue()) {
                sameDelivery = true;
            }
        }


        if (list2.size() == 2) {
            OrderDiscountRule r1 = (OrderDiscountRule) list2.toArray()[0];
            OrderDiscountRule r2 = (OrderDiscountRule) list2.toArray()[1];

            if (r1.getDiscount().doubleValue() == r2.getDiscount().doubleValue() &&
                    r1.getSubTotal().doubleValue() == r2.getSubTotal().doubleValue()) {
                sameCollection = true;
            }
        }

        // Example: delivery rules of 2.00 off over 15.00 for cash and card, and collection rules
        // of 0.10 over 15.00 for cash and card. Each pair matches internally, but 2.00 differs
        // from 0.10, so the result is 3.
        if (sameDelivery && sameCollection) {
            OrderDiscountRule r1 = (OrderDiscountRule) list1.toArray()[0];
            OrderDiscountRule r2 = (OrderDiscountRule) list2.toArray()[0];

            result = r1.getDiscount().doubleValue() == r2.getDiscount().doubleValue() &&
                    r1.getSubTotal().doubleValue() == r2.getSubTotal().doubleValue() ? 4 : 3;
        } else if (sameDelivery && !sameCollection) {
            result = 1;
        } else if (!sameDelivery && sameCollection) {
            result = 2;
        } else {
            result = 0;
        }

        // The payment-type test runs only when no order-type pair matched. If either order-type
        // pair matched, cash and card pairs are never examined.
        if (result == 0) {
            list1 = new LinkedList<>();
            list2 = new LinkedList<>();
            for (OrderDiscountRule rule : orderDiscountRules) {
                if (rule.getPaymentType().equals("CASH")) {
                    list1.add(rule);
                }

                if (rule.getPaymentType().equals("CARD")) {
                    list2.add(rule);
                }
            }

            if (list1.size() == 2) {
                OrderDiscountRule r1 = (OrderDiscountRule) list1.toArray()[0];
                OrderDiscountRule r2 = (OrderDiscountRule) list1.toArray()[1];

                if (r1.getDiscount().doubleValue() == r2.getDiscount().doubleValue() &&
                        r1.getSubTotal().doubleValue() == r2.getSubTotal().doubleValue()) {
                    sameCash = true;
                }
            }

            if (list2.size() == 2) {
                OrderDiscountRule r1 = (OrderDiscountRule) list2.toArray()[0];
                OrderDiscountRule r2 = (OrderDiscountRule) list2.toArray()[1];

                if (r1.getDiscount().doubleValue() == r2.getDiscount().doubleValue() &&
                        r1.getSubTotal().doubleValue() == r2.getSubTotal().doubleValue()) {
                    sameCard = true;
                }
            }

            int value = 0;
            if (sameCash && sameCard) {
                OrderDiscountRule r1 = (OrderDiscountRule) list1.toArray()[0];
                OrderDiscountRule r2 = (OrderDiscountRule) list2.toArray()[0];

                value = r1.getDiscount().doubleValue() == r2.getDiscount().doubleValue() &&
                        r1.getSubTotal().doubleValue() == r2.getSubTotal().doubleValue() ? 4 : 3;
            } else if (sameCash && !sameCard) {
                value = 1;
            } else if (!sameCash && sameCard) {
                value = 2;
            } else {
                value = 0;
            }

            // Adding 5 keeps payment codes apart from order-type codes. No payment pair gives 5,
            // cash only gives 6, card only gives 7, two differing pairs give 8, and all four equal
            // gives 9.
            result = value + 5;
        }

        return result;
    }

    /**
     * Fills the header from branch and the activity. Icons for order types and payment types
     * missing from the branch's payment methods are hidden, then the address, logo, name, rating
     * row and delivery fields are set. Delivery fee and minimum order depend on the company's
     * delivery zone type. ZIPCODE2 matches parts of the customer's postcode, CITYAREA the chosen
     * city and area, and ZIPCODE the full postcode. Polygon and radius types ask the server in the
     * background. Any other type leaves those fields as inflated.
     */
    private void setStoreDetail() {
        // Open state is decided by Util.checkBranchOpen alone; the text and background colour are
        // switched together.
        if (Util.checkBranchOpen(branch)) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.open_retaurant));
        } else {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
            tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.closed_retaurant));
        }

        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();

        ArrayList<String> list1 = new ArrayList<>();
        ArrayList<String> list2 = new ArrayList<>();
        // A null payment-method collection leaves both lists empty. That hides the order-type,
        // card and cash icons, and then the whole payment section.
        if (paymentMethods != null) {
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();

                // Duplicates are skipped, so list1 holds each distinct order type and list2 each
                // distinct payment type.
                if (!list1.contains(orderType)) list1.add(orderType);
                if (!list2.contains(paymentType)) list2.add(paymentType);
            }
        }

        if (!list1.contains("DELIVERY")) imgDelivery.setVisibility(View.GONE);
        if (!list1.contains("COLLECTION")) imgCollection.setVisibility(View.GONE);
        if (!list2.contains("CARD") || "XIONGMAO".equals("HIFOOD"))
            imgCard.setVisibility(View.GONE);
        // The cash icon also stands for MPESA: it stays visible if either type is offered.
        if (!list2.contains("CASH") && !list2.contains("MPESA"))
            imgCash.setVisibility(View.GONE);

        // The section disappears only when there are no payment methods at all; otherwise missing
        // icons are hidden one by one.
        if (list1.size() == 0 && list2.size() == 0) viewPaymentMethod.setVisibility(View.GONE);


        //Set Address
        StringBuffer stringBuffer = new StringBuffer();
        if ("RESTAURANT".equals("PORTAL")) {
            Collection<CuisineType> cuisineTypes = branch.getCuisineTypes();

            for (int i = 0; i < cuisineTypes.size(); i++) {
                CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                if (cuisineType.getName().equals("CHINESE")) {
                    stringBuffer.append(getResources().getString(R.string.CHINESE));
                } else if (cuisineType.getName().equals("PIZZA")) {
                    stringBuffer.append(getResources().getString(R.string.PIZZA));
                } else if (cuisineType.getName().equals("THAI")) {
                    stringBuffer.append(getResources().getString(R.string.THAI));
                } else if (cuisineType.getName().equals("INDIAN")) {
                    stringBuffer.append(getResources().getString(R.string.INDIAN));
                } else if (cuisineType.getName().equals("BURGERS")) {
                    stringBuffer.append(getResources().getString(R.string.BURGERS));
                } else if (cuisineType.getName().equals("MALAYSIAN")) {
                    stringBuffer.append(getResources().getString(R.string.MALAYSIAN));
                } else if (cuisineType.getName().equals("JAPANESE")) {
                    stringBuffer.append(getResources().getString(R.string.JAPANESE));
                } else if (cuisineType.getName().equals("LEBANESE")) {
                    stringBuffer.append(getResources().getString(R.string.LEBANESE));
                } else if (cuisineType.getName().equals("SUSHI")) {
                    stringBuffer.append(getResources().getString(R.string.SUSHI));
                } else if (cuisineType.getName().equals("PAKISTANI")) {
                    stringBuffer.append(getResources().getString(R.string.PAKISTANI));
                } else if (cuisineType.getName().equals("AMERICAN")) {
                    stringBuffer.append(getResources().getString(R.string.AMERICAN));
                } else if (cuisineType.getName().equals("ITALIAN")) {
                    stringBuffer.append(getResources().getString(R.string.ITALIAN));
                } else if (cuisineType.getName().equals("MEXICAN")) {
                    stringBuffer.append(getResources().getString(R.string.MEXICAN));
                } else if (cuisineType.getName().equals("BAKERY")) {
                    stringBuffer.append(getResources().getString(R.string.BAKERY));
                } else if (cuisineType.getName().equals("HALAL")) {
                    stringBuffer.append(getResources().getString(R.string.HALAL));
                } else if (cuisineType.getName().equals("BANGLADESHI")) {
                    stringBuffer.append(getResources().getString(R.string.BANGLADESHI));
                } else if (cuisineType.getName().equals("FISH&CHIPS")) {
                    stringBuffer.append(getResources().getString(R.string.FISH_CHIPS));
                } else if (cuisineType.getName().equals("KEBAB")) {
                    stringBuffer.append(getResources().getString(R.string.KEBAB));
                } else if (cuisineType.getName().equals("CANTONESE")) {
                    stringBuffer.append(getResources().getString(R.string.CANTONESE));
                } else if (cuisineType.getName().equals("VEGETERIAN")) {
                    stringBuffer.append(getResources().getString(R.string.VEGETERIAN));
                } else if (cuisineType.getName().equals("HEALTHY")) {
                    stringBuffer.append(getResources().getString(R.string.HEALTHY));
                } else if (cuisineType.getName().equals("SANDWICHES")) {
                    stringBuffer.append(getResources().getString(R.string.SANDWICHES));
                } else if (cuisineType.getName().equals("CHICKEN")) {
                    stringBuffer.append(getResources().getString(R.string.CHICKEN));
                } else if (cuisineType.getName().equals("CURRY")) {
                    stringBuffer.append(getResources().getString(R.string.CURRY));
                } else if (cuisineType.getName().equals("BREAKFAST")) {
                    stringBuffer.append(getResources().getString(R.string.BREAKFAST));
                } else if (cuisineType.getName().equals("FROZEN")) {
                    stringBuffer.append(getResources().getString(R.string.FROZEN));
                } else if (cuisineType.getName().equals("LUNCH")) {
                    stringBuffer.append(getResources().getString(R.string.LUNCH));
                } else if (cuisineType.getName().equals("SALADS")) {
                    stringBuffer.append(getResources().getString(R.string.SALADS));
                } else if (cuisineType.getName().equals("DOUGHNUTS")) {
                    stringBuffer.append(getResources().getString(R.string.DOUGHNUTS));
                } else if (cuisineType.getName().equals("BRITISHMEALS")) {
                    stringBuffer.append(getResources().getString(R.string.BRITISHMEALS));
                } else if (cuisineType.getName().equals("GROCERY")) {
                    stringBuffer.append(getResources().getString(R.string.GROCERY));
                } else if (cuisineType.getName().equals("COFFEE")) {
                    stringBuffer.append(getResources().getString(R.string.COFFEE));
                } else if (cuisineType.getName().equals("SWEETS")) {
                    stringBuffer.append(getResources().getString(R.string.SWEETS));
                } else if (cuisineType.getName().equals("AFRO-CARIBBEAN")) {
                    stringBuffer.append(getResources().getString(R.string.AFRO_CARIBBEAN));
                } else if (cuisineType.getName().equals("MEDITERRANEAN")) {
                    stringBuffer.append(getResources().getString(R.string.MEDITERRANEAN));
                } else if (cuisineType.getName().equals("GOURMET")) {
                    stringBuffer.append(getResources().getString(R.string.GOURMET));
                } else if (cuisineType.getName().equals("BBQ")) {
                    stringBuffer.append(getResources().getString(R.string.BBQ));
                } else if (cuisineType.getName().equals("FASTFOOD")) {
                    stringBuffer.append(getResources().getString(R.string.FASTFOOD));
                } else if (cuisineType.getName().equals("STEAKS")) {
                    stringBuffer.append(getResources().getString(R.string.STEAKS));
                } else if (cuisineType.getName().equals("CONVENIENCE")) {
                    stringBuffer.append(getResources().getString(R.string.CONVENIENCE));
                } else if (cuisineType.getName().equals("GROCERIES")) {
                    stringBuffer.append(getResources().getString(R.string.GROCERIES));
                } else if (cuisineType.getName().equals("BUTCHERS")) {
                    stringBuffer.append(getResources().getString(R.string.BUTCHERS));
                } else if (cuisineType.getName().equals("CAKES")) {
                    stringBuffer.append(getResources().getString(R.string.CAKES));
                } else if (cuisineType.getName().equals("NEWSAGENTS")) {
                    stringBuffer.append(getResources().getString(R.string.NEWSAGENTS));
                } else if (cuisineType.getName().equals("VEGAN")) {
                    stringBuffer.append(getResources().getString(R.string.VEGAN));
                } else if (cuisineType.getName().equals("INTERNATIONAL")) {
                    stringBuffer.append(getResources().getString(R.string.INTERNATIONAL));
                } else if (cuisineType.getName().equals("EGYPTIAN")) {
                    stringBuffer.append(getResources().getString(R.string.EGYPTIAN));
                } else if (cuisineType.getName().equals("AFGHANI")) {
                    stringBuffer.append(getResources().getString(R.string.AFGHANI));
                } else if (cuisineType.getName().equals("ARABIC")) {
                    stringBuffer.append(getResources().getString(R.string.ARABIC));
                } else if (cuisineType.getName().equals("ALGERIAN")) {
                    stringBuffer.append(getResources().getString(R.string.ALGERIAN));
                } else if (cuisineType.getName().equals("ETHIOPIAN")) {
                    stringBuffer.append(getResources().getString(R.string.ETHIOPIAN));
                } else if (cuisineType.getName().equals("BOSNIAN")) {
                    stringBuffer.append(getResources().getString(R.string.BOSNIAN));
                } else if (cuisineType.getName().equals("INDONESIAN")) {
                    stringBuffer.append(getResources().getString(R.string.INDONESIAN));
                } else if (cuisineType.getName().equals("IRAQI")) {
                    stringBuffer.append(getResources().getString(R.string.IRAQI));
                } else if (cuisineType.getName().equals("YEMENI")) {
                    stringBuffer.append(getResources().getString(R.string.YEMENI));
                } else if (cuisineType.getName().equals("LEVANTINE")) {
                    stringBuffer.append(getResources().getString(R.string.LEVANTINE));
                } else if (cuisineType.getName().equals("MOROCCAN")) {
                    stringBuffer.append(getResources().getString(R.string.MOROCCAN));
                } else if (cuisineType.getName().equals("NIGERIAN")) {
                    stringBuffer.append(getResources().getString(R.string.NIGERIAN));
                } else if (cuisineType.getName().equals("PERSIAN")) {
                    stringBuffer.append(getResources().getString(R.string.PERSIAN));
                } else if (cuisineType.getName().equals("SUDANESE")) {
                    stringBuffer.append(getResources().getString(R.string.SUDANESE));
                } else if (cuisineType.getName().equals("SYRIAN")) {
                    stringBuffer.append(getResources().getString(R.string.SYRIAN));
                } else if (cuisineType.getName().equals("TURKISH")) {
                    stringBuffer.append(getResources().getString(R.string.TURKISH));
                } else if (cuisineType.getName().equals("TUNISIAN")) {
                    stringBuffer.append(getResources().getString(R.string.TUNISIAN));
                } else if (cuisineType.getName().equals("UZBEKI")) {
                    stringBuffer.append(getResources().getString(R.string.UZBEKI));
                } else {
                    stringBuffer.append(cuisineType.getName());
                }

                if (i != cuisineTypes.size() - 1) {
                    stringBuffer.append(", ");
                }
            }
        } else if ("XIONGMAO".equals("HAPPYVIEW") || "XIONGMAO".equals("OLE GOURMET")) {
            if (branch.getAddressLine2().equals("")) {
                stringBuffer.append(branch.getAddressLine1() + ", " + branch.getPostCode());
            } else {
                stringBuffer.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
            }
        } else {
            if (branch.getAddressLine2() != null) {
                if (branch.getAddressLine2().equals("")) {
                    stringBuffer.append(branch.getAddressLine1() + ", " + branch.getPostCode());
                } else {
                    stringBuffer.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
                }
            }
        }

        // Restaurant companies use the company's logo, and every other case uses the branch's own
        // logo. A null URL leaves imgLogo's visibility as inflated, and an empty one makes it
        // invisible but keeps its space. Otherwise Picasso fits the image to the view, rounds it,
        // and shows no_image while loading or on error.
        if (activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")) {
            if (activity.company.getLocationWebLogoUrl() != null) {
                String locationWebLogoUrl = activity.company.getLocationWebLogoUrl();
                if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    Picasso.with(activity)
                            .load(locationWebLogoUrl)
                            .fit()
                            .transform(transformation)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (branch.getLocationWebLogoUrl() != null) {
                String locationWebLogoUrl = branch.getLocationWebLogoUrl();
                if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    Picasso.with(activity)
                            .load(locationWebLogoUrl)
                            .fit()
                            .transform(transformation)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.INVISIBLE);
                }
            }
        }

        // String.valueOf turns a null name into the text "null" instead of throwing.
        tvName.setText(String.valueOf(branch.getName()));

        tvAddress.setText(stringBuffer);

        // An empty address hides the line with INVISIBLE, so the header keeps its height.
        if (stringBuffer.toString().equals("") || "XIONGMAO".equals("HKN"))
            tvAddress.setVisibility(View.INVISIBLE);

        // Both values come only from the three-argument constructor. If either is missing, the
        // whole reviews row is removed from the layout.
        if (count != null && numberStar != null) {
            ratingBar.setRating(numberStar.floatValue());

            tvCountReviews.setText("(" + count + ")");
        } else {
            lnReviews.setVisibility(View.GONE);
        }

        // The branch counts as collection-only when no service has another order type, and an
        // empty service list also counts. In that case the delivery fee row becomes invisible but
        // keeps its space, and the minimum order row is removed. A null service list leaves both
        // rows shown.
        if (branch.getServices() != null) {
            boolean isCollectionOnly = true;
            for (Service service : branch.getServices()) {
                if (!service.getOrderType().equals("COLLECTION")) {
                    isCollectionOnly = false;
                    break;
                } else {
                    isCollectionOnly = true;
                }
            }

            if (isCollectionOnly) {
                lnDeliveryFee.setVisibility(View.INVISIBLE);
                lnMinOrder.setVisibility(View.GONE);
            }
        }

        // Example for ZIPCODE2: a branch postcode of "AB1 2CD" shows "AB1". A customer postcode of
        // "EF3 4GH" gives outcode "EF3" and second part "4", which select the fee and minimum
        // order among the branch's zones.
        if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
            String postCode = branch.getPostCode();
            String outCodePC = getOutCodeFromPostCode(postCode);
            tvPostCode.setText(outCodePC);

            String postCodeCustomer = activity.postCode;

            String outCodeCus = getOutCodeFromPostCode(postCodeCustomer);
            String secondPartCodeCus = getSecondPartCodeFromPostCode(postCodeCustomer);

            String deliveryCharge = getDeliveryCharge(outCodeCus, secondPartCodeCus, branch.getDeliveryZones());
            tvDeliveryFee.setText(deliveryCharge);

            String minDeliveryAmount = getMinDeliveryAmount(outCodeCus, branch.getDeliveryZones());
            tvMinOrder.setText(minDeliveryAmount);
        } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
            tvPostCode.setVisibility(View.GONE);

            // A missing city or area is replaced by an empty string before the lookup, and a zone
            // is found only when both match.
            DeliveryZone zone = getDeliveryZone(branch, activity.city != null ? activity.city.getCity() : "", activity.area != null ? activity.area.getArea() : "");
            if (zone != null) {
                tvPostCode.setText(zone.getArea());

                double deliveryFee = zone.getDeliveryFee().doubleValue();
                // A zero fee is shown as the literal "FREE" rather than a formatted amount; the
                // minimum order is formatted even when zero.
                String deliveryCharge = deliveryFee == 0 ? "FREE" : Util.convertStringCurrencyFomatter(activity.company, deliveryFee);
                tvDeliveryFee.setText(deliveryCharge);

                double minimumDelivery = zone.getMinimumDelivery().doubleValue();
                String minDeliveryAmount = Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
                tvMinOrder.setText(minDeliveryAmount);
            }
        } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            tvPostCode.setText(branch.getPostCode());
            // When no zone matches, the fee and minimum order keep their inflated text.
            DeliveryZone zone = getDeliveryZone(branch, activity.postCode);
            if (zone != null) {
                double deliveryFee = zone.getDeliveryFee().doubleValue();
                String deliveryCharge = deliveryFee == 0 ? "FREE" : Util.convertStringCurrencyFomatter(activity.company, deliveryFee);
                tvDeliveryFee.setText(deliveryCharge);

                double minimumDelivery = zone.getMinimumDelivery().doubleValue();
                String minDeliveryAmount = Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
                tvMinOrder.setText(minDeliveryAmount);
            }
        } else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON")
                || activity.company.getDeliveryZoneType().equals("POLYGON")
                || activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            tvPostCode.setText(branch.getPostCode());

            // These types depend on the customer's map position, so the zone comes from the server
            // and the fields are filled later on the main thread.
            findDeliveryZones();
        }
    }

    /**
     * Fetches delivery zones for this branch and the picked map position off the main thread, then
     * shows the fee and minimum order for one of them. A fresh RestTemplate is given to a new
     * service on each call. A failed request returns null, and both a null and an empty result
     * fall back to the first of the branch's own zones. With no zone at all, the fields stay
     * unchanged.
     */
    private void findDeliveryZones() {
        final DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        deliveryZoneService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {

            @Override
            protected Collection<DeliveryZone> doInBackground(Void... voids) {
                try {
                    // Passes 0 and 20, the company's zone type, the branch id, and the latitude
                    // and longitude of activity.latLngPicker as strings, with null for the
                    // remaining arguments.
                    return deliveryZoneService.findDeliveryZones(0, 20, activity.company.getDeliveryZoneType(), branch.getId(), null, String.valueOf(activity.latLngPicker.latitude), String.valueOf(activity.latLngPicker.longitude), null, null, null, null, null, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                DeliveryZone deliveryZone = null;
                if (deliveryZones == null) {
                    if (branch.getDeliveryZones() == null || branch.getDeliveryZones().size() <= 0)
                        deliveryZone = null;
                    else deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                } else {
                    if (deliveryZones.size() > 0) {
                        // For radius types the zone with the smallest radius wins, and the first
                        // one is kept on ties; radii 5, 3 and 3 select the first zone with 3.
                        // Other types take the first zone returned.
                        if (activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                            double radius = deliveryZone.getRadius().doubleValue();
                            for (DeliveryZone deliveryZone1 : deliveryZones) {
                                if (deliveryZone1.getRadius().doubleValue() < radius) {
                                    radius = deliveryZone1.getRadius().doubleValue();
                                    deliveryZone = deliveryZone1;
                                }
                            }
                        } else {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                        }
                    } else {
                        if (branch.getDeliveryZones() == null || branch.getDeliveryZones().size() <= 0)
                            deliveryZone = null;
                        else deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                    }
                }

                if (deliveryZone != null) {
                    double deliveryFee = deliveryZone.getDeliveryFee().doubleValue();
                    String deliveryCharge = deliveryFee == 0 ? "FREE" : Util.convertStringCurrencyFomatter(activity.company, deliveryFee);
                    tvDeliveryFee.setText(deliveryCharge);

                    double minimumDelivery = deliveryZone.getMinimumDelivery().doubleValue();
                    String minDeliveryAmount = Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
                    tvMinOrder.setText(minDeliveryAmount);
                    // Showing the row here also undoes the GONE that setStoreDetail applies to
                    // collection-only branches.
                    lnMinOrder.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Matches the full zip code ignoring case. The loop does not stop at a match, so when several
     * zones match the last one wins. A null zipCode, such as an unset activity.postCode, throws
     * inside the loop once a zone is present.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String zipCode) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone deliveryZone1 : branch.getDeliveryZones()) {
            if (deliveryZone1.getZipCode().toLowerCase().equals(zipCode.toLowerCase()))
                deliveryZone = deliveryZone1;
        }
        return deliveryZone;
    }

    /**
     * Both area and city must match ignoring case. As above, the last matching zone is returned,
     * or null when none match.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone deliveryZone1 : branch.getDeliveryZones()) {
            if (deliveryZone1.getArea().toLowerCase().equals(area.toLowerCase()) && deliveryZone1.getCity().toLowerCase().equals(city.toLowerCase()))
                deliveryZone = deliveryZone1;
        }
        return deliveryZone;
    }

    /**
     * Returns the minimum order of the first zone whose first zip part equals the customer's
     * outcode ignoring case, formatted in company currency. A zone with no first part compares as
     * empty, so it matches an empty outcode. With no match the result is zero formatted as an
     * amount, not "FREE".
     */
    private String getMinDeliveryAmount(String outCodeCus, Collection<DeliveryZone> deliveryZones) {
        double minimumDelivery = 0;

        for (DeliveryZone deliveryZone1 : deliveryZones) {
            String codePC = deliveryZone1.getFirstPartZipCode() != null ? deliveryZone1.getFirstPartZipCode() : "";

            if (codePC.toLowerCase().equals(outCodeCus.toLowerCase())) {
                minimumDelivery = deliveryZone1.getMinimumDelivery().doubleValue();
                break;
            }

        }

        return Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
    }

    /**
     * Finds the fee in two passes: first a zone whose first and second zip parts both equal the
     * customer's, then, if none, any zone with the same first part. For customer parts "AB1" and
     * "2", a zone with AB1 and 2 wins, and a zone with AB1 and no second part is used only when
     * that exact zone is absent. A zero fee or no match yields "FREE".
     */
    private String getDeliveryCharge(String outCodeCus, String secondPartCodeCus, Collection<DeliveryZone> deliveryZones) {
        double deliveryFee = 0;

        boolean isCodePC = false;

        for (DeliveryZone deliveryZone1 : deliveryZones) {
            String codePC = deliveryZone1.getFirstPartZipCode() != null ? deliveryZone1.getFirstPartZipCode() : "";
            String codePC2 = deliveryZone1.getSecondPartZipCode() != null ? deliveryZone1.getSecondPartZipCode() : "";

            if (codePC.toLowerCase().equals(outCodeCus.toLowerCase()) && codePC2.toLowerCase().equals(secondPartCodeCus.toLowerCase())) {
                deliveryFee = deliveryZone1.getDeliveryFee().doubleValue();
                isCodePC = true;
                break;
            }

        }

        if (!isCodePC) {
            for (DeliveryZone deliveryZone1 : deliveryZones) {
                // In this fallback loop zones without a first-part zip code are skipped.
                if (deliveryZone1.getFirstPartZipCode() != null && deliveryZone1.getFirstPartZipCode().toLowerCase().equals(outCodeCus.toLowerCase())) {
                    deliveryFee = deliveryZone1.getDeliveryFee().doubleValue();
                    break;
                }
            }
        }

        String deliveryChargeText = "0";
        if (deliveryFee == 0) {
            deliveryChargeText = "FREE";
        } else {
            deliveryChargeText = Util.convertStringCurrencyFomatter(activity.company, deliveryFee);
        }

        return deliveryChargeText;
    }

    /**
     * Drops the last three characters and then all spaces. "AB1 2CD" becomes "AB1 " and then
     * "AB1", and "AB12CD" gives "AB1" as well. Null or empty input gives an empty string, and a
     * non-empty input shorter than three characters makes substring throw.
     */
    private String getOutCodeFromPostCode(String postCode) {
        String outCode;
        if (postCode != null && !postCode.equals("")) {
            outCode = postCode.substring(0, postCode.length() - 3);
            return outCode.replace(" ", "");
        } else {
            return "";
        }
    }

    /**
     * Takes the first character of the last three, once spaces are removed. For
     * example, "AB1 2CD" becomes "AB12CD" and yields "2". A non-empty input that is shorter than
     * three characters after space removal makes substring throw.
     */
    private String getSecondPartCodeFromPostCode(String postCode) {
        String inCode;
        if (postCode != null && !postCode.equals("")) {
            inCode = postCode.replace(" ", "");
            inCode = inCode.substring(inCode.length() - 3, inCode.length() - 2);
            return inCode.replace(" ", "");
        } else {
            return "";
        }
    }

    /**
     * Recomputes the basket from activity.orderItems on each call. Every item adds its product
     * price times quantity, and each option with a price source adds that option price times the
     * same quantity. Two of a 4.00 product with a 0.50 option give 9.00 and a badge of 2. The
     * badge shows the total quantity, and tvBasket shows the amount in company currency.
     */
    public void setBasket() {
        double totalAmount = 0;

        for (int i = 0; i < activity.orderItems.size(); i++) {
            OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[i];
            totalAmount += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();

            for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[j];
                if (orderItemOption.getOption() != null) {
                    totalAmount += orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity();
                } else {
                    totalAmount += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
                }
            }
        }

        int quantity = 0;
        for (OrderItem orderItem : activity.orderItems) {
            quantity += orderItem.getQuantity();
        }
        tvAmountBasket.setText(quantity + "");

        if ("XIONGMAO".equals("JUJE EXPRESS")) {
            tvAmountBasket.setText(Util.toPersianNumber(String.valueOf(quantity)) + "");
        }

        tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, totalAmount));
    }

    /**
     * Binds every header view, then builds the pager and the tab host so that their counts agree:
     * three pages and tabs when the branch has reviews, two otherwise. Also hooks up the chat
     * button and the back and basket clicks. Everything that writes to these views depends on this
     * having run.
     */
    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);

        imgLogo = view.findViewById(R.id.img_picture);

        imgDelivery = view.findViewById(R.id.img_delivery);

        imgCollection = view.findViewById(R.id.img_collection);

        imgCard = view.findViewById(R.id.img_card);

        imgCash = view.findViewById(R.id.img_cash);

        viewPaymentMethod = view.findViewById(R.id.view_paymentMethod);

        tvName = view.findViewById(R.id.tv_name);

        tvAddress = view.findViewById(R.id.tv_address);

        tvDeliveryFee = view.findViewById(R.id.tv_delivery_fee);

        tvMinOrder = view.findViewById(R.id.tv_min_order);

        tvPostCode = view.findViewById(R.id.tv_post_code);

        tvIsOpen = view.findViewById(R.id.tv_is_open);

        imgBack = view.findViewById(R.id.img_back);

        imgBasket = view.findViewById(R.id.img_basket);

        tvBasket = view.findViewById(R.id.tv_basket);

        lnBasket = view.findViewById(R.id.ln_basket);

        lnOff = view.findViewById(R.id.ln_off);

        lnDeliveryFee = view.findViewById(R.id.ln_delivery_fee);

        lnMinOrder = view.findViewById(R.id.ln_min_order);

        lnReviews = view.findViewById(R.id.ln_reviews);

        ratingBar = view.findViewById(R.id.rate_num_star);

        tvCountReviews = view.findViewById(R.id.tv_count_reviews);

        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);

        // Pages are created through the child fragment manager, so they belong to this dialog
        // rather than to the activity.
        storeDialogAdapter = new StoreDialogAdapter(getChildFragmentManager());

        viewPage = view.findViewById(R.id.pager);

        // The offscreen limit equals the page count minus one, so every page is kept alive once
        // created and switching tabs does not rebuild them.
        if (branch != null && branch.getHasReviews())
            viewPage.setOffscreenPageLimit(2);
        else
            viewPage.setOffscreenPageLimit(1);

        viewPage.setAdapter(storeDialogAdapter);
        viewPage.setCurrentItem(0);

        mTabHost = view.findViewById(R.id.tabs);
        // The tab host is set up with the child fragment manager before any tab is added. Tab
        // order must match the adapter: menu at 0, reviews at 1 only when present, info last,
        // because changePage maps tab and page indices directly.
        mTabHost.setup(getActivity(), getChildFragmentManager());

        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_menu).toUpperCase())), Fragment.class, null);
        if (branch != null && branch.getHasReviews()) {
            mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_reviews).toUpperCase())), Fragment.class, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_info).toUpperCase())), Fragment.class, null);

        FloatingActionButton fab = view.findViewById(R.id.fab);

        // Chat button is hidden except for the listed brands
        if (!("XIONGMAO".equals("HIFOOD")
                || "XIONGMAO".equals("DES PARDES")
                || "XIONGMAO".equals("WANG FU")
                || "XIONGMAO".equals("SUBWAY")
                || "XIONGMAO".equals("SALT N PEPPER")
                || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")
                || "XIONGMAO".equals("CHECKERS COFFEE EATERY")
                || "XIONGMAO".equals("KINGOO")
                || "XIONGMAO".equals("MALE")
                )) {
            fab.setVisibility(View.GONE);

        }

        // The listener is set whether or not the button is visible; a tap opens ZopimChatActivity
        // from the activity.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        // Both clicks go to onClick below, which tells them apart by comparing the clicked view
        // with the fields.
        imgBack.setOnClickListener(this);

        lnBasket.setOnClickListener(this);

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

    /**
     * Inflates the tab label layout with no parent, so the tab host supplies its layout
     * parameters, and sets the title text.
     */
    private View getTabIndicator(Context context, String title) {
        View v = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = v.findViewById(R.id.textView);
        tv.setText(title);
        return v;
    }

    /**
     * Keeps pager and tabs in step in both directions: a swiped page selects the tab at the same
     * index, and a tapped tab moves the pager there. This relies on tabs and pages having the same
     * order and count, as set up in init.
     */
    private void changePage() {
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                int position = mTabHost.getCurrentTab();
                viewPage.setCurrentItem(position);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The basket dialog gets the activity's live order item collection and is shown through
        // the child fragment manager with an empty tag.
        if (view == imgBack) dismiss();
        else if (view == lnBasket)
            new BasketDialog(activity.orderItems).show(getChildFragmentManager(), "");
    }

    /**
     * Returns the shared list itself, not a copy, so removing from it affects the tracking for
     * every caller.
     */
    public static List<StoreDialog> getInstances() {
        return instances;
    }

    /**
     * Supplies the pager's pages. Position 0 is the menu, position 1 is reviews when the branch
     * has them and info otherwise, and position 2 is info. getCount keeps position 2 out of range
     * when there are no reviews, so the final null return is not reached for any position the
     * pager asks for.
     */
    private class StoreDialogAdapter extends FragmentPagerAdapter {

        public StoreDialogAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // getItem builds a new fragment, and FragmentPagerAdapter calls it only when
                    // no fragment for that position is already held by the fragment manager.
                    return new FragmentMenuStore(branch, activity.company);
                case 1:
                    if (branch != null && branch.getHasReviews()) {
                        // count and numberStar reach the reviews page as they are, so they are
                        // null here when the dialog was built without them.
                        return new FragmentReviewStore(branch, activity.company, count, numberStar);
                    } else {
                        return new FragmentInfoStore(branch, activity.company);
                    }
                case 2:
                    return new FragmentInfoStore(branch, activity.company);
            }
            return null;
        }

        @Override
        public int getCount() {
            if (branch != null && branch.getHasReviews()) {
                return 3;
            } else {
                return 2;
            }
        }
    }
}
