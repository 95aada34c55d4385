package com.ralbelor.notification;

import android.app.Activity;
import android.util.Log;

import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.db.model.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a push notification the app was started from (intent extra "custom": the notification as
 * JSON, with the keys of the server's notification list).
 */
public class NotificationHandler {
    private final Activity activity;

    public NotificationHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * The notification is stored (or its stored row updated) and opened; BaseAppHandler then marks
     * it read.
     */
    public void openNotification(String customJson) {
        try {
            Notification notification = Notification.fromJson(new JSONObject(customJson));
            BaseAppHandler.getInstance().openNotification(activity, notification);
        } catch (JSONException e) {
            Log.e("Notification", "invalid notification payload: " + customJson, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
