package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.PictureReviewActivity;
import com.ralbelor.custom.fontawesome.FontCache;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documents attached to the answer ("doc"): the icon under the list opens the system's document
 * picker. A picked picture first goes through the review (crop) screen, whose result the file list
 * stores; any other document is copied into the app's files at once. The answer lists the files
 * as {"id": q, "files": [{"filename", "description", "locked": true}]}.
 */
public class AttachedFileElement extends FileElement {
    private static final int RC_ATTACH_FILE = 2101;

    public AttachedFileElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createActionIcon() {
        return createIcon(R.string.element_fa_paperclip_solid, v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra("questionId", id);
            procedureManager.startActivityForResult(intent, RC_ATTACH_FILE);
        });
    }

    /**
     * A Font Awesome glyph in the primary colour that runs the action when tapped. View-only
     * questions get no icon, so nothing can be added.
     */
    protected View createIcon(int glyph, View.OnClickListener onClick) {
        if (viewOnly) {
            return null;
        }
        TextView icon = new TextView(mContext);
        icon.setTypeface(FontCache.get(mContext, "fa-solid-900.ttf"));
        icon.setText(glyph);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(ResourceUtil.getPrimaryColor());
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.doc_app_icon) * 0.6f);
        icon.setOnClickListener(onClick);
        return icon;
    }

    /**
     * Pictures go to the review screen (its result, request 2003, is stored by the file list);
     * other documents are stored now. Documents are copied, since a picked document's address
     * stops working once the picker's permission lapses.
     */
    protected void saveDocument(Uri uri) {
        String mimeType = mContext.getContentResolver().getType(uri);
        if (mimeType != null && mimeType.startsWith("image")) {
            Intent intent = new Intent(mContext, PictureReviewActivity.class);
            intent.putExtra(PictureElement.EXTRA_URI, uri);
            intent.putExtra(PictureElement.EXTRA_ID, id);
            intent.putExtra("questionId", id);
            procedureManager.startActivityForResult(intent, PictureElement.IMAGE_REVIEW);
        } else {
            saveFile(uri, mimeType != null && mimeType.endsWith("pdf") ? "pdf" : mimeType, true);
        }
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_ATTACH_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                saveDocument(data.getData());
            }
            return true;
        }
        return super.onActivityResult(activity, requestCode, resultCode, data);
    }
}
