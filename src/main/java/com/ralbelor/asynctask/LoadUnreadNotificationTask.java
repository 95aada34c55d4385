package com.ralbelor.asynctask;

import android.app.Activity;

/**
 * LoadNotificationTask for the notifications not read yet.
 */
public class LoadUnreadNotificationTask extends LoadNotificationTask {
    public LoadUnreadNotificationTask(Activity activity) {
        super(activity, true);
    }
}
