/*
 * Shows a short-duration toast whose text is looked up from a string resource id.
 */
package com.ralbelor.util;

import android.content.Context;
import android.widget.Toast;

public class AlertMessage {

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }
}
