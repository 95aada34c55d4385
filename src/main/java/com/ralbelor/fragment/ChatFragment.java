/*
 * Hosts the chat page in the shared web view. It loads the chat URL supplied by the application
 * instead of a relative path, does not load automatically and does not require login.
 */
package com.ralbelor.fragment;

import android.util.Log;

import com.ralbelor.ClickApplication;
import com.ralbelor.helper.TrackingHelper;

public class ChatFragment extends BaseWebFragment {

    @Override
    protected boolean autoLoad() {
        return false;
    }

    @Override
    protected String getRelativeUrl() {
        return null;
    }

    @Override
    protected String getUrl() {
        return ClickApplication.getChatUrl();
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    /***
     * Clears the chat page shown in the webView
     */
    public void clearSession() {
        Log.i("ChatFragment", "clearSession");
        try {
            if (mWebView == null) {
                return;
            }

            // Removes the page's root element through JavaScript, blanking what is shown without
            // reloading; with no web view the method returns early, and any error is only printed.
            String clearSessionJS = "document.documentElement.remove();";
            mWebView.evaluateJavascript(clearSessionJS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Chat", ChatFragment.class);
    }
}
