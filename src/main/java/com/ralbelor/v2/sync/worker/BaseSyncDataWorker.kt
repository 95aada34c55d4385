/*
 * Gives the sync workers a shared base that builds their notifications, supplies them as
 * WorkManager foreground info and wraps broadcasts. Each worker uses its id for the foreground
 * progress notification and half that id for a separate message notification, which can outlive
 * the worker. Subclasses call cancelNotification at the start of doWork, then showForegroundInfo
 * from progress and error callbacks, and sendBroadcast when done. Failures inside these helpers
 * are recorded and swallowed, so they never abort a sync.
 */
package com.ralbelor.v2.sync.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.ralbelor.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

abstract class BaseSyncDataWorker(
        context: Context,
        parameters: WorkerParameters,
        private val notificationId: Int,
        private val notificationTitle: Int
) : CoroutineWorker(context, parameters) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Builds the notification on the shared sync_data channel, and on API 26 and up it creates
     * that channel first, because channels are required there.
     */
    private fun createForegroundInfo(progress: Int? = null, max: Int? = null, message: String? = null): ForegroundInfo {
        val channelTitle = applicationContext.getString(R.string.sync_data_channel_title)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(NOTIFICATION_CHANNEL_NAME, channelTitle)
        }

        val notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_NAME)
                .setContentTitle(applicationContext.getString(notificationTitle))
                .setSmallIcon(R.drawable.ic_noti)
                .setSound(null)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setOngoing(false)
        // Show a message.
        if (message != null) {
            notificationBuilder.setContentText(message)
        }
        // Show progress.
        if (progress != null) {
            val contentText = String.format("%s/%s", progress, max)
            notificationBuilder.setContentText(contentText)
            // With no max the bar is drawn full: progress 40 gives a bar at 40 of 40.
            notificationBuilder.setProgress(max ?: progress, progress, false)
        }

        // On API 33 and up the data-sync foreground service type is passed explicitly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ForegroundInfo(notificationId, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notificationBuilder.build())
        }
    }

    /**
     * WorkManager uses this notification when it asks the worker for foreground info, and it shows
     * only the starting message.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo(message = applicationContext.getString(R.string.sync_starting))
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel(id: String, title: String) {
        // Creating a channel whose id already exists is allowed, so this runs on every call;
        // lights, vibration and sound are all off.
        val channel = NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.setSound(null, null)
        notificationManager.createNotificationChannel(channel)
    }

    fun showForegroundInfo(progress: Int? = null, max: Int? = null, message: String? = null) {
        try {
            val foregroundInfo = createForegroundInfo(progress, max, message)
            // Messages go to a separate notification; progress updates the foreground one.
            if (message != null) {
                notificationManager.notify(foregroundInfo.notificationId / 2, foregroundInfo.notification)
            } else {
                setForegroundAsync(foregroundInfo)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Clears any message notification left by an earlier run of the same worker.
     */
    fun cancelNotification() {
        notificationManager.cancel(notificationId / 2)
    }

    fun sendBroadcast(intent: Intent) {
        try {
            applicationContext.sendBroadcast(intent)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_NAME = "sync_data"
    }
}
