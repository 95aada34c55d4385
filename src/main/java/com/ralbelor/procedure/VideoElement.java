package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video ("video"). With a "link" the icon plays that video; without one the icon records a video
 * with the camera, and each recording joins the answer's file list.
 */
public class VideoElement extends AttachedFileElement {
    private static final int RC_RECORD_VIDEO = 2103;

    private final String link;

    public VideoElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        link = question.isNull("link") ? "" : question.optString("link");
    }

    @Override
    protected View createActionIcon() {
        if (!TextUtils.isEmpty(link)) {
            return createIcon(R.string.element_fa_play_circle_solid, v -> LinkElement.openVideo(mContext, LinkElement.absoluteUrl(mContext, link)));
        }
        return createIcon(R.string.element_fa_video_solid, v -> {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra("questionId", id);
            procedureManager.startActivityForResult(intent, RC_RECORD_VIDEO);
        });
    }

    /**
     * The camera app hands back the recording's content address, which is copied into the app's
     * files.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_RECORD_VIDEO) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                saveFile(data.getData(), "video", true);
            }
            return true;
        }
        return super.onActivityResult(activity, requestCode, resultCode, data);
    }
}
