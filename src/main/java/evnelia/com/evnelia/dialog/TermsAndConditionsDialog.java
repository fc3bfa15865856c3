/*
 * Loads the page at Constants.TERMS_AND_CONDITIONS into the WebView once, in onCreateView. A
 * WebViewClient hides the progress bar when the page finishes, and the back arrow dismisses the
 * dialog.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;

/**
 * Shows the terms and conditions page in a WebView, with a spinner until it has loaded.
 */
public class TermsAndConditionsDialog extends DialogFragment implements View.OnClickListener {
    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvTitle;
    private WebView webView;
    private ProgressBar pbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is built so that it takes DialogStyle.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Fade animations need the dialog's window, which exists by onStart. The check covers
            // an embedded fragment that has no dialog.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_terms_conditions, container, false);
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        webView = (WebView) v.findViewById(R.id.webview);
        pbar = (ProgressBar) v.findViewById(R.id.progressBar1);
        tvTitle.setText(getResources().getString(R.string.terms_conditions));
        // With a client set, links followed inside the page load in this WebView. onPageFinished
        // can fire more than once, for example on redirects, and hiding the spinner again does no
        // harm.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbar.setVisibility(View.GONE);
            }
        });
        // Called after the client is set, so this first load reports to it.
        webView.loadUrl(Constants.TERMS_AND_CONDITIONS);
        imgBack.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        }
    }
}
