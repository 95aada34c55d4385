package com.ralbelor.helper;

import android.app.Activity;

/**
 * The check for a newer version of the app. The app's store listing is the source of new
 * versions, and nothing in this app (nor on its server) says which version is current, so the
 * check finds nothing to offer and shows nothing.
 */
public class CheckingUpdateHelper {
    public CheckingUpdateHelper(Activity activity) {
    }

    public void checkVersion() {
        // no source of the current version: nothing to compare with, nothing to show
    }

    public void onDestroy() {
        // nothing was started by checkVersion
    }
}
