/*
 * Shows one URL, given when the fragment is created, in a WebView and switches between a loading
 * spinner, the page, and an error message with a retry button. newInstance stores the URL in the
 * arguments. onViewCreated binds the views, sets up the WebView with LoadingWebViewClient and
 * starts the first load. The retry button runs the same load again. loadUrl and the client
 * callbacks share the hasError flag: an error sets it and shows the error views, and
 * onPageFinished reveals the page only while the flag is still false.
 */
package com.ralbelor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.dermutopia.R;

public class WebViewFragment extends BaseFragment {
    @BindView(com.ralbelor.R.id.webView)
    WebView webView;

    @BindView(R.id.pgbLoading) ProgressBar pgbLoading;
    @BindView(R.id.tvError) TextView tvError;
    @BindView(R.id.btnRetry) Button btnRetry;
    /**
     * Cleared at the start of each loadUrl and set by onError. It stops a finish callback that
     * follows an error from hiding the error views again.
     */
    private boolean hasError;
    /**
     * The "url" key must match the one loadUrl reads, and setting the arguments here is what keeps
     * getArguments() non-null there.
     */
    public static WebViewFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.ralbelor.R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must happen before any of the view fields below are used, or they are still
        // null.
        ButterKnife.bind(this, view);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is installed before loadUrl so that the callbacks of the first load reach it.
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        loadUrl();
        btnRetry.setOnClickListener(v -> loadUrl());
    }

    private void loadUrl() {
        // webView visibility is not restored here, so after an error the page stays GONE until
        // onPageFinished runs with hasError still false.
        hasError = false;
        pgbLoading.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        webView.loadUrl(getArguments().getString("url"));
    }

    class LoadingWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Any error reported for the load switches to the error state, whichever resource it
            // came from.
            onError();
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            // Only the page itself failing is an error; a failed image or favicon leaves it shown.
            if (webResourceRequest.isForMainFrame()) onError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Repeats the loading state for navigations that start without loadUrl, such as links
            // followed inside the page.
            pgbLoading.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!hasError) {
                webView.setVisibility(View.VISIBLE);
                pgbLoading.setVisibility(View.GONE);
                tvError.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the page and spinner and shows the message and retry button. Setting hasError
         * first keeps a later onPageFinished from undoing this.
         */
        private void onError() {
            hasError = true;
            webView.setVisibility(View.GONE);
            pgbLoading.setVisibility(View.GONE);
            tvError.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
        }
    }
}
