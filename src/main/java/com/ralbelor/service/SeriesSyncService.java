/*
 * Downloads the options of one series question from the server page by page and stores each
 * returned row as a chain of linked options. A caller queues work through enqueueWork with a
 * "search_id" extra. onHandleWork then repeatedly calls loadSeries, which posts the request and
 * hands the returned array to saveSeriesOptions. After each page the stored SeriesQuestion gets
 * its next page and sync status, and a "series_sync_updated" local broadcast is sent. The loop
 * ends on an empty page, on any exception, when the question changed meanwhile, or when a logout
 * event or onDestroy sets the cancel flag.
 */
package com.ralbelor.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.db.model.User;
import com.ralbelor.model.event.MessageEvent;
import com.ralbelor.util.ActivityUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesSyncService extends JobIntentService {
    private static final String TAG = "SeriesSyncService";
    /**
     * JobIntentService expects one fixed job id per service class, so all work for this service is
     * queued under this value.
     */
    private final static int JOB_ID = 99;
    /**
     * Volatile because EventBus delivery and onDestroy write it while the work loop in
     * onHandleWork reads it on its background thread.
     */
    private volatile boolean isCancelled;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SeriesSyncService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        isCancelled = false;
        // Registration here and unregistration in onDestroy tie the EventBus subscription to the
        // service's lifetime, so a logout can reach onEvent while work runs.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        isCancelled = true;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Process message from EventBus
     */
    public void onEvent(MessageEvent messageEvent) {
        // Only a "logout" message, in any letter case, cancels. The loop reads the flag after the
        // current page, so the page in flight is still saved and broadcast.
        if (messageEvent.message.equalsIgnoreCase("logout")) {
            Log.i(TAG, "onLogout");
            isCancelled = true;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra gives -1, which is passed to the lookup as is.
        int searchId = intent.getIntExtra("search_id", -1);
        SeriesQuestion snapshot = SeriesQuestion.getBySearchId(searchId);
        User user = UserInfo.getUserLoggedIn();
        if (snapshot == null || user == null) {
            //cannot get question info
            return;
        }
        boolean finished = false;
        do {
            try {
                // Finished only when a page returns zero rows. A short page still leads to one
                // more request: with 650 rows the loop fetches pages 1, 2 and 3 (300, 300, 50
                // rows), and page 4 returns 0.
                finished = loadSeries(user.email, searchId, snapshot.page) == 0;
                SeriesQuestion latest = SeriesQuestion.getBySearchId(searchId);
                // A newer updatedAt means the question was redefined during this run. The options
                // fetched so far belong to the old version, so they are deleted, the record is
                // reset to page 1 and NOT_SYNC_YET, and this run ends.
                if (latest != null && latest.updatedAt > snapshot.updatedAt) {
                    SeriesOption.deleteBySearchId(searchId);
                    latest.syncStatus = SeriesQuestion.SYNC_STATUS_NOT_SYNC_YET;
                    latest.page = 1;
                    latest.save();
                    return;
                }
                // The page is advanced before saving, so the stored page is always the next one to
                // fetch, and a later run resumes there.
                snapshot.page = snapshot.page + 1;
                snapshot.syncStatus = finished ? SeriesQuestion.SYNC_STATUS_DONE : SeriesQuestion.SYNC_STATUS_IN_PROGRESS;
                snapshot.save();
                Intent snapshotChange = new Intent("series_sync_updated");
                snapshotChange.putExtra("search_id", searchId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(snapshotChange);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } while (!finished && !isCancelled);
    }

    /**
     * Posts the user's credentials, search id, page number and a limit of 300 to api/all_series,
     * using a new client with 10-second timeouts. Returns the number of rows saved. It throws when
     * the HTTP status is not successful or the "success" flag is false.
     */
    private int loadSeries(String email, int searchId, int page)
            throws IOException, JSONException {
        Log.i(TAG, "load series page " + page);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS).build();
        Uri baseUrl = ActivityUtil.getBaseUri(getApplicationContext());
        String apiUrl = Uri.withAppendedPath(baseUrl, "api/all_series").toString();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("email", email);
        formBodyBuilder.add("password", UserInfo.getPassword());
        formBodyBuilder.add("search_id", String.valueOf(searchId));
        formBodyBuilder.add("limit", "300");
        formBodyBuilder.add("page", String.valueOf(page));
        RequestBody formBody = formBodyBuilder.build();

        Response response = client.newCall(new Request.Builder()
                .url(apiUrl)
                .post(formBody).build()).execute();
        if (response.isSuccessful()) {
            // ResponseBody.string() reads and closes the body, so only the failure path closes the
            // response explicitly.
            String res = response.body().string();
            JSONObject json = new JSONObject(res);
            if (json.optBoolean("success")) {
                JSONArray data = json.getJSONArray("data");
                return saveSeriesOptions(searchId, data);
            }
        }
        response.close();
        throw new RuntimeException("failed");
    }

    /**
     * Each row is an object whose keys are numeric strings giving a level index. After sorting by
     * index, every option's parent is the option one level above it. For example,
     * {"1":"B","0":"A"} stores A with parent -1 and B with A's id as parent.
     */
    private int saveSeriesOptions(int searchId, JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.getJSONObject(i);
            List<SeriesOption> seriesOptions = new ArrayList<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A non-numeric key throws NumberFormatException, which is unchecked and reaches
                // the catch in onHandleWork.
                int index = Integer.parseInt(key);
                String value = json.optString(key);
                seriesOptions.add(new SeriesOption(searchId, value, index, -1L));
            }
            Collections.sort(seriesOptions, Comparator.comparingInt((SeriesOption o) -> o.index));
            //build series hierarchy
            for (int j = 0; j < seriesOptions.size(); j++) {
                SeriesOption option = seriesOptions.get(j);
                int parentIndex = j - 1;
                if (parentIndex >= 0) {
                    // The element at j-1 was already replaced by the result of saveIfNotExist, so
                    // the parent id is that of the stored row.
                    option.parentId = seriesOptions.get(parentIndex).getId();
                }
                seriesOptions.set(j, option.saveIfNotExist());
            }
        }
        return data.length();
    }
}
