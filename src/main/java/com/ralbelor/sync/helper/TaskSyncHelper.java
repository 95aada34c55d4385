/*
 * Pulls tasks changed since the user's last recorded sync time from the server's api/tasks
 * endpoint, 100 per page, and writes them to the task content provider. sync loops over pages on
 * the caller's thread. getTasks posts one page request with the user's access token and parses the
 * reply, and saveTasks turns that page into one batch of inserts and updates. An empty page ends
 * the loop, saves the time taken before the first request and broadcasts tasks_changed. Any error
 * ends the run without saving that time, so the next run asks again from the old cutoff.
 */
package com.ralbelor.sync.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Task;
import com.ralbelor.db.model.User;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.provider.TaskProvider;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSyncHelper extends BaseSyncHelper {
    private static final String TAG = "TASK_SYNC";
    private static TaskSyncHelper instance;

    /**
     * Shared by every caller of the singleton; cancel is not synchronized, so it can flag a sync
     * that holds the lock, and the loop checks the flag after each page.
     */
    private boolean isSyncing = false;
    private boolean isCancelled;

	public static TaskSyncHelper getInstance() {
		if (instance == null) {
			instance = new TaskSyncHelper();
		}

		return instance;
	}

    private TaskSyncHelper() {}

	public void async(Context context) {
		new Thread(() -> sync(context, UserInfo.getUserLoggedIn().email)).start();
	}

	public synchronized void sync(Context context, String username) {
        // Synchronized: a call made while a sync runs on another thread waits for it to end.
        if (isSyncing) return;

        try {
			User user = User.getByUsernameOrEmail(username);
            if (user == null)
				return;

			// Check last updated
			long lastUpdated = SyncRecorder.getSyncTime(username, SyncRecorder.TASK);
			Date from = new Date(lastUpdated);
			Log.w(TAG, "Starting synchronization: " + username);

			isSyncing = true;
			// A cancel() of an earlier run does not stop this one.
			isCancelled = false;
			boolean isCompleted = false;
			int currentPage = 1;
            // Captured before paging so the next run's last_updated_at is no later than any change
            // made while this run loads pages.
            long syncTime = System.currentTimeMillis();
            do {
				Log.i(TAG, "load task page: " + currentPage);
            	List<Task> tasks = getTasks(context, user, from, currentPage);

            	// Save to database
            	if (tasks.isEmpty()) {
            		// Task completed
					isCompleted = true;
                    SyncRecorder.saveSyncTime(username, SyncRecorder.TASK, syncTime);
					context.sendBroadcast(new Intent("tasks_changed"));

				} else {
					// Only non-empty pages reach saveTasks, unlike the event loop, which saves
					// every page.
					saveTasks(context, tasks);
				}

				currentPage++;

			} while (!isCompleted && !isCancelled);

        } catch (Exception ex) {
			Log.e(TAG, "Error synchronizing!", ex);
            ex.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(ex);
		}

		isSyncing = false;
		Log.w(TAG, "Finished synchronization: " + username);
	}

	public void cancel() {
		this.isCancelled = true;
	}

	private List<Task> getTasks(Context context, User user, Date fromDate, int pageIndex) throws Exception {
		// Without an access token no request is made; the exception propagates to sync, which
		// records it and stops.
		if (user.accessToken == null)
			throw new OperationApplicationException();

		OkHttpClient client = NetworkUtil.okHttpClient();
		Uri uri = ActivityUtil.getBaseUri(context);

		uri = Uri.withAppendedPath(uri, "api/tasks");
		// Form fields: page size 100, the page number counted from 1, and the cutoff date in the
		// pattern yyyy-MM-dd'T'HH:mm:ssZ, so a user never synced before sends the epoch as the
		// cutoff.
		RequestBody reqBody = new FormBody.Builder()
				.add("limit", String.valueOf(100))
                .add("page", String.valueOf(pageIndex))
				.add("last_updated_at", DateUtil.dateToString(fromDate, "yyyy-MM-dd'T'HH:mm:ssZ"))
				.build();

		// A blocking call on the current thread; Android forbids network calls on the main thread,
		// so sync has to run elsewhere, as async does.
		Response response = client.newCall(new Request.Builder().url(uri.toString()).header("x-access-token", user.accessToken).post(reqBody).build()).execute();

		if (response.isSuccessful()) {
			String json = response.body().string();
			JSONObject jObject = new JSONObject(json);
			// A 2xx reply still counts as a failure unless its JSON has success set to true;
			// optBoolean reads a missing field as false.
			if (jObject.optBoolean("success")) {
				// Tasks are read from data.tasks; a missing key throws JSONException, which sync
				// catches.
				JSONArray jArray = jObject.getJSONObject("data").getJSONArray("tasks");
				List<Task> tasks = new ArrayList<>();
				JSONObject currentObject;
				Task task;
				for (int index = 0; index < jArray.length(); index++) {
					currentObject = jArray.getJSONObject(index);
					task = Task.fromJson(currentObject);
					// Each task is stamped with the local user's userId before it is saved.
					task.userId = user.userId;
					tasks.add(task);
				}
				return tasks;

			} else {
				Log.i(TAG, json);
			}
		}

		response.close();
		// Every non-success path, whether an HTTP status or the success flag, ends in
		// RemoteException, which stops the page loop in sync.
		throw new RemoteException();
	}

	private void saveTasks(Context context, List<Task> tasks) throws RemoteException, OperationApplicationException {
		if (tasks == null)
			return;

		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		ContentValues values;
		Task existingTask;
		Task newTask;

		for (int index = 0; index < tasks.size(); index++) {
			newTask = tasks.get(index);
			values = newTask.toContentValues();

			// Rows are matched by id alone, so a task with a known id is updated in place and any
			// other is inserted.
			existingTask = Task.getById(newTask.id);
			if (existingTask != null) {
				// Update
				operations.add(ContentProviderOperation.newUpdate(TaskProvider.CONTENT_URI)
						.withSelection("Id='" + existingTask.getId() + "'", null)
						.withValues(values)
						.build());

			} else {
				// Insert
				operations.add(ContentProviderOperation.newInsert(TaskProvider.CONTENT_URI)
						.withValues(values).build());
			}
		}

		ContentResolver resolver = context.getContentResolver();
		// One applyBatch call per page to the task provider authority, then a single change
		// notification on the task URI.
		applyBatch(resolver, "com.ralbelor.dermutopia.provider.TaskProvider", operations);
		resolver.notifyChange(TaskProvider.CONTENT_URI, null, false);
	}

}
