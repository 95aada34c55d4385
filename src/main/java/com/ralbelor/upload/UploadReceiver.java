package com.ralbelor.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralbelor.db.model.Upload;
import com.ralbelor.v2.sync.worker.UploadCaseWorker;

/**
 * Receives the app's explicit upload broadcasts. UPLOAD (sent by the home screen on every resume)
 * starts the upload worker, which sends the pending uploads; ALL_UPLOADS_COMPLETED (sent by the
 * worker when nothing is pending any more) clears old finished uploads.
 */
public class UploadReceiver extends BroadcastReceiver {
    private static final String ACTION_UPLOAD = "com.ralbelor.akomapa.intent.action.UPLOAD";
    private static final String ACTION_ALL_UPLOADS_COMPLETED = "com.ralbelor.akomapa.intent.action.ALL_UPLOADS_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_UPLOAD.equals(action)) {
            UploadCaseWorker.start();
        } else if (ACTION_ALL_UPLOADS_COMPLETED.equals(action)) {
            Upload.removeOldUploads();
        }
    }
}
