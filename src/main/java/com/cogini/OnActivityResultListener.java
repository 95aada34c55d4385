package com.cogini;

import android.app.Activity;
import android.content.Intent;

/**
 * An object (a form element) that takes an activity result meant for it.
 */
public interface OnActivityResultListener {
    /**
     * @return true when the result was handled here
     */
    boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
