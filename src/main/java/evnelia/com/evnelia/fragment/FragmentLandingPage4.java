package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;

import com.norlarex.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

/**
 * Onboarding page 4 of 5; its button moves the pager to the next page.
 */
@SuppressLint("ValidFragment")
public class FragmentLandingPage4 extends FragmentLandingPage1 {

    public FragmentLandingPage4() {
        this(null);
    }

    public FragmentLandingPage4(LandingPageActivity activity) {
        super(activity, R.string.landing_title_4, R.string.landing_text_4);
    }
}
