/*
 * Syncs calendar events and then tasks for the logged-in user's email, reporting each stage as a
 * message notification rather than a progress bar.
 */
package com.ralbelor.v2.sync.worker

import android.content.Context
import androidx.work.WorkerParameters
import com.ralbelor.R
import com.ralbelor.app.UserInfo
import com.ralbelor.sync.helper.EventSyncHelper
import com.ralbelor.sync.helper.TaskSyncHelper

class SyncCalendarWorker(context: Context, parameters: WorkerParameters) :
    BaseSyncDataWorker(context, parameters, NOTIFICATION_ID, R.string.sync_calendar_title) {
    override suspend fun doWork(): Result {
        try {
            cancelNotification()
            // With no logged-in user the work counts as success, so WorkManager does not retry it.
            val user = UserInfo.getUserLoggedIn() ?: return Result.success()
            // Show the notification.
            showForegroundInfo(message = applicationContext.getString(R.string.syncing_events))
            EventSyncHelper.getInstance().sync(applicationContext, user.email)
            showForegroundInfo(message = applicationContext.getString(R.string.syncing_tasks))
            TaskSyncHelper.getInstance().sync(applicationContext, user.email)
            showForegroundInfo(message = applicationContext.getString(R.string.sync_completed))
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception from either helper skips the remaining steps and is printed but not
            // recorded to Crashlytics, and WorkManager retries the work.
            return Result.retry()
        }

        return Result.success()
    }

    companion object {
        /**
         * Half of this id is the message notification id (10117; the case sync's is 10116).
         */
        const val NOTIFICATION_ID = 20234
    }
}
