/*
 * Shows one of four legal documents in a web view under a matching title; the document is chosen
 * by the type passed to the constructor. type survives recreation through the saved-state bundle.
 * onCreateView runs setData to fill the four URL fields before init, which reads them, so that
 * order must be kept. The inner WebViewClient keeps navigation inside the web view and hides the
 * progress bar when a page finishes.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlarex.R;

import evnelia.com.evnelia.activity.MainActivity;

@SuppressLint("ValidFragment")
public class PrivacyTermsDetailDialog extends DialogFragment implements View.OnClickListener {
    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvTitle;
    private WebView webView;
    private MainActivity activity;
    /**
     * 1 is terms and conditions, 2 privacy policy, 3 cookies policy and 4 EULA; any other value
     * loads no page and leaves the title as the layout set it.
     */
    private int type;
    /**
     * The URL fields stay empty until setData runs, which happens in every onCreateView.
     */
    private String TERMS_CONDITIONS = "";
    private String PRIVACY_POLICY = "";
    private String COOKIES_POLICY = "";
    private String EULA = "";
    private ProgressBar pbar;

    public PrivacyTermsDetailDialog() {
    }

    public PrivacyTermsDetailDialog(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument constructor leaves type at 0 when the framework recreates the fragment,
        // so the value written in onSaveInstanceState is read back here; the current type is kept
        // if the key is missing.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type", type);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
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
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.dialog_terms_conditions, container, false);
        // setData must run before init, because init loads whichever URL field the type picks.
        setData();
        init(v);
        return v;
    }

    private void setData() {
        // Defaults are set first; each following block replaces all four URLs when the build's
        // client label matches, and a later match overrides an earlier one.
        TERMS_CONDITIONS = "https://online.shop-portal.example/termsandconditions?companyId=21";
        PRIVACY_POLICY = "https://online.shop-portal.example/privacypolicy?companyId=21";
        COOKIES_POLICY = "https://online.shop-portal.example/cookiepolicy?companyId=21";
        EULA = "https://online.shop-portal.example/eula?companyId=21";
        if ("CLIENT ALPHA".equals("CLIENT MIKE") || "CLIENT ALPHA".equals("CLIENT NOVEMBER")) {
            TERMS_CONDITIONS = "https://onlineorders.partner-one.example/termsandconditions?companyId=21";
            PRIVACY_POLICY = "https://onlineorders.partner-one.example/privacypolicy?companyId=21";
            COOKIES_POLICY = "https://onlineorders.partner-one.example/cookiepolicy?companyId=21";
            EULA = "https://onlineorders.partner-one.example/eula?companyId=21";
        }
        if ("CLIENT ALPHA".equals("CLIENT JULIET")) {
            TERMS_CONDITIONS = "https://www.partner-two.example/termsandconditions";
            PRIVACY_POLICY = "https://www.partner-two.example/privacypolicy";
            COOKIES_POLICY = "https://www.partner-two.example/cookiepolicy";
            EULA = "https://www.partner-two.example/eula";
        }
        if ("CLIENT ALPHA".equals("CLIENT OSCAR")) {
            TERMS_CONDITIONS = "https://www.partner-three.example/termsandconditions";
            PRIVACY_POLICY = "https://www.partner-three.example/privacypolicy";
            COOKIES_POLICY = "https://www.partner-three.example/cookiepolicy";
            EULA = "https://www.partner-three.example/eula";
        }
        if ("CLIENT ALPHA".equals("CLIENT ECHO")) {
            TERMS_CONDITIONS = "https://www.partner-four.example/termsandconditions";
            PRIVACY_POLICY = "https://www.partner-four.example/privacypolicy";
            COOKIES_POLICY = "https://www.partner-four.example/cookiepolicy";
            EULA = "https://www.partner-four.example/eula";
        }
        if ("CLIENT ALPHA".equals("CLIENT KILO")) {
            TERMS_CONDITIONS = "https://www.partner-five.example/termsandconditions";
            PRIVACY_POLICY = "https://www.partner-five.example/privacypolicy";
            COOKIES_POLICY = "https://www.partner-five.example/cookiepolicy";
            EULA = "https://www.partner-five.example/eula";
        }
        if ("CLIENT ALPHA".equals("CLIENT PAPA")) {
            TERMS_CONDITIONS = "http://www.partner-six.example/termsandconditions";
            PRIVACY_POLICY = "http://www.partner-six.example/privacypolicy";
            COOKIES_POLICY = "http://www.partner-six.example/cookiepolicy";
            EULA = "http://www.partner-six.example/eula";
        }
        if ("CLIENT ALPHA".equals("CLIENT QUEBEC")) {
            TERMS_CONDITIONS = "https://www.partner-seven.example/nutzungsbedingungen";
            PRIVACY_POLICY = "https://www.partner-seven.example/datenschutzerklarung";
            COOKIES_POLICY = "https://www.partner-seven.example/cookierichtlinien";
            EULA = "https://www.partner-seven.example/eula";
        }
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        webView = (WebView) view.findViewById(R.id.webview);
        pbar = (ProgressBar) view.findViewById(R.id.progressBar1);
        imgBack.setOnClickListener(this);
        // Each branch sets the custom client before loading, so the progress bar is hidden once
        // the page finishes.
        if(type == 1) {
            tvTitle.setText(getResources().getString(R.string.terms_conditions));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(TERMS_CONDITIONS);
        } else if(type == 2) {
            tvTitle.setText(getResources().getString(R.string.privacy_policy));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(PRIVACY_POLICY);
        } else if(type == 3) {
            tvTitle.setText(getResources().getString(R.string.cookies_policy));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(COOKIES_POLICY);
        } else if(type == 4) {
            tvTitle.setText(getResources().getString(R.string.eula));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(EULA);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        }
    }

    /**
     * An inner, non-static class, so it can reach pbar of the enclosing dialog.
     */
    public class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this view and returning true keeps navigation inside the dialog
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hidden after the first finished page; nothing shows it again for links followed
            // later.
            pbar.setVisibility(View.GONE);
        }
    }
}
