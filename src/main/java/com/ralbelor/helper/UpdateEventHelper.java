package com.ralbelor.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.User;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar events on the customer's server: POST api/events (a page of the user's events changed
 * since a time) and POST api/update_event (create or change one event), with the user's token in
 * the x-access-token header. Replies: {"success":true,"data":{"events":[...]}} and
 * {"success":true,"data":{event}}.
 */
public class UpdateEventHelper {
    private static final String TAG = "UpdateEventHelper";

    /**
     * One page of the user's events changed since from (all of the case's events when caseId is
     * given). Each event is returned new (not saved), for this user.
     *
     * @throws IOException when the server cannot be reached or does not answer success
     */
    public static List<Event> getEvents(Context context, User user, Integer caseId, Date from, int page, int limit)
            throws Exception {
        FormBody.Builder form = new FormBody.Builder()
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .add("from", DateUtil.dateToString(from, "yyyy-MM-dd'T'HH:mm:ssZ"));
        if (caseId != null) {
            form.add("case_id", String.valueOf(caseId));
        }
        JSONObject reply = post(context, "api/events", user.accessToken, form.build());
        JSONArray items = reply.getJSONObject("data").getJSONArray("events");
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            Event event = Event.fromJson(items.getJSONObject(i));
            event.userId = user.userId;
            events.add(event);
        }
        return events;
    }

    /**
     * Sends the event's fields to the server (a new event when it has no server id yet), then stores
     * the server's id and marks the event as sent. On failure the event stays pending for a later
     * try.
     *
     * @return whether the server took the event
     */
    public static boolean updateLocalEvent(Event event) {
        try {
            User user = UserInfo.getUserLoggedIn();
            FormBody.Builder form = new FormBody.Builder();
            if (event.id > 0) {
                form.add("id", String.valueOf(event.id));
            }
            if (event.caseId > 0) {
                form.add("case_id", String.valueOf(event.caseId));
            }
            for (Map.Entry<String, String> field : event.toMap().entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            JSONObject reply = post(ClickApplication.getInstance(), "api/update_event",
                    user != null ? user.accessToken : null, form.build());
            JSONObject data = reply.optJSONObject("data");
            if (data != null && data.optInt("id") > 0) {
                event.id = data.optInt("id");
            }
            event.pendingUpdate = false;
            event.save();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "The event was not sent: " + e);
            event.pendingUpdate = true;
            event.save();
            return false;
        }
    }

    private static JSONObject post(Context context, String path, String accessToken, FormBody body) throws Exception {
        Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(context), path);
        Request.Builder request = new Request.Builder().url(uri.toString()).post(body);
        if (!TextUtils.isEmpty(accessToken)) {
            request.header("x-access-token", accessToken);
        }
        try (Response response = NetworkUtil.okHttpClient().newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!response.isSuccessful() || !json.optBoolean("success")) {
                throw new IOException(path + ": " + json.optString("error", "HTTP " + response.code()));
            }
            return json;
        }
    }
}
