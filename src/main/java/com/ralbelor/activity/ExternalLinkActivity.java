package com.ralbelor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;

import java.util.List;

/**
 * A web page (privacy policy, terms, forgot password, register ...). Extras: "external_link" (the
 * URL) and "external_link_title".
 *
 * A page hands credentials back to the app (the register page, started for a result by
 * BaseAppHandler.openRegisterScreen) by opening ralbelor:///registered?username=U&password=P,
 * in the app's own ralbelor:// scheme as the portal's pages do (BaseWebFragment): the activity
 * then finishes with RESULT_OK and "ralbelor.Username" / "ralbelor.Password", which the login
 * screen signs in with.
 */
public class ExternalLinkActivity extends BaseActivity {
    public static final String EXTERNAL_LINK = "external_link";
    public static final String EXTERNAL_LINK_TITLE = "external_link_title";

    private WebView webView;
    private ProgressBar pgbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_link);
        webView = findViewById(R.id.externalLink_webView);
        pgbLoading = findViewById(R.id.externalLink_pgbLoading);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new LinkWebViewClient());
        String link = getIntent().getStringExtra(EXTERNAL_LINK);
        // the app's own pages (privacy policy, terms, info) are paths on the customer's server
        if (Uri.parse(link).getScheme() == null) {
            link = getString(R.string.url_format, ActivityUtil.getCustomerId(this), link);
        }
        webView.loadUrl(link);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getIntent().getStringExtra(EXTERNAL_LINK_TITLE));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    private class LinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if ("ralbelor".equalsIgnoreCase(uri.getScheme())) {
                List<String> segments = uri.getPathSegments();
                if (!segments.isEmpty() && "registered".equals(segments.get(0))) {
                    Intent result = new Intent();
                    result.putExtra("ralbelor.Username", uri.getQueryParameter("username"));
                    result.putExtra("ralbelor.Password", uri.getQueryParameter("password"));
                    setResult(RESULT_OK, result);
                    finish();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pgbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pgbLoading.setVisibility(View.GONE);
        }
    }
}
