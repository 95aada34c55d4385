/*
 * Shows the files stored for one questionnaire question as tappable rows and treats the question
 * as answered once any file exists. Files are FileModel records looked up by question id and
 * questionnaire id. updateView rebuilds the rows and sets hasFile, so isAnswered is only
 * meaningful after it has run. saveFile turns a returned Uri into a record, copies image bytes
 * into local storage, marks the record valid and refreshes the rows. contentsToJSON writes the
 * stored records followed by the files array kept from the question JSON by contentsFromJSON.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.ImageAnnotation;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.IOUtil;
import com.cogini.OnActivityResultListener;
import com.cogini.OnNewIntentListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileElement extends ProcedureElement implements OnNewIntentListener, OnActivityResultListener {

    /**
     * Request code sent with the annotation intent; onActivityResult matches it to refresh the
     * rows when that screen returns.
     */
    private static final int RC_ANNOTATION = 100;

    /**
     * Raw "files" array from the question JSON, appended unchanged after the stored files in
     * contentsToJSON; null when the key is absent, since optJSONArray returns null then.
     */
    private JSONArray preFiles;

    /**
     * Holds one inflated row per stored file; it is created in createView, so updateView needs
     * createView to have run first.
     */
    private LinearLayout fileContainer;

    /**
     * Cached by the last updateView; stays false until that first runs.
     */
    private boolean hasFile;

    public FileElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        // File rows go on top; an optional action icon sits centred below them with a top margin,
        // and encapsulateQuestion wraps the whole column.
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        fileContainer = new LinearLayout(mContext);
        fileContainer.setOrientation(LinearLayout.VERTICAL);
        // Called only after fileContainer exists, because updateView clears and fills it.
        updateView();
        container.addView(fileContainer);
        // Returns null here, so no icon is added unless a subclass overrides createActionIcon.
        View iconView = createActionIcon();
        if (iconView != null) {
            int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.doc_app_icon);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.CENTER;
            iconParams.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin16);
            container.addView(iconView, iconParams);
        }
        return encapsulateQuestion(container);
    }

    @Override
    public void updateView() {
        // Rows are rebuilt from scratch on each call, so records added or deleted since the last
        // call never leave stale or duplicate rows.
        fileContainer.removeAllViews();
        List<FileModel> files = FileModel.getByQuestion(id,
                procedureManager.getQuestionnaireId(), true);
        // An empty lookup marks the question unanswered; one record or more marks it answered.
        hasFile = !files.isEmpty();
        for (final FileModel file : files) {
            View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.file_question_row, fileContainer, false);
            TextView tvTitle = view.findViewById(com.ralbelor.dermutopia.R.id.tvTitle);
            tvTitle.setText(file.filename);
            TextView tags = view.findViewById(R.id.tvTags);
            tags.setText(file.description);
            if (file.isImageFile()){
                ImageView imgIcon = view.findViewById(R.id.imgIcon);
                imgIcon.setVisibility(View.VISIBLE);
                File fileObj = IOUtil.getFile(mContext, file.filename);
                String url = Uri.fromFile(fileObj).toString();
                ImageLoader.getInstance().displayImage(url, imgIcon);
            } else {
                TextView txtIcon = view.findViewById(R.id.tvIcon);
                txtIcon.setVisibility(View.VISIBLE);
                txtIcon.setText(iconByFile(file));
            }
            // Tapping any row, image or not, opens ImageAnnotation with the file id and question
            // id; its result returns under RC_ANNOTATION.
            view.setOnClickListener((View v) -> {
                Intent intent = new Intent(mContext, ImageAnnotation.class);
                intent.putExtra(ImageAnnotation.FILE_ID, file.getId());
                intent.putExtra("questionId", id);
                procedureManager.startActivityForResult(intent, RC_ANNOTATION);
            });
            fileContainer.addView(view);
        }
    }

    @Override
    public boolean isAnswered() {
        return hasFile;
    }

    /**
     * Hook for subclasses: a non-null view is added below the rows as a square sized by
     * doc_app_icon.
     */
    protected View createActionIcon() {
        return null;
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @SuppressWarnings("ConstantConditions")
    protected int iconByFile(FileModel file) {
        if (file.isPDFFile()) {
            return R.string.fa_file_pdf_solid;
        } else if (file.isImageFile()) {
            return R.string.fa_file_image_solid;
        } else if (file.isAudioFile()) {
            return R.string.fa_file_audio_solid;
        } else {
            return R.string.fa_file_solid;
        }
    }

    protected void saveFile(Uri data, String type, boolean isImage) {
        // The record is named from the Uri string through IOUtil.fileNameFromURL and starts with
        // an empty description.
        FileModel file = new FileModel(id, procedureManager.getQuestionnaireId(), IOUtil.fileNameFromURL(data.toString()), "");
        file.extension = IOUtil.getFileExtension(data.toString());
        // With no extension in the Uri, the type guesses one: a name "photo" with type "image"
        // becomes "photo.jpg", a type starting "pdf" gives ".pdf", and any other or null type
        // leaves the name without an extension.
        if (file.extension.trim().isEmpty()) {
            if (type != null && type.startsWith("image")) {
                file.extension = "jpg";
                file.filename += "." + file.extension;
            } else if (type != null && type.startsWith("pdf")) {
                file.extension = "pdf";
                file.filename += "." + file.extension;
            }
        }
        // Saved once before copying so the record exists, then saved again with fileValid set once
        // the copy succeeds.
        file.save();
        try {
            // Only image content is copied into the local file named by filename; non-image
            // records are marked valid without a copy.
            if (isImage){
                File localFile = IOUtil.getFile(mContext, file.filename);
                try (FileOutputStream outputStream = new FileOutputStream(localFile);
                     InputStream inputStream = mContext.getContentResolver().openInputStream(data)) {
                    IOUtil.copyAll(inputStream, outputStream);
                }
            }
            file.fileValid = true;
            file.save();
        } catch (Exception | OutOfMemoryError e) {
            file.delete();
            Toast.makeText(ClickApplication.getInstance(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        updateView();
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // An annotation result refreshes the rows and reports handled whatever the resultCode; an
        // image-review result with data saves the Uri from EXTRA_BITMAP as an image but still
        // returns false.
        if (requestCode == RC_ANNOTATION){
            updateView();
            return true;
        } else if (requestCode == PictureElement.IMAGE_REVIEW && intent != null) {
            saveFile((Uri) intent.getParcelableExtra(PictureElement.EXTRA_BITMAP), "image", true);
        }
        return false;
    }

    @Override
    public void contentsFromJSON(JSONObject question, int questionnaireId) throws JSONException {
        // Only the id and the files array are read; questionnaireId is not used.
        id = question.optInt("id");
        preFiles = question.optJSONArray("files");
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        // Output is {"id", "files"}; each stored record gives filename, description, locked true,
        // location when it is not "", and x and y only when both are non-negative, so x 0.5 with y
        // -1 omits both.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        JSONArray files = new JSONArray();
        List<FileModel> fileModels = FileModel.getByQuestion(id,
                procedureManager.getQuestionnaireId(), true);
        if (fileModels != null) {
            for (FileModel file : fileModels) {
                String fileName = file.filename;
                String tags = file.description;
                String location = file.bodyLocation;
                float locX = file.bodyLocationX;
                float locY = file.bodyLocationY;
                JSONObject fileElement = new JSONObject();
                fileElement.put("filename", fileName);
                fileElement.put("description", tags);
                fileElement.put("locked", true);
                if (!"".equals(location)) {
                    fileElement.put("location", location);
                }
                if (locX >= 0 && locY >= 0) {
                    fileElement.put("x", locX);
                    fileElement.put("y", locY);
                }
                files.put(fileElement);
            }
        }
        // Files from the question JSON follow the stored ones, copied as they are.
        if (preFiles != null) {
            for (int i = 0; i < preFiles.length(); ++i) {
                JSONObject elem = preFiles.getJSONObject(i);
                files.put(elem);
            }
        }
        jsonObject.put("files", files);
        return jsonObject;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

}
