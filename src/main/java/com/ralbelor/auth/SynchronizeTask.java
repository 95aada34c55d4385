/*
 * Resolves a server base address from the stored customer ID, then posts login and sync parameters
 * to an auth path and passes a successful JSON reply to QuestionnaireSyncHelper.save.
 * doInBackground calls setCustomerUrl first, and the base address is used only after it returns
 * null. onPostExecute shows any error and stores the customer ID with the base address. It then
 * may restart DownloadService and finally tells the listener whether the session expired or the
 * task completed. The constructors supply either a username and password or a Google ID.
 */
package com.ralbelor.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ralbelor.ClickApplication;
import com.ralbelor.Constants;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.net.JSONRequest.Response;
import com.ralbelor.service.DownloadService;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.cogini.DetachableProgressTask;
import com.cogini.TaskComplete;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the work of fetching, verifying and saving data for an account of the stored customer ID.
 *
 * The constructor requires the following arguments:
 * - activity: An object of type `Activity`.
 * - username: (optional) A String representing the login `username`.
 * - password: (optional) A String representing the login `password`.
 */
public class SynchronizeTask extends DetachableProgressTask<Void, Response> {
    private static final String TAG = SynchronizeTask.class.getSimpleName();

    protected String mCustomer;
    /**
     * Starts from the stored customer URL and may be null. setCustomerUrl overwrites it whenever
     * resolution succeeds.
     */
    protected Uri mCustomerUrlBase;
    /**
     * Device key derived for this customer, sent as the "key" parameter.
     */
    protected String mKey;
    protected String mUsername, mPassword;
    protected String googleId;
    protected String orgId;
    protected TaskComplete.OnTaskCompleted mTaskCompleted;
    private Activity mActivity;

    public SynchronizeTask(Activity activity, String username, String password) {
        super(activity, R.string.sync_popup_title, R.string.sync_initiated);

        mActivity = activity;
        mCustomer = ActivityUtil.getCustomerId(activity);
        String customerUrl = ActivityUtil.getCustomerUrl(activity);
        mCustomerUrlBase = customerUrl != null ? Uri.parse(customerUrl) : null;
        mKey = ActivityUtil.getDeviceId(activity, mCustomer);
        mUsername = username;
        mPassword = password;
        orgId = activity.getString(R.string.org_id);
    }

    public SynchronizeTask(Activity activity, String username, String password, TaskComplete.OnTaskCompleted listener) {
        this(activity, username, password);
        this.mTaskCompleted = listener;
    }

    /**
     * Google sign-in path: username and password stay null, so only google_id identifies the user
     * in the request.
     */
    public SynchronizeTask(Activity activity, String googleId) {
        this(activity, null, null);
        this.googleId = googleId;
    }

    /**
     * Returns null once mCustomerUrlBase is set, or an error Response that makes doInBackground
     * stop.
     */
    protected Response setCustomerUrl() {
        // A customer ID of the form IPv4:port is used directly as the server address
        if (mCustomer.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])(:(\\d){2,5})$")) {
            try{
                Response response = new Response(new JSONObject("{\"success\":true, \"url\":\"http://" + mCustomer + "/\"}"));
                mCustomerUrlBase = Uri.parse(response.json.getString("url"));
            } catch (JSONException exc) {
                exc.printStackTrace();
                return new Response(__(R.string.sync_invalid_json));
            }
            return null;
        }

        // Any other ID is appended to the lookup URL, and the "url" field of the server's reply
        // becomes the base.
        Uri url = Uri.withAppendedPath(Constants.CUSTOMER_ID_URL, mCustomer);
        Response response = new JSONRequest(url, null).go(ctx);
        // Network failures and replies without JSON are passed back unchanged as the task result.
        if (response.exc != null || response.json == null) {
            return response;
        }
        try {
            mCustomerUrlBase = Uri.parse(response.json.getString("url"));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Response(__(R.string.sync_invalid_json));
        }

        return null;
    }

    /**
     * Relative path appended to the base address. Subclasses can override it to target another
     * endpoint.
     */
    protected String getApiLink() {
        return __(R.string.config_authPath);
    }

    @Override
    protected Response doInBackground(Void... none) {
        Response response;
        Uri url;
        JSONRequest request;
        ArrayList<NameValuePair> params;

        publishProgress(R.string.sync_connecting);

        if ((response = setCustomerUrl()) != null) {
            return response;
        }
        url = Uri.withAppendedPath(mCustomerUrlBase, getApiLink());
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("key", mKey));

        // Empty or null credentials are left out entirely instead of being sent blank.
        if (!TextUtils.isEmpty(mUsername)) {
            params.add(new BasicNameValuePair("username", mUsername));
        }
        if (!TextUtils.isEmpty(mPassword)) {
            params.add(new BasicNameValuePair("password", mPassword));
        }

        if (!TextUtils.isEmpty(orgId)) {
            params.add(new BasicNameValuePair("org_identifier", orgId));
        }
        if (!TextUtils.isEmpty(googleId)) {
            params.add(new BasicNameValuePair("google_id", googleId));
        }

        // Fixed request options sent with every sync.
        params.add(new BasicNameValuePair("format_version", "3"));
        params.add(new BasicNameValuePair("compressed", "true"));

        params.add(new BasicNameValuePair("language", UserInfo.getLanguage()));

        request = new JSONRequest(url, params);
        // Cancellation is checked both before the network call and before saving, so a cancelled
        // task returns null and nothing is written.
        if (isCancelled()) return null;

        Log.d(TAG, "Requesting synchronization JSON...");
        response = request.go(ctx);
        if (response.exc != null || response.json == null) {
            Log.d(TAG, "An unexpected error occurred receiving JSON response.");
            return response;
        }
        // A parsed reply whose "code" is not 200 is still treated as an error. Its "error" text,
        // or a generic message, becomes response.error. A reply with no "code" at all counts as
        // success.
        if (response.json.has("code") && response.json.optInt("code", 0) != 200) {
            Log.d(TAG, "An expected error occurred receiving JSON response.");
            response.error = response.json.optString("error", __(R.string.sync_unknown_failure));
            return response;
        }

        publishProgress(R.string.sync_updating);
        if (isCancelled()) {
            return null;
        }
        // The result of saving becomes the task result handed to onPostExecute.
        return QuestionnaireSyncHelper.save(response);
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        // The error popup is shown only while an owner is still attached.
        if (response.error != null && isAttached())
            ContextUtil.popupMessage(owner, R.string.sync_error, response.error);

        // Save the customer ID, even if the sync fails.
        ActivityUtil.setCustomerId(ClickApplication.getInstance(), mCustomer, mCustomerUrlBase);

        // Start downloading of resources when storage access is available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // On Android 13 and later the storage permission check is skipped, so downloads always
            // start there.
            downloadResources();
        }

        if (mTaskCompleted != null) {
            // A "Login failed." error, matched case-insensitively, is reported as an expired
            // session. Other errors still reach onTaskCompleted unless the task was cancelled.
            if ("Login failed.".equalsIgnoreCase(response.error)) {
                mTaskCompleted.onSessionExpired();
            } else if (!(isCancelled())) {
                mTaskCompleted.onTaskCompleted();
            }
        }
    }

    public void setTaskCompleted(TaskComplete.OnTaskCompleted mTaskCompleted) {
        this.mTaskCompleted = mTaskCompleted;
    }

    /**
     * Stops any running DownloadService and then starts it again. An exception from either call is
     * ignored, so a failure here never breaks post-sync handling.
     */
    protected void downloadResources() {
        try {
            Intent intent = new Intent(mActivity, DownloadService.class);
            mActivity.stopService(intent);
            mActivity.startService(intent);
        } catch (Exception ex) {
        }
    }
}
