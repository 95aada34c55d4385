/*
 * Pulls events changed since the user's last recorded sync time, page by page, and writes them to
 * the event content provider. sync runs the loop on the caller's thread, and async starts it on a
 * new thread for the logged-in user. Each page becomes one batch of inserts and updates. The sync
 * time is saved only when an empty page ends the loop, so a run that fails or is cancelled starts
 * again from the previous time.
 */
package com.ralbelor.sync.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.User;
import com.ralbelor.helper.UpdateEventHelper;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.provider.EventProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSyncHelper extends BaseSyncHelper {
    private static final String TAG = "EVENT_SYNC";
    private static EventSyncHelper instance;

    /**
     * Shared by every caller of the singleton; cancel is not synchronized, so it can flag a sync
     * that holds the lock, and the loop checks the flag after each page.
     */
    private boolean isSyncing = false;
    private boolean isCancelled;
    private int limitedRecord = 2000;

	public static EventSyncHelper getInstance() {
		if (instance == null) {
			instance = new EventSyncHelper();
		}

		return instance;
	}

    private EventSyncHelper() {}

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
			long lastUpdated = SyncRecorder.getSyncTime(username, SyncRecorder.EVENT);
			Date from = new Date(lastUpdated);
			Log.w(TAG, "Starting synchronization: " + username);

			isSyncing = true;
			// A cancel() of an earlier run does not stop this one.
			isCancelled = false;
			boolean isCompleted = false;
			int currentPage = 1;
            // Taken before the first request, so the saved cutoff is no later than any change made
            // on the server while pages are loading.
            long syncTime = System.currentTimeMillis();
            do {
				Log.i(TAG, "load event page: " + currentPage);
            	// Asks for 100 events per page from page 1; for example, with 230 changed events,
            	// pages 1 to 3 bring 100, 100 and 30, and page 4 brings none, which ends the loop.
            	List<Event> events = UpdateEventHelper.getEvents(context, user, null, from,
						currentPage, 100);

            	// Saved before the completion check, so the final empty page produces an empty
            	// batch.
            	saveEvents(context, events);

            	// Sync completed
				if (limitedRecord < 0 || events.size() == 0) {
					// Only the loop's natural end records syncTime and broadcasts events_changed;
					// cancellation or an exception skips both.
					isCompleted = true;
                    SyncRecorder.saveSyncTime(username, SyncRecorder.EVENT, syncTime);
					context.sendBroadcast(new Intent("events_changed"));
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

	private void saveEvents(Context context, List<Event> events) throws RemoteException, OperationApplicationException {
		if (events == null)
			return;

		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		ContentValues values;
		Event existingEvent;
		Event newEvent;

		for (int index = 0; index < events.size(); index++) {
			newEvent = events.get(index);
			values = newEvent.toContentValues();

			// Matches on either id or caseId, and the update targets the stored row's Id, so an
			// incoming event matched by caseId overwrites that row.
			existingEvent = Event.getByIdOrCaseId(newEvent.id, newEvent.caseId);
			if (existingEvent != null) {
				// Update
				operations.add(ContentProviderOperation.newUpdate(EventProvider.CONTENT_URI)
						.withSelection("Id='" + existingEvent.getId() + "'", null)
						.withValues(values)
						.build());

			} else {
				// Insert
				operations.add(ContentProviderOperation.newInsert(EventProvider.CONTENT_URI)
						.withValues(values).build());
			}
		}

		ContentResolver resolver = context.getContentResolver();
		// All inserts and updates for one page go through a single applyBatch call to the event
		// provider authority.
		applyBatch(resolver, "com.ralbelor.dermutopia.provider.EventProvider", operations);
		// Observers of the event URI are told once per page, after its batch.
		resolver.notifyChange(EventProvider.CONTENT_URI, null, false);
	}

}
