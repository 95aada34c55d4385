/*
 * When the sync option dialog appears, it replaces the positive button's listener with one that
 * saves the choice. This is done in onShow because the button exists only once the dialog is
 * shown.
 */
package com.ralbelor.activity.base;

import android.app.AlertDialog;
import android.content.DialogInterface;

class SyncOptionShowListener implements DialogInterface.OnShowListener {
    final BaseHomeActivity activity;

    SyncOptionShowListener(BaseHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface di) {
        ((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SyncOptionConfirmClickListener(this, di));
    }
}
