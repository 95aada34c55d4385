/*
 * Positive-button handler for the sync option dialog: saves the network option currently held by
 * the activity through ActivityUtil, then dismisses the dialog.
 */
package com.ralbelor.activity.base;

import android.content.DialogInterface;
import android.view.View;

import com.ralbelor.util.ActivityUtil;

class SyncOptionConfirmClickListener implements View.OnClickListener {
    final SyncOptionShowListener listener;
    final DialogInterface dialog;

    SyncOptionConfirmClickListener(SyncOptionShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ActivityUtil.setSyncPatientNetworkOptionId(listener.activity, listener.activity.syncPatientNetworkOption);
        dialog.dismiss();
    }
}
