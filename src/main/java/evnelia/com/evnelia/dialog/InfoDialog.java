/*
 * Shows a store's details in a dialog. A ViewPager holds an info page and, when the branch has
 * reviews, a reviews page, while a FragmentTabHost above it serves only as the tab strip and is
 * kept in step with the pager through two listeners. A basket bar sums the host activity's order
 * items into an item count and a formatted total, and opens the basket dialog when tapped. Each
 * instance registers itself in a static list in onCreate and removes itself on detach or destroy,
 * and the branch and review figures are saved as state so a recreated dialog can rebuild its
 * pages.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.norlarex.R;

import java.util.ArrayList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.fragment.FragmentReviewStore;
import evnelia.com.evnelia.util.Util;

/**
 * Built through constructors that take the branch rather than arguments; after the system
 * recreates the fragment, branch, count and numberStar come back from the saved state.
 */
@SuppressLint("ValidFragment")
public class InfoDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private FragmentTabHost mTabHost;
    /**
     * Shared by all instances and exposed by getInstances; it holds each dialog from onCreate
     * until onDetach or onDestroy.
     */
    private static List<InfoDialog> instances;
    private ViewPager viewPage;
    private InfoAdapter infoAdapter;
    private Branch branch;
    private ImageView imgBack;
    private LinearLayout lnBasket;
    private TextView tvAmountBasket, tvBasket;
    private Double numberStar;
    private Integer count;

    static {
        instances = new ArrayList<>();
    }

    public InfoDialog(){}
    public InfoDialog(Branch branch) {
        this.branch = branch;
    }
    public InfoDialog(Branch branch,Integer count,Double numberStar) {
        this.branch = branch;
        this.count=count;
        this.numberStar=numberStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
        // The system recreates the dialog through the empty constructor; its store comes back from
        // the saved state.
        if (branch == null && savedInstanceState != null) {
            // The branch comes back from the JSON written by Gson in onSaveInstanceState; count
            // and numberStar are boxed values and may come back null.
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            count = (Integer) savedInstanceState.getSerializable("count");
            numberStar = (Double) savedInstanceState.getSerializable("numberStar");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("branch", new Gson().toJson(branch));
        outState.putSerializable("count", count);
        outState.putSerializable("numberStar", numberStar);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal also happens in onDetach; List.remove on an absent element just returns false,
        // so the second call changes nothing.
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_info, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so activity and the basket views set in init already exist;
        // changePage likewise needs viewPage and mTabHost from init.
        setBasket();
        changePage();
    }

    public void setBasket() {
        // Each item adds product price times quantity, then for each option adds the option price
        // times quantity, or, when getOption() is null, the product price times quantity again.
        // Example: price 10, quantity 2 and one option priced 1.5 give 20 + 3 = 23.
        double totalPrice = 0;
        for (int i = 0; i < activity.orderItems.size(); i++) {
            OrderItem orderItem = (OrderItem) activity.orderItems.toArray()[i];
            totalPrice += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
            for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                OrderItemOption orderitemoption=(OrderItemOption)orderItem.getOrderItemOptions().toArray()[j];
                if(orderitemoption.getOption()!=null) {
                    totalPrice=totalPrice+ (orderitemoption.getOption().getPrice().doubleValue() * orderItem.getQuantity());
                }else{
                    totalPrice+=orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
                }
            }
        }
        // The item count is the sum of quantities, not the number of lines: quantities 2 and 3
        // show 5.
        int count = 0;
        for (OrderItem orderItem1 : activity.orderItems) {
            count += orderItem1.getQuantity();
        }
        tvAmountBasket.setText(count + "");
        if ("SAMPLE KITCHEN".equals("DEMO CHICKEN")) {
            tvAmountBasket.setText("" + Util.toPersianNumber(String.valueOf(count)));
        }

        tvBasket.setText(Util.convertStringCurrencyFomatter(activity.company, totalPrice));
    }

    private void init(View view) {
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        // The child fragment manager is used so that the pager's pages belong to this dialog
        // rather than to the activity.
        infoAdapter = new InfoAdapter(getChildFragmentManager());
        viewPage = (ViewPager) view.findViewById(R.id.pager);
        if (branch.getHasReviews()) {
            viewPage.setOffscreenPageLimit(1);
        } else viewPage.setOffscreenPageLimit(0);
        viewPage.setAdapter(infoAdapter);
        viewPage.setCurrentItem(0);

        mTabHost = (FragmentTabHost) view.findViewById(R.id.tabs);
        // Each tab's content is a plain Fragment; the visible pages come from the ViewPager, and
        // the tab host only supplies clickable indicators.
        mTabHost.setup(getActivity(), getChildFragmentManager());
        mTabHost.addTab(mTabHost.newTabSpec("tab1")
                        .setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_info))),
                Fragment.class, null);
        if (branch.getHasReviews()) {
            mTabHost.addTab(mTabHost.newTabSpec("tab2")
                            .setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_reviews))),
                    Fragment.class, null);
        } else {
            // With a single page there is nothing to switch between, so the tab strip is hidden;
            // getCount returns 1 in the same case.
            mTabHost.setVisibility(View.GONE);

        }


        // Brand-specific fonts
        if ("SAMPLE KITCHEN".equals("DEMO BAKERY")) {
            Util.overrideFonts(activity, view);
        }

        if ("SAMPLE KITCHEN".equals("DEMO TRATTORIA")) {
            Util.overrideFontsBodoni(activity, view);
        }

        if ("SAMPLE KITCHEN".equals("DEMO BISTRO")) {
            Util.overrideFontsBaskerville(activity, view);
        }
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == lnBasket) {
            // A new BasketDialog is shown over this one with the activity's current order items.
            new BasketDialog(activity.orderItems).show(getChildFragmentManager(), "");
        }
    }

    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        tv.setTextSize(14);
        return view;
    }


    private void changePage() {
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping selects the matching tab and tapping a tab moves the pager, keeping the
                // tab index equal to the page position; this depends on the tabs being added in
                // page order.
                mTabHost.setCurrentTab(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // set current page when user clicks a tab
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                viewPage.setCurrentItem(mTabHost.getCurrentTab());
            }
        });
    }

    /**
     * Returns the live static list, not a copy, so callers see dialogs as they are added and
     * removed.
     */
    public static List<InfoDialog> getInstances() {
        return instances;
    }

    private class InfoAdapter extends FragmentPagerAdapter {

        public InfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are built from the current branch and company whenever the adapter needs them;
            // position 1 is reached only when getCount returns 2.
            switch (position) {
                case 0:
                    return new FragmentInfoStore(branch, activity.company);
                case 1:
                    return new FragmentReviewStore(branch, activity.company,count,numberStar);
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {

            return (branch.getHasReviews()) ? 2 : 1;
        }
    }
}
