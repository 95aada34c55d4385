package com.ralbelor.v2.sync.worker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.User;
import com.ralbelor.helper.UpdateEventHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * Sends the logged-in user's event changes that the server does not have yet (Event rows with
 * pendingUpdate) through UpdateEventHelper, once a network is connected.
 */
public class UpdateEventWorker extends Worker {
    static final String WORK_NAME = "UpdateEventWorker";

    /**
     * Enqueues a run after the one queued or running, if any, so a change saved while a run is
     * sending is sent too.
     */
    public static void start() {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateEventWorker.class).setConstraints(constraints).build();
        WorkManager.getInstance(ClickApplication.getInstance())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    public UpdateEventWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // An event the server did not take is tried again later, with WorkManager's backoff.
        return new UpdateEventTask().execute() ? Result.success() : Result.retry();
    }

    /**
     * Runs synchronously on the calling thread. UpdateEventHelper.updateLocalEvent sends each
     * pending event and stores the server's reply in it; a failure leaves that event pending for
     * the next run. Calendars are told to reload ("events_changed") when anything was sent.
     *
     * @return whether every pending event was sent
     */
    public static class UpdateEventTask {
        public boolean execute() {
            User user = UserInfo.getUserLoggedIn();
            if (user == null) {
                return true;
            }
            boolean allSent = true;
            List<Event> events = Event.getPendingUpdateEvents(user.userId);
            for (Event event : events) {
                try {
                    allSent &= UpdateEventHelper.updateLocalEvent(event);
                } catch (Exception e) {
                    allSent = false;
                    Log.e("UpdateEvent", "event not sent: " + event.getId(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (!events.isEmpty()) {
                ClickApplication.getInstance().sendBroadcast(new Intent("events_changed"));
            }
            return allSent;
        }
    }
}
