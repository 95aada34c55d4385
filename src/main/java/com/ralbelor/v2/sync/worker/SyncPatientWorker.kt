/*
 * Runs a PatientSyncTask as WorkManager work, showing progress in the foreground notification and
 * errors as a message, and brackets the run with start and finish broadcasts.
 */
package com.ralbelor.v2.sync.worker

import android.content.Context
import android.content.Intent
import androidx.work.WorkerParameters
import com.ralbelor.R
import com.ralbelor.sync.SyncHelper
import com.ralbelor.v2.sync.task.PatientSyncTask
import com.ralbelor.v2.sync.task.SyncResult

class SyncPatientWorker(context: Context, parameters: WorkerParameters) :
        BaseSyncDataWorker(context, parameters, NOTIFICATION_ID, R.string.sync_patient_title) {
    override suspend fun doWork(): Result {
        // Cancel the notification.
        cancelNotification()
        // Broadcast that the patient sync has started.
        sendBroadcast(Intent("patient_sync_start"))
        val syncResult = PatientSyncTask(
                { current: Int, total: Int -> showForegroundInfo(current, total) },
                { showForegroundInfo(message = applicationContext.getString(R.string.sync_data_error)) }
        ).sync()
        if (syncResult == SyncResult.Success) {
            showForegroundInfo(message = applicationContext.getString(R.string.sync_completed))
            // Chains an expedited case sync only after a successful patient sync, and only when
            // the caller set this input flag; Retry and Cancelled skip it.
            if (inputData.getBoolean(SYNC_CASE_WHEN_FINISHED, false)) {
                SyncHelper.startExpeditedSyncCase()
            }
        }
        // Sent for every outcome, matching the start broadcast.
        sendBroadcast(Intent("patient_sync_finish"))
        return syncResult.toWorkerResult()
    }

    companion object {
        const val NOTIFICATION_ID = 20231
        /**
         * An input data key read as a boolean, which is false when absent.
         */
        const val SYNC_CASE_WHEN_FINISHED = "sync_case_when_finished"
    }
}
