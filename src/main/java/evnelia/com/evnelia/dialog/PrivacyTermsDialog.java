/*
 * Shows a full-screen legal menu with four rows (terms and conditions, privacy policy, cookies
 * policy and EULA) and a back arrow. onCreateView inflates the layout and hands it to init, which
 * finds the views and registers this fragment as the one click listener for all of them. onClick
 * tells the views apart by identity. The arrow dismisses the dialog, and each row opens a new
 * PrivacyTermsDetailDialog carrying that document's code.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlarex.R;

import evnelia.com.evnelia.activity.MainActivity;

@SuppressLint("ValidFragment")
public class PrivacyTermsDialog extends DialogFragment implements View.OnClickListener{
    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private LinearLayout lnTermsConditions, lnPrivacyPolicy, lnCookiesPolicy, lnEULA;

    public PrivacyTermsDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app dialog theme. setStyle has to run here in onCreate, before the dialog is
        // built, or the style does not take effect.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
        // getDialog() is null when the fragment is used as a plain embedded fragment, so the fade
        // animation is set only when it is shown as a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_privacy_terms, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        lnTermsConditions = view.findViewById(R.id.ln_terms_conditions);
        lnPrivacyPolicy = view.findViewById(R.id.ln_privacy_policy);
        lnCookiesPolicy = view.findViewById(R.id.ln_cookies_policy);
        lnEULA = view.findViewById(R.id.ln_eula);

        imgBack.setOnClickListener(this);
        lnTermsConditions.setOnClickListener(this);
        lnPrivacyPolicy.setOnClickListener(this);
        lnCookiesPolicy.setOnClickListener(this);
        lnEULA.setOnClickListener(this);

        if ("XIONGMAO".equals("HALALESSEN")){
            lnEULA.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack){
            this.dismiss();
        } else if (view == lnTermsConditions){
            // Codes 1 to 4 pick the document in the detail dialog: 1 terms, 2 privacy, 3 cookies,
            // 4 EULA. Each tap builds a new instance on the parent fragment manager with an empty
            // tag, so repeated taps stack dialogs.
            PrivacyTermsDetailDialog dialog = new PrivacyTermsDetailDialog(1);
            dialog.show(getFragmentManager(), "");
        } else if (view == lnPrivacyPolicy){
            PrivacyTermsDetailDialog dialog = new PrivacyTermsDetailDialog(2);
            dialog.show(getFragmentManager(), "");
        } else if (view == lnCookiesPolicy){
            PrivacyTermsDetailDialog dialog = new PrivacyTermsDetailDialog(3);
            dialog.show(getFragmentManager(), "");
        } else if (view == lnEULA){
            PrivacyTermsDetailDialog dialog = new PrivacyTermsDetailDialog(4);
            dialog.show(getFragmentManager(), "");
        }
    }
}
