package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralbelor.R;
import com.ralbelor.activity.AudioRecordingActivity;
import com.ralbelor.model.Procedure;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice recordings attached to the answer ("doc" with subtype "audio"): the microphone icon opens
 * the recording screen, and each kept recording joins the file list. The recording screen already
 * writes into the app's files, so the recording is not copied.
 */
public class AudioElement extends AttachedFileElement {
    private static final int RC_RECORD_AUDIO = 2102;

    public AudioElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createActionIcon() {
        return createIcon(R.string.fa_microphone_solid, v -> {
            Intent intent = new Intent(mContext, AudioRecordingActivity.class);
            intent.putExtra("questionId", id);
            procedureManager.startActivityForResult(intent, RC_RECORD_AUDIO);
        });
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_RECORD_AUDIO) {
            String path = data == null ? null : data.getStringExtra(AudioRecordingActivity.AUDIO_PATH);
            if (resultCode == Activity.RESULT_OK && path != null) {
                saveFile(Uri.fromFile(new File(path)), "audio", false);
            }
            return true;
        }
        return super.onActivityResult(activity, requestCode, resultCode, data);
    }
}
