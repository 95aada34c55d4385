/*
 * onStartCommand runs synchronize on a background thread and stops the service once that call
 * returns or throws an Exception. synchronize builds the form parameters and sends them to the
 * customer's base URL plus config_authPath through JSONRequest. It then checks the reply's code,
 * stores the reply with QuestionnaireSyncHelper.save, and only after a successful save restarts
 * DownloadService. Each early return leaves the stored data as it was and only logs the reason.
 */
package com.ralbelor.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.util.ActivityUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The periodic questionnaire refresh (QuestionnaireSyncHelper: after 12 hours, and the daily
 * alarm): runs the account sync of auth/SynchronizeTask again in the background, with the stored
 * username and password of the logged-in user (as the home screen's sync does), saves the reply through
 * QuestionnaireSyncHelper.save, starts the resource downloads, and stops itself.
 */
public class UpdateQuestionnaireService extends Service {
    private static final String TAG = "UpdateQuestionnaire";
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a sync is running is ignored; once the thread has ended, a
        // later start on the same instance runs a new one.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(() -> {
                try {
                    synchronize();
                } catch (Exception e) {
                    Log.e(TAG, "questionnaire sync failed", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Reached whether synchronize returned normally or threw an Exception.
                stopSelf();
            }, TAG);
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void synchronize() {
        String customerUrl = ActivityUtil.getCustomerUrl(this);
        // There is nothing to sync without a logged-in user or a known server; a customer name
        // whose URL was never found yields null here.
        if (!UserInfo.isUserLoggedIn() || customerUrl == null) {
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<>();
        // The device id is kept per customer id, so every sync with one customer sends the same
        // key.
        params.add(new BasicNameValuePair("key", ActivityUtil.getDeviceId(this, ActivityUtil.getCustomerId(this))));
        params.add(new BasicNameValuePair("username", UserInfo.getUsername()));
        params.add(new BasicNameValuePair("password", UserInfo.getPassword()));
        String orgId = getString(R.string.org_id);
        // org_identifier is sent only when the build defines a non-empty org_id.
        if (!TextUtils.isEmpty(orgId)) {
            params.add(new BasicNameValuePair("org_identifier", orgId));
        }
        params.add(new BasicNameValuePair("format_version", "3"));
        params.add(new BasicNameValuePair("compressed", "true"));
        params.add(new BasicNameValuePair("language", UserInfo.getLanguage()));

        Uri url = Uri.withAppendedPath(Uri.parse(customerUrl), getString(R.string.config_authPath));
        JSONRequest.Response response = new JSONRequest(url, params).go(this);
        if (response.exc != null || response.json == null) {
            Log.w(TAG, "no reply", response.exc);
            return;
        }
        // A reply without "code" is accepted; one with any code other than 200 counts as a
        // refusal, and its "error" is only logged.
        if (response.json.has("code") && response.json.optInt("code", 0) != 200) {
            Log.w(TAG, "sync refused: " + response.json.optString("error"));
            return;
        }
        // save hands back a response whose error is set when storing failed; in that case no
        // download starts.
        response = QuestionnaireSyncHelper.save(response);
        if (response.error != null) {
            Log.w(TAG, "sync not saved: " + response.error);
            return;
        }
        // From Android 13 on, the storage permission is not checked; on earlier versions downloads
        // start only if WRITE_EXTERNAL_STORAGE is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent download = new Intent(this, DownloadService.class);
            // Stopping first runs DownloadService.onDestroy, which sets stopped and ends a run
            // over the old rows, so the fresh start reads the rows just saved.
            stopService(download);
            startService(download);
        }
    }
}
