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
 * Onboarding page 3 of 5; its button moves the pager to the next page.
 */
@SuppressLint("ValidFragment")
public class FragmentLandingPage3 extends Fragment implements View.OnClickListener {
    private LandingPageActivity activity;

    public FragmentLandingPage3(LandingPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_landing_page, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        tvTitle.setText(getResources().getString(R.string.landing_title_3));
        tvMessage.setText(getResources().getString(R.string.landing_text_3));
        btnNext.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        activity.nextViewPager();
    }
}
