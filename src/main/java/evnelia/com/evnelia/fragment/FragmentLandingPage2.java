package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;

import com.norlarex.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

/**
 * Onboarding page 2 of 5; its button moves the pager to the next page.
 */
@SuppressLint("ValidFragment")
public class FragmentLandingPage2 extends FragmentLandingPage1 {

    public FragmentLandingPage2() {
        this(null);
    }

    public FragmentLandingPage2(LandingPageActivity activity) {
        super(activity, R.string.landing_title_2, R.string.landing_text_2);
    }
}
