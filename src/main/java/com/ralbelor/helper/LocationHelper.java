/*
 * Reports whether device location is switched on by asking the system location service through the
 * AndroidX compat helper.
 */
package com.ralbelor.helper;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class LocationHelper {

    /**
     * Whether location is switched on in the device settings.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as location switched off, so callers get false rather
        // than a null error.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
