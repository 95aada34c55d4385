package com.cogini;

import android.content.Intent;

/**
 * An object (a form element) that takes an intent delivered to its running activity.
 */
public interface OnNewIntentListener {
    /**
     * @return true when the intent was handled here
     */
    boolean onNewIntent(Intent intent);
}
