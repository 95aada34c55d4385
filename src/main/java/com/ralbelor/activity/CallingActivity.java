/*
 * Hosts a web page for calls in a WebView, titled and addressed by the TITLE and URL intent
 * extras. The WebView runs JavaScript with DOM storage and third-party cookies. It grants camera
 * and microphone requests only to pages with the same origin as the opening URL. It also
 * intercepts navigation: a "ralbelor" scheme link whose first path segment is "logout" closes the
 * screen, and a host containing "videochat" is handed to Util.openVideoChat before closing. onStop
 * asks the page to stop its local media stream.
 */
package com.ralbelor.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralbelor.R;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CallingActivity extends BaseActivity {
    public static final String TITLE = "title";
    public static final String URL = "url";

    private WebView webView;
    /**
     * This ProgressBar hides the inherited ProgressDialog field of the same name. showLoading and
     * hideLoading in BaseActivity still act on the dialog, not on this bar.
     */
    private ProgressBar pgbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);

        webView = findViewById(R.id.webView);
        pgbLoading = findViewById(com.ralbelor.dermutopia.R.id.pgbLoading);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Settings are applied before the clients below are set, so the WebViewClient
            // installed inside this call is replaced by the one set further down.
            setUpWebViewDefaults(webView);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the page this screen was opened on (its scheme, host and port) gets
                        // the camera and microphone; pages of other origins are refused.
                        Uri page = Uri.parse(getIntent().getStringExtra(URL));
                        // getAuthority includes the port and the comparison is exact. A page URL
                        // with an explicit port and an origin without one count as different and
                        // are denied.
                        Uri origin = request.getOrigin();
                        if (origin != null && TextUtils.equals(origin.getScheme(), page.getScheme())
                                && TextUtils.equals(origin.getAuthority(), page.getAuthority())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pgbLoading != null) {
                    pgbLoading.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Returning true stops the WebView from loading the URL. Any other ralbelor
                // action, or any other URL, returns false and loads normally.
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("ralbelor")) {
                    String action = uri.getPathSegments().get(0);
                    if (action.equals("logout")) {
                        finish();
                        return true;
                    }
                } else if (uri.getHost() != null && uri.getHost().contains("videochat")) {
                    Util.openVideoChat(CallingActivity.this, url);
                    finish();
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        // Loaded after both clients are set, so the first page already gets the permission and
        // navigation handling.
        webView.loadUrl(intent.getStringExtra(URL));
    }

    @Override
    protected void initActionBar() {
        // Runs inside BaseActivity.onCreate, before this class's onCreate body, so it uses only
        // the intent.
        super.initActionBar();
        Intent intent = getIntent();
        setActionBarTitle(intent.getStringExtra(TITLE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The script does anything only if the page set window.localStream; it stops that stream
        // when the screen leaves the foreground.
        webView.evaluateJavascript("if(window.localStream){window.localStream.stop();}",null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Enable pinch to zoom without the zoom buttons
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);

        // Hide the zoom controls
        settings.setDisplayZoomControls(false);

        // Enable remote debugging via chrome://inspect, in debuggable builds only
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // We set the WebViewClient to ensure links are consumed by the WebView rather
        // than passed to a browser if it can
        webView.setWebViewClient(new WebViewClient());

        // Enables third-party cookies for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * Tries Chrome first, then any app that can view the URI. Returns true once an activity
     * starts, or false after reporting to Crashlytics when both attempts throw.
     */
    private boolean openBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage("com.android.chrome");
            startActivity(intent);
            return true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                return true;
            } catch (Exception e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        }
        return false;
    }

    @Override
    protected int getActionBarLayout() {
        // Read by BaseActivity during super.onCreate when it builds the bar.
        return R.layout.actionbar_questionnaire;
    }

}
