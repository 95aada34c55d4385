package com.ralbelor.net;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.cogini.DetachableProgressTask;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.ActivityUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A call of the customer server's api (getApiLink(), relative to its base URL) from a screen: a
 * form POST of getParams() (the user's username and password, plus what a subclass adds), with a
 * progress dialog when a message is given. A JSON reply goes to onSuccess on the main thread; a
 * failure (or an exception thrown by onSuccess) goes to onError.
 */
public abstract class ApiTask extends DetachableProgressTask<String, JSONRequest.Response> {
    private static final String TAG = "ApiTask";

    protected Exception exception;

    public ApiTask(Activity activity) {
        super(activity, 0, 0);
    }

    public ApiTask(Activity activity, String progressMessage) {
        super(activity, null, progressMessage);
    }

    protected abstract String getApiLink();

    protected ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", UserInfo.getUsername()));
        params.add(new BasicNameValuePair("password", UserInfo.getPassword()));
        return params;
    }

    @Override
    protected JSONRequest.Response doInBackground(String... params) {
        try {
            Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(ctx), getApiLink());
            return new JSONRequest(uri, getParams()).go(ctx);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONRequest.Response response) {
        super.onPostExecute(response);
        if (exception == null && response != null) {
            exception = response.exc;
            if (exception == null && response.json == null) {
                exception = new Exception(response.error);
            }
        }
        if (exception == null && response == null) {
            exception = new Exception("no reply from " + getApiLink());
        }
        if (exception != null) {
            onError(exception);
            return;
        }
        try {
            onSuccess(response.json);
        } catch (Exception e) {
            onError(e);
        }
    }

    protected void onSuccess(JSONObject json) throws Exception {
    }

    protected void onError(Exception e) {
        Log.w(TAG, getApiLink() + " failed: " + e);
    }
}
