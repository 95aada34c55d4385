package com.ralbelor.model;

import android.app.Activity;

/**
 * Holds the activity the home screen registered as the base one (set on every resume), for
 * screens that close the activities stacked above it.
 */
public class CommonModelClass {
    private static final CommonModelClass singletonObject = new CommonModelClass();

    private Activity baseActivity;

    private CommonModelClass() {
    }

    public static CommonModelClass getSingletonObject() {
        return singletonObject;
    }

    public void setbaseActivity(Activity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public Activity getbaseActivity() {
        return baseActivity;
    }
}
