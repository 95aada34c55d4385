package com.ralbelor.procedure;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document made in another app ("doc" with "app_schema"): the icon opens the app through the
 * address in "app_schema". The document the app hands back, as its result or by sharing it to
 * the questionnaire, joins the answer's file list.
 */
public class AppDocElement extends AttachedFileElement {
    private static final int RC_APP_DOC = 2104;

    private final String appSchema;
    // Set while the app is open, so a shared document reaches only the question that asked.
    private boolean waitingForDocument;

    public AppDocElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        appSchema = question.isNull("app_schema") ? "" : question.optString("app_schema");
    }

    @Override
    protected View createActionIcon() {
        return createIcon(R.string.element_fa_external_link_alt_solid, v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appSchema));
            intent.putExtra("questionId", id);
            try {
                waitingForDocument = true;
                procedureManager.startActivityForResult(intent, RC_APP_DOC);
            } catch (ActivityNotFoundException e) {
                waitingForDocument = false;
                Toast.makeText(mContext, R.string.element_no_app, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_APP_DOC) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                waitingForDocument = false;
                saveDocument(data.getData());
            }
            return true;
        }
        return super.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * A document shared back (its stream, or the intent's data) while this question waits for one.
     */
    @Override
    public boolean onNewIntent(Intent intent) {
        if (!waitingForDocument) {
            return false;
        }
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            uri = intent.getData();
        }
        if (uri == null) {
            return false;
        }
        waitingForDocument = false;
        saveDocument(uri);
        return true;
    }
}
