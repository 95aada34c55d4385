package com.ralbelor.helper;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralbelor.ClickApplication;

/**
 * Analytics events and screen views (Firebase Analytics). Analytics belongs to the app's Firebase
 * project: while no FirebaseApp is initialised (no google-services values in the build, as on a
 * machine without the project) nothing is recorded.
 */
public class TrackingHelper {

    @SafeVarargs
    public static void trackEvent(String name, Pair<String, String>... params) {
        FirebaseAnalytics analytics = analytics();
        if (analytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        for (Pair<String, String> param : params) {
            bundle.putString(param.first, param.second);
        }
        analytics.logEvent(name, bundle);
    }

    @SafeVarargs
    public static void trackScreen(String screenName, Class<?> screenClass, Pair<String, String>... params) {
        FirebaseAnalytics analytics = analytics();
        if (analytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass.getSimpleName());
        for (Pair<String, String> param : params) {
            bundle.putString(param.first, param.second);
        }
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    private static FirebaseAnalytics analytics() {
        ClickApplication app = ClickApplication.getInstance();
        if (FirebaseApp.getApps(app).isEmpty()) {
            return null;
        }
        return FirebaseAnalytics.getInstance(app);
    }
}
