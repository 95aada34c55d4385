/*
 * The work runs in two steps. doInBackground runs off the main thread and catches every failure
 * into the exception field, returning null. onPostExecute then runs on the main thread and hands
 * the list and that exception to the listener together. The listener has to be set before the task
 * ends, because a task without one drops the result.
 */
package com.ralbelor.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.activeandroid.ActiveAndroid;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Notification;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the first page of the logged-in user's notifications from the server (POST
 * api/notifications with the access token) and stores them as Notification rows. The listener gets
 * the stored notifications, or the exception that stopped the load.
 */
public class LoadNotificationTask extends AsyncTask<Void, Void, List<Notification>> {
    /**
     * Only page 1 with up to 20 items is ever asked for, so older notifications are not fetched
     * here.
     */
    private static final int PAGE = 1;
    private static final int LIMIT = 20;

    private final Context context;
    private final boolean unread;
    private OnLoadNotificationListener onLoadNotificationListener;
    /**
     * This is written in doInBackground and read in onPostExecute. It stays null when the load
     * succeeds.
     */
    private Exception exception;

    public interface OnLoadNotificationListener {
        void onCompleted(List<Notification> notifications, Exception e);
    }

    /**
     * unread: only the notifications not read yet.
     */
    public LoadNotificationTask(Context context, boolean unread) {
        // The application context keeps the task from holding on to an activity while the request
        // runs.
        this.context = context.getApplicationContext();
        this.unread = unread;
    }

    public void setOnLoadNotificationListener(OnLoadNotificationListener onLoadNotificationListener) {
        this.onLoadNotificationListener = onLoadNotificationListener;
    }

    @Override
    protected List<Notification> doInBackground(Void... voids) {
        try {
            String token = UserInfo.getAccessToken();
            // A missing token throws into the catch below, so the listener gets a null list and an
            // IllegalStateException.
            if (token == null) {
                throw new IllegalStateException("no access token");
            }
            RequestBody body = new FormBody.Builder()
                    .add("page", String.valueOf(PAGE))
                    .add("limit", String.valueOf(LIMIT))
                    .add("unread", unread ? "1" : "0")
                    .build();
            Request request = new Request.Builder()
                    .url(ActivityUtil.getCustomerUrl(context) + "api/notifications")
                    .header("x-access-token", token)
                    .post(body)
                    .build();
            JSONArray data;
            // try-with-resources closes the response even when one of the checks inside throws.
            try (Response response = NetworkUtil.okHttpClient().newCall(request).execute()) {
                // A reply outside 2xx becomes an IOException with the status, e.g. "HTTP 500".
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                JSONObject json = new JSONObject(response.body().string());
                // A missing or false "success" counts as failure, and the server's "error" text is
                // used when it has one.
                if (!json.optBoolean("success")) {
                    throw new IOException(json.optString("error", "notifications not loaded"));
                }
                // optJSONArray gives null when "data" is absent or not an array, and the loop
                // guard then yields an empty list.
                data = json.optJSONArray("data");
            }
            List<Notification> notifications = new ArrayList<>();
            // The saves share one transaction. If a parse or a save throws, endTransaction runs
            // without setTransactionSuccessful, no rows are kept, and the exception reaches the
            // outer catch.
            ActiveAndroid.beginTransaction();
            try {
                for (int i = 0; data != null && i < data.length(); i++) {
                    // fromJson reuses the stored row with the same notification_id, so loading
                    // again updates rows instead of duplicating them.
                    Notification notification = Notification.fromJson(data.getJSONObject(i));
                    notification.save();
                    notifications.add(notification);
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            return notifications;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Notification> notifications) {
        if (onLoadNotificationListener != null) {
            onLoadNotificationListener.onCompleted(notifications, exception);
        }
    }
}
