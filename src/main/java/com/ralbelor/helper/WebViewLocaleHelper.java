package com.ralbelor.helper;

import android.app.Activity;
import android.webkit.WebView;

import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;

/**
 * The first WebView made in a process sets the resources' locale back to the system's language
 * (Android 7 and later). The workaround makes that first WebView at once, then applies the app's
 * language again, before the screen shows its texts and web tabs.
 */
public class WebViewLocaleHelper {
    private final Activity activity;

    public WebViewLocaleHelper(Activity activity) {
        this.activity = activity;
    }

    public void implementWorkaround() {
        new WebView(activity).destroy();
        String language = UserInfo.getLanguage();
        ClickApplication.applyLanguage(activity, language);
        ClickApplication.applyLanguage(activity.getApplicationContext(), language);
    }
}
