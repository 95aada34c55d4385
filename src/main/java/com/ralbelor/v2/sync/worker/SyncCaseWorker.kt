/*
 * Runs a CaseSyncTask as WorkManager work, turning its progress into the foreground progress bar
 * and its errors into a message notification.
 */
package com.ralbelor.v2.sync.worker

import android.content.Context
import android.content.Intent
import androidx.work.WorkerParameters
import com.ralbelor.R
import com.ralbelor.v2.sync.task.CaseSyncTask
import com.ralbelor.v2.sync.task.SyncResult

class SyncCaseWorker(context: Context, parameters: WorkerParameters) :
        BaseSyncDataWorker(context, parameters, NOTIFICATION_ID, R.string.sync_case_title) {
    override suspend fun doWork(): Result {
        // Cancel the notification.
        cancelNotification()
        val syncResult = CaseSyncTask(
                {current: Int, total: Int -> showForegroundInfo(current, total) },
                {e: Exception -> showForegroundInfo(message = applicationContext.getString(R.string.sync_data_error)) }
        ).sync()
        // Only Success shows the completed message; Retry leaves the error message in place and
        // Cancelled shows nothing new.
        if (syncResult == SyncResult.Success) {
            showForegroundInfo(message = applicationContext.getString(R.string.sync_completed))
        }
        // Sent for every outcome, so listeners hear about the run whether or not the sync
        // finished.
        sendBroadcast(Intent("case_sync_finish"))
        return syncResult.toWorkerResult()
    }

    companion object {
        const val NOTIFICATION_ID = 20232
    }
}
