/*
 * Runs the patient repository's sync as a WorkManager coroutine job and supplies the notification
 * shown while that job runs in the foreground. doWork makes one syncData call and maps its outcome
 * to a WorkManager result: success when it returns, retry when it throws, so WorkManager schedules
 * the run again under the request's backoff policy. getForegroundInfo creates the channel and
 * builds an ongoing notification that opens MainActivity when tapped.
 */
package com.ralbelor.v2.he.data.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.ralbelor.R
import com.ralbelor.activity.MainActivity
import com.ralbelor.v2.he.data.repository.PatientRepository
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SyncWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * WorkManager creates a new worker for each run, so each run also gets its own repository.
     */
    private val repository = PatientRepository()

    /**
     * Any Exception from syncData is logged locally and sent to Crashlytics, then turned into
     * retry, so a failed sync is never reported as a final failure.
     */
    override suspend fun doWork(): Result {
        return try {
            repository.syncData()

            Result.success()

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            Result.retry()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26 (O); below that the channel ID passed to
        // the builder is ignored. Creating a channel that already exists does not change its
        // importance, so calling this on every run is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager
                        .IMPORTANCE_HIGH
                )
            notificationManager.createNotificationChannel(channel)
        }

        // Request code 0 with FLAG_IMMUTABLE means whoever fires the intent cannot change it;
        // targeting API 31 or later requires an explicit mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, Intent(
                context,
                MainActivity::class.java
            ), PendingIntent.FLAG_IMMUTABLE
        )
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_noti)
                .setOngoing(true)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(context.resources.getString(R.string.app_name))
                .setLocalOnly(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentText("Syncing data...")

        // A fixed notification ID makes later foreground promotions replace the same notification
        // instead of adding new ones.
        return ForegroundInfo(2011, builder.build())
    }

    /**
     * The channel ID is used both to create the channel and to build the notification, so the two
     * must stay the same constant.
     */
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "20112022"
        private const val NOTIFICATION_CHANNEL_NAME = "Sync Service"
    }
}
