/*
 * Static forwarders that keep no state. Each method takes the object to act on as its first
 * argument. It then either calls the same-named method on it or assigns the same-named field,
 * passing the other arguments through unchanged and returning whatever the call returns. Nothing
 * is checked first, so a null first argument throws NullPointerException at the call or
 * assignment.
 */
package com.ralbelor.util;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.ViewOutlineProvider;

import androidx.fragment.app.FragmentActivity;
import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.ralbelor.custom.CircleImageView;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.measurement.AppMeasurementJobService;
import com.google.android.material.appbar.AppBarLayout;

public final class ApiHelper {

    public static Application getApplication(SystemJobService systemJobService) {
        return systemJobService.getApplication();
    }

    /**
     * Returns what Context.registerReceiver returns: the latest sticky broadcast matching the
     * filter, or null when there is none. The flags value is passed as given.
     */
    public static Intent registerReceiver(FragmentActivity fragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return fragmentActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * The BitmapFactory.Options setters only write public fields. The decoder reads
     * inPreferredColorSpace and fills outConfig and outColorSpace itself during a decode, so
     * values written to the out fields can be replaced by the next decode that receives these
     * options.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static Context getApplicationContext(SystemJobService systemJobService) {
        return systemJobService.getApplicationContext();
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * needsReschedule reaches JobService.jobFinished unchanged; true asks the scheduler to run the
     * job again. The two other jobFinished overloads pass it the same way.
     */
    public static void jobFinished(SystemJobService systemJobService, JobParameters params, boolean needsReschedule) {
        systemJobService.jobFinished(params, needsReschedule);
    }

    /**
     * The foreground service type goes as the third argument of Service.startForeground, after the
     * notification id and the notification.
     */
    public static void startForeground(SystemForegroundService systemForegroundService, int id, Notification notification, int foregroundServiceType) {
        systemForegroundService.startForeground(id, notification, foregroundServiceType);
    }

    public static void setOutlineProvider(CircleImageView circleImageView, ViewOutlineProvider viewOutlineProvider) {
        circleImageView.setOutlineProvider(viewOutlineProvider);
    }

    public static Context getApplicationContext(JobInfoSchedulerService jobInfoSchedulerService) {
        return jobInfoSchedulerService.getApplicationContext();
    }

    public static void jobFinished(JobInfoSchedulerService jobInfoSchedulerService, JobParameters jobParameters, boolean needsReschedule) {
        jobInfoSchedulerService.jobFinished(jobParameters, needsReschedule);
    }

    public static void jobFinished(AppMeasurementJobService appMeasurementJobService, JobParameters jobParameters, boolean needsReschedule) {
        appMeasurementJobService.jobFinished(jobParameters, needsReschedule);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    public static void setTouchscreenBlocksFocus(AppBarLayout appBarLayout, boolean touchscreenBlocksFocus) {
        appBarLayout.setTouchscreenBlocksFocus(touchscreenBlocksFocus);
    }
}
