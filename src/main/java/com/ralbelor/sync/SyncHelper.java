/*
 * Schedules the app's background sync through WorkManager: a one-hour periodic job, plus one-time
 * jobs for patients, cases and HE data that run on request. startSyncSafe picks the branch from
 * the logged-in user's organisation. Most users get the calendar periodic job; one organisation
 * gets the HE data periodic and one-time jobs. The one-time starters first ask WorkManager for
 * RUNNING work under a tag and enqueue only when none is found. Unique work names with KEEP then
 * stop duplicates of work that is still pending. Query results reach Guava future callbacks on the
 * main thread, so the enqueueing happens after the starter method has returned.
 */
package com.ralbelor.sync;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.v2.he.data.worker.SyncWorker;
import com.ralbelor.v2.sync.worker.SyncCalendarWorker;
import com.ralbelor.v2.sync.worker.SyncCaseWorker;
import com.ralbelor.v2.sync.worker.SyncPatientWorker;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncHelper {
    /**
     * Added to every request built here, so cancelAll removes them all and
     * startExpeditedSyncHeData sees any running sync of any kind.
     */
    static final String SYNC_DATA_TAG = "sync_data";
    /**
     * Set only on the one-time patient request; startExpeditedSync checks it for RUNNING work.
     */
    static final String SYNC_PATIENT_TAG = "sync_patient";
    static final String SYNC_PATIENT_PERIODIC_WORK_NAME = "sync_patient_periodic";
    static final String SYNC_PATIENT_ONE_TIME_WORK_NAME = "sync_patient_one_time";
    /**
     * Set only on the one-time case request; startExpeditedSyncCase checks it for RUNNING work.
     */
    static final String SYNC_CASE_TAG = "sync_case";
    static final String SYNC_CASE_PERIODIC_WORK_NAME = "sync_case_periodic";
    static final String SYNC_CASE_ONE_TIME_WORK_NAME = "sync_case_one_time";
    static final String SYNC_HE_DATA_PERIODIC_WORK_NAME = "sync_he_data_periodic";
    static final String SYNC_HE_DATA_ONE_TIME_WORK_NAME = "sync_he_data_one_time";
    static final String SYNC_CALENDAR_PERIODIC_WORK_NAME = "sync_calendar_periodic";
    
    /**
     * Looks up work by tag, or by unique work name when isTag is false, with the same callback for
     * both; the callback runs on the main thread's executor, not on the caller's thread.
     */
    private static void getWorkInfos(@NonNull String id, boolean isTag, @NonNull FutureCallback<List<WorkInfo>> callback){
        WorkManager workManager = WorkManager.getInstance(ClickApplication.getInstance());
        
        ListenableFuture<List<WorkInfo>> workStatusesFuture = isTag ? workManager.getWorkInfosByTag(id) : workManager.getWorkInfosForUniqueWork(id);
        Futures.addCallback(workStatusesFuture, callback, ContextCompat.getMainExecutor(ClickApplication.getInstance()));
    }
    
    /**
     * Only RUNNING work matches: ENQUEUED or BLOCKED work under the tag yields an empty list, so
     * callers rely on the unique name with KEEP to avoid queuing a second copy.
     */
    private static void getRunningWorkByTag(@NonNull String tag, @NonNull FutureCallback<List<WorkInfo>> callback) {
        WorkQuery query = WorkQuery.Builder
                .fromTags(Collections.singletonList(tag))
                .addStates(Collections.singletonList(WorkInfo.State.RUNNING))
                .build();
        
        Futures.addCallback(WorkManager.getInstance(ClickApplication.getInstance()).getWorkInfos(query), callback, ContextCompat.getMainExecutor(ClickApplication.getInstance()));
    }
    
    /**
     * Never throws to its caller: any exception is printed and recorded in Crashlytics.
     */
    public static void startSyncSafe() {
        try {
            User userLoggedIn = UserInfo.getUserLoggedIn();
            // With no logged-in user, nothing is scheduled.
            if (userLoggedIn == null) return;
            
            // The match ignores case; a null orgIdentifier fails equalsIgnoreCase and takes the
            // startSync branch.
            if (!"edisepense".equalsIgnoreCase(userLoggedIn.orgIdentifier)) startSync();
            else startSyncHeData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    private static void startSync() {
        // Hourly job that runs only with a connected network; KEEP leaves an already scheduled job
        // with this name untouched, so a changed interval or constraint here takes effect only
        // once that job is gone.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncCalendarWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(SYNC_DATA_TAG)
                .build();
        WorkManager.getInstance(ClickApplication.getInstance()).enqueueUniquePeriodicWork(SYNC_CALENDAR_PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }
    
    public static void startExpeditedSync() {
        getRunningWorkByTag(SYNC_PATIENT_TAG, new FutureCallback<List<WorkInfo>>() {
            @Override
            public void onSuccess(List<WorkInfo> workInfos) {
                // Skip if a patient sync is already running.
                if (!workInfos.isEmpty()) return;
                
                // Expedited when quota allows, otherwise run as regular work instead of being
                // rejected.
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncPatientWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setInputData(new Data.Builder().putBoolean("sync_case_when_finished", true).build())
                        .addTag(SYNC_DATA_TAG)
                        .addTag(SYNC_PATIENT_TAG)
                        .build();
                
                // KEEP drops this request if work with this unique name is still pending, for
                // example ENQUEUED while waiting for a network.
                WorkManager.getInstance(ClickApplication.getInstance()).enqueueUniqueWork(SYNC_PATIENT_ONE_TIME_WORK_NAME, ExistingWorkPolicy.KEEP, request);
            }
            
            @Override
            public void onFailure(Throwable t) {
                // A failed query is only logged; no work is enqueued.
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();
            }
        });
    }
    
    public static void startExpeditedSyncCase() {
        getRunningWorkByTag(SYNC_CASE_TAG, new FutureCallback<List<WorkInfo>>() {
            @Override
            public void onSuccess(List<WorkInfo> workInfos) {
                if (!workInfos.isEmpty()) return;
                
                // Unlike the patient request, this one is not expedited.
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncCaseWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .addTag(SYNC_DATA_TAG)
                        .addTag(SYNC_CASE_TAG)
                        .build();
                
                WorkManager.getInstance(ClickApplication.getInstance()).enqueueUniqueWork(SYNC_CASE_ONE_TIME_WORK_NAME, ExistingWorkPolicy.KEEP, request);
            }
            
            @Override
            public void onFailure(Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();
            }
        });
    }
    
    /**
     * Schedules the HE data periodic job only when the lookup finds none or a cancelled one, and
     * starts a one-time run straight away without waiting for that lookup.
     */
    private static void startSyncHeData() {
        WorkManager workManager = WorkManager.getInstance(ClickApplication.getInstance());
        getWorkInfos(SYNC_HE_DATA_PERIODIC_WORK_NAME, false, new
                FutureCallback<List<WorkInfo>>() {
                    @Override
                    public void onSuccess(List<WorkInfo> workStatusList) {
                        // Only the first entry's state is checked; any state other than CANCELLED,
                        // such as ENQUEUED or RUNNING, leaves the existing schedule alone.
                        if (workStatusList.isEmpty() || workStatusList.get(0).getState() == WorkInfo.State.CANCELLED) {
                            // Hourly and network-bound; retries back off linearly from
                            // WorkManager's minimum backoff, and the 30-minute initial delay keeps
                            // the first periodic run apart from the one-time run started at the
                            // end of this method.
                            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class,
                                    1, TimeUnit.HOURS)
                                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                                    .setBackoffCriteria(BackoffPolicy.LINEAR, PeriodicWorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                                    .setInitialDelay(30, TimeUnit.MINUTES)
                                    .addTag(SYNC_DATA_TAG)
                                    .build();
                            workManager.enqueueUniquePeriodicWork(SYNC_HE_DATA_PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
                        }
                    }
                    
                    // A failed lookup is ignored: no periodic job is scheduled and nothing is
                    // recorded.
                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
    
        // Runs whatever the lookup returns, since the callback above completes later on the main
        // thread.
        startExpeditedSyncHeData();
    }
    
    public static void startExpeditedSyncHeData(){
        // Checks SYNC_DATA_TAG rather than a dedicated tag, so any running request from this
        // class, including the HE periodic job, blocks this one.
        getRunningWorkByTag(SYNC_DATA_TAG, new FutureCallback<List<WorkInfo>>() {
            @Override
            public void onSuccess(List<WorkInfo> workInfos) {
                if (!workInfos.isEmpty()) return;
        
                // Same worker class as the periodic HE job but a separate unique name, so the two
                // never replace each other.
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag(SYNC_DATA_TAG)
                        .build();
        
                WorkManager.getInstance(ClickApplication.getInstance()).enqueueUniqueWork(SYNC_HE_DATA_ONE_TIME_WORK_NAME, ExistingWorkPolicy.KEEP, request);
            }
    
            @Override
            public void onFailure(Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();
            }
        });
    }
    
    /**
     * Cancels every request carrying the given tag, whichever method enqueued it.
     */
    public static void cancelByTag(String tag) {
        WorkManager workManager = WorkManager.getInstance(ClickApplication.getInstance());
        workManager.cancelAllWorkByTag(tag);
    }
    
    /**
     * Every request built in this class carries SYNC_DATA_TAG, so this cancels all of them,
     * periodic and one-time alike.
     */
    public static void cancelAll() {
        WorkManager workManager = WorkManager.getInstance(ClickApplication.getInstance());
        
        workManager.cancelAllWorkByTag(SYNC_DATA_TAG);
    }
    
    /**
     * These three flags return fixed values rather than consulting WorkManager or any sync state.
     */
    public static boolean isTaskSyncActive() {
        return false;
    }
    
    public static boolean isPatientSyncActive() {
        return true;
    }
    
    public static boolean isEventSyncActive() {
        return false;
    }
}
