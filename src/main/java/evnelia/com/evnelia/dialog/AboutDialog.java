/*
 * Shows a menu dialog with three rows, each of which opens another dialog on top, and a back image
 * that closes this one. After the view is inflated, init looks up the views and registers this
 * fragment as the single click listener for all four of them. onClick then tells the views apart
 * by identity. Each nested dialog is shown through the child fragment manager, so it belongs to
 * this fragment rather than to the activity.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlarex.R;

import evnelia.com.evnelia.activity.MainActivity;

public class AboutDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;

    //Views
    private FrameLayout frTitle;
    private ImageView imgBack;
    private LinearLayout lnAboutUs, lnTermsConditions, lnPrivacyPolicy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework builds the Dialog after onCreate, so setting the style here takes effect;
        // the theme is read when the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
        // getDialog() is null when the fragment is used as a plain embedded fragment, and then
        // there is no window to animate.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the dialog is ever hosted by an activity other
        // than MainActivity.
        activity = (MainActivity) getActivity();
        // attachToRoot is false because DialogFragment places the returned view in its dialog
        // itself.
        View view = inflater.inflate(R.layout.dialog_about, container, false);
        //initialize
        init(view);
        return view;
    }

    private void init(View view) {
        //Views
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        lnAboutUs = view.findViewById(R.id.ln_about_us);
        lnTermsConditions = view.findViewById(R.id.ln_terms_conditions);
        lnPrivacyPolicy = view.findViewById(R.id.ln_privacy_policy);

        //Listeners
        imgBack.setOnClickListener(this);
        lnAboutUs.setOnClickListener(this);
        lnTermsConditions.setOnClickListener(this);
        lnPrivacyPolicy.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The comparison is by reference against the fields set in init, so a view not registered
        // there never matches any branch.
        if (view == imgBack) {
            dismiss();
        } else if (view == lnAboutUs) {
            AboutUsDialog dialog = new AboutUsDialog();
            // Child fragments are torn down together with their parent, so closing this dialog
            // also removes any nested dialog it opened.
            dialog.show(getChildFragmentManager(), "");
        } else if (view == lnTermsConditions) {
            TermsAndConditionsDialog dialog = new TermsAndConditionsDialog();
            dialog.show(getChildFragmentManager(), "");
        } else if (view == lnPrivacyPolicy) {
            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
            dialog.show(getChildFragmentManager(), "");
        }
    }
}
