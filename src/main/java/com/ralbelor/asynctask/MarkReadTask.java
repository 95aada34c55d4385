/*
 * Sends a background API request to the mark-read notification endpoint, adding the notification
 * ID to the base request parameters, and only logs when the request succeeds.
 */
package com.ralbelor.asynctask;

import android.content.Context;
import android.util.Log;

import com.ralbelor.net.model.BackgroundApiTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MarkReadTask extends BackgroundApiTask {

    private String notificationId;

    public MarkReadTask(Context context, String notificationId) {
        super(context);
        this.notificationId = notificationId;
    }

    @Override
    protected String getApiLink() {
        return "api/mark_read_notification";
    }

    @Override
    protected ArrayList<NameValuePair> getParams() {
        // The base parameters are extended rather than replaced. A null ID still sends the
        // request, just without an "id" parameter.
        ArrayList<NameValuePair> params = super.getParams();
        if (notificationId != null) {
            params.add(new BasicNameValuePair("id", notificationId));
        }
        return params;
    }

    @Override
    protected void onSuccess(JSONObject response) {
        Log.i("Notification","mark read successfully");
    }
}
