/*
 * Shows one onboarding page: the title and text string resources given to the constructor are set
 * on the shared page layout, and the button asks the host LandingPageActivity for the next pager
 * page. Subclasses pass their own ids through the protected constructor and may override
 * onCreateView and onClick.
 */
package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlarex.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

/**
 * Onboarding page 1 of 5, and the form of the others: a title, a text and a button that moves the
 * pager to the next page.
 */
@SuppressLint("ValidFragment")
public class FragmentLandingPage1 extends Fragment implements View.OnClickListener {
    /**
     * Replaced in onCreateView by the host activity, so a page recreated through a no-arg
     * constructor, where this starts null, still has one; onClick relies on that.
     */
    protected LandingPageActivity activity;
    /**
     * Not kept in saved state; a recreated page gets its ids again from its own no-arg
     * constructor.
     */
    private int titleId;
    private int textId;

    public FragmentLandingPage1() {
        this(null, R.string.landing_title_1, R.string.landing_text_1);
    }

    public FragmentLandingPage1(LandingPageActivity activity) {
        this(activity, R.string.landing_title_1, R.string.landing_text_1);
    }

    protected FragmentLandingPage1(LandingPageActivity activity, int titleId, int textId) {
        this.activity = activity;
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a LandingPageActivity, or this cast throws ClassCastException.
        activity = (LandingPageActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_landing_page, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        tvTitle.setText(getResources().getString(titleId));
        tvMessage.setText(getResources().getString(textId));
        btnNext.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        activity.nextViewPager();
    }
}
