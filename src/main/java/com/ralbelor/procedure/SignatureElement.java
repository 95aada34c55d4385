package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.SignatureActivity;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ViewUtils;
import com.cogini.OnActivityResultListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signature drawn on the signature screen ("signature"). The drawing is kept as a PNG file of
 * this question and questionnaire, goes into the upload as a bundled resource named
 * "&lt;question id&gt;_signature.png", and the answer lists it like a picture:
 * {"id": q, "images": [{"filename": "&lt;q&gt;_signature.png", "description": ""}]}. The answer
 * text is that file name, so the question counts as answered once signed.
 */
public class SignatureElement extends ProcedureElement implements OnActivityResultListener {
    private static final int RC_SIGNATURE = 2105;

    private ImageView ivSignature;
    // Images of an answer received from elsewhere, kept while no signature is drawn here.
    private JSONArray preImages;

    public SignatureElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        ivSignature = new ImageView(mContext);
        ivSignature.setAdjustViewBounds(true);
        ivSignature.setMaxHeight((int) ViewUtils.convertDpToPixel(160, mContext));
        layout.addView(ivSignature, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!viewOnly) {
            Button btnSign = createButton(R.string.element_sign);
            btnSign.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, SignatureActivity.class);
                intent.putExtra("questionId", id);
                procedureManager.startActivityForResult(intent, RC_SIGNATURE);
            });
            layout.addView(btnSign, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        updateView();
        return encapsulateQuestion(layout, LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
        if (ivSignature == null) {
            return;
        }
        if (hasSignature()) {
            ivSignature.setImageBitmap(BitmapFactory.decodeFile(getSignatureFile().getAbsolutePath()));
            ivSignature.setVisibility(View.VISIBLE);
        } else {
            ivSignature.setImageDrawable(null);
            ivSignature.setVisibility(View.GONE);
        }
    }

    /**
     * The signature screen returns the drawing as "signature_bitmap", a file it overwrites on every
     * signing, so the drawing is copied to this question's own file at once.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGNATURE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra("signature_bitmap");
            if (uri != null) {
                try {
                    InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
                    FileOutputStream outputStream = new FileOutputStream(getSignatureFile());
                    IOUtil.copyAll(inputStream, outputStream);
                    inputStream.close();
                    outputStream.close();
                    isUserInput = true;
                    answer.setAnswer(getBundledName());
                    updateView();
                    onAnswerChanged();
                } catch (Exception e) {
                    Toast.makeText(ClickApplication.getInstance(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return true;
    }

    private File getSignatureFile() {
        return IOUtil.getFile(mContext, String.format(Locale.ENGLISH, "signature_%d_%d.png", procedureManager.getQuestionnaireId(), id));
    }

    private String getBundledName() {
        return id + "_signature.png";
    }

    /**
     * Signed here: the answer names this question's signature and its file is on the device. A
     * file left by another questionnaire with the same ids does not count.
     */
    private boolean hasSignature() {
        return getBundledName().equals(answer.getAnswer()) && getSignatureFile().exists();
    }

    @Override
    public BundledResource[] getBundledResources() {
        if (!hasSignature()) {
            return null;
        }
        return new BundledResource[]{new BundledResource(Uri.fromFile(getSignatureFile()), getBundledName())};
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        JSONArray images = new JSONArray();
        if (hasSignature()) {
            JSONObject image = new JSONObject();
            image.put("filename", getBundledName());
            image.put("description", "");
            images.put(image);
        } else if (preImages != null) {
            images = preImages;
        }
        jsonObject.put("images", images);
        return jsonObject;
    }

    /**
     * The answer text becomes the first image's file name, so a draft signed on this device shows
     * its signature again.
     */
    @Override
    public void contentsFromJSON(JSONObject jsonObject, int questionnaireId) throws JSONException {
        preImages = jsonObject.optJSONArray("images");
        String filename = "";
        if (preImages != null && preImages.length() > 0) {
            filename = preImages.getJSONObject(0).optString("filename");
        }
        answer.setAnswer(filename, false);
        if (!TextUtils.isEmpty(filename)) {
            isUserInput = true;
        }
        if (isViewActive()) {
            updateView();
        }
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}
