/*
 * Captures a handwritten signature on a DrawingView and returns it to the caller as a file Uri of
 * a PNG. Below API 33, if write-storage permission is missing, it asks for it through
 * TedPermission and closes the screen if the user refuses. Cancel sets RESULT_CANCELED. Done
 * writes the view's drawing cache to signature.png in the external cache directory and returns its
 * Uri under "signature_bitmap". Either button finishes the activity.
 */
package com.ralbelor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.ralbelor.R;
import com.ralbelor.view.DrawingView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private DrawingView mDrawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Button cancel = findViewById(R.id.signature_cancel);
        cancel.setOnClickListener(this);
        Button done = findViewById(R.id.signature_done);
        done.setOnClickListener(this);

        mDrawingView = findViewById(R.id.signature_drawing_view);

        // TIRAMISU is API 33; the permission check runs only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        finish();
                    }
                };
                TedPermission.create()
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(R.string.signature_write_file_permission_denied_message)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Uri uri;
        switch (v.getId()) {
            case R.id.signature_cancel:
                setResult(RESULT_CANCELED);
                break;
            case R.id.signature_done:
                // The drawing cache is enabled first so getDrawingCache returns a bitmap of the
                // current strokes.
                mDrawingView.setDrawingCacheEnabled(true);
                uri = getImageUri(this, mDrawingView.getDrawingCache());
                Intent intent = new Intent();
                intent.putExtra("signature_bitmap", uri);
                // No image written means no signature to return.
                setResult(uri != null ? RESULT_OK : RESULT_CANCELED, intent);
                break;
            default:
                break;
        }

        // Every click finishes, including unmatched ids, which leave the result unset and so the
        // Activity default of RESULT_CANCELED.
        finish();
    }

    /**
     * Writes to one fixed file name, so each signature overwrites the previous file. Any exception
     * while writing returns null, which onClick turns into RESULT_CANCELED.
     */
    private Uri getImageUri(Context context, Bitmap inImage) {
        Uri imageFileUri = null;

        try {
            File imagePath = new File(context.getExternalCacheDir(), "signature.png");
            imagePath.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            inImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            imageFileUri = Uri.fromFile(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageFileUri;
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }
}
