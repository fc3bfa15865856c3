package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;

import com.norlarex.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

/**
 * Onboarding page 3 of 5; its button moves the pager to the next page.
 */
@SuppressLint("ValidFragment")
public class FragmentLandingPage3 extends FragmentLandingPage1 {

    public FragmentLandingPage3() {
        this(null);
    }

    public FragmentLandingPage3(LandingPageActivity activity) {
        super(activity, R.string.landing_title_3, R.string.landing_text_3);
    }
}
