/*
 * Shows a fixed privacy policy web page in a dialog that uses the app's DialogStyle, with a back
 * button that dismisses it.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarex.R;

import evnelia.com.evnelia.activity.MainActivity;

public class PrivacyPolicyDialog extends DialogFragment implements View.OnClickListener {
    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvTitle;
    private WebView webView;
    private MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        if (getDialog() == null) {
            return;
        }
        // The fade animation is set only when a real dialog window exists.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be MainActivity, or the cast throws.
        activity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.dialog_terms_conditions, container, false);
        init(v);
        return v;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        webView = (WebView) view.findViewById(R.id.webview);
        // The title is literal text, and no WebViewClient is set before the page loads.
        tvTitle.setText("Privacy Policy");
        webView.loadUrl("http://www.partner-zero.example/privacypolicy?site_preference=NORMAL");
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The back image is the only view that uses this listener.
        if (view == imgBack) {
            dismiss();
        }
    }
}
