package com.ralbelor.net.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralbelor.app.UserInfo;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ActivityUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A call of the customer server's api (getApiLink(), relative to its base URL) with no screen: a
 * form POST of getParams() (the user's username and password, plus what a subclass adds). A reply
 * with "success" true goes to onSuccess; anything else is only logged.
 */
public abstract class BackgroundApiTask extends AsyncTask<Void, Void, JSONRequest.Response> {
    private static final String TAG = "BackgroundApiTask";

    protected final Context context;

    public BackgroundApiTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected abstract String getApiLink();

    protected ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", UserInfo.getUsername()));
        params.add(new BasicNameValuePair("password", UserInfo.getPassword()));
        return params;
    }

    @Override
    protected JSONRequest.Response doInBackground(Void... none) {
        Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(context), getApiLink());
        return new JSONRequest(uri, getParams()).go(context);
    }

    @Override
    protected void onPostExecute(JSONRequest.Response response) {
        if (response.json != null && response.json.optBoolean("success")) {
            onSuccess(response.json);
        } else {
            Log.w(TAG, getApiLink() + " failed: " + (response.json != null ? response.json : response.error));
        }
    }

    protected abstract void onSuccess(JSONObject response);
}
