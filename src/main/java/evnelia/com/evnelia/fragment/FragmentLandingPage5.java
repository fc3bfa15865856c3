/*
 * Final onboarding page: it reuses the page layout with its own strings and relabels the button.
 * Instead of advancing the pager, the button opens MainActivity and finishes the onboarding
 * activity.
 */
package evnelia.com.evnelia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlarex.R;

import evnelia.com.evnelia.activity.LandingPageActivity;
import evnelia.com.evnelia.activity.MainActivity;

/**
 * Last onboarding page; its button starts the app's main screen and closes the onboarding.
 */
@SuppressLint("ValidFragment")
public class FragmentLandingPage5 extends FragmentLandingPage1 {

    public FragmentLandingPage5() {
        this(null);
    }

    public FragmentLandingPage5(LandingPageActivity activity) {
        super(activity, R.string.landing_title_5, R.string.landing_text_5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super sets activity to the host, which onClick needs, and builds the view whose button
        // is relabelled next.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((Button) view.findViewById(R.id.btn_next)).setText(getResources().getString(R.string.landing_start));
        return view;
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(activity, MainActivity.class));
        // Finishing removes the onboarding from the back stack, so Back from the main screen does
        // not return to it.
        activity.finish();
    }
}
