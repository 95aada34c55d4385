/*
 * Lets the user place the image from EXTRA_URI in a zoomable TouchImageView, then crops the area
 * covered by a bounding view and returns it as a file Uri. Once TouchImageView has measured the
 * image, the bounding view is resized to the image's aspect ratio. OK reads the displayed pixels,
 * cuts out the bounded rectangle and writes it to a JPEG. It then returns that Uri along with the
 * EXTRA_ID and EXTRA_TAG it received. Cancel finishes without setting a result.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.ralbelor.R;
import com.ralbelor.view.TouchImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;

public class PictureReviewActivity extends Activity {
    private ViewGroup mDisplayLayout;
    private TouchImageView mImageView;
    private View mResultView;
    private Button btnOk, btnCancel;

    /**
     * The id and tag are read from the launching intent and passed back unchanged with the result,
     * so the caller can tell which request the result answers. The id is -1 when the extra is
     * missing.
     */
    private int mId;
    private String mTag;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.picture_review);

        mId = getIntent().getIntExtra("EXTRA_ID", -1);
        mTag = getIntent().getStringExtra("EXTRA_TAG");

        initView();

        runResizeImage();
    }


    private void initView() {
        mDisplayLayout = findViewById(R.id.display_layout);
        mImageView = findViewById(R.id.image);
        mResultView = findViewById(R.id.view_bound);
        btnOk = findViewById(R.id.ok);
        btnCancel = findViewById(R.id.cancel);


        // The bounding view's height is the layout width times actH / actW. For example, a
        // 1080-pixel-wide layout and a 400x300 image give 1080*300/400 = 810.
        mImageView.setMeasure(() -> {
            int actW = mImageView.actW;
            int actH = mImageView.actH;
            int realH = mDisplayLayout.getMeasuredWidth() * actH / actW;
            mResultView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    realH, Gravity.CENTER));
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The drawing cache holds what the view shows right now, so any zoom or pan is
                    // part of the crop.
                    mImageView.setDrawingCacheEnabled(true);
                    Bitmap mapImage = mImageView.getDrawingCache();

                    // Left and top are clamped to 0 because the centred bounding view can be
                    // taller than its parent, which makes its top negative.
                    int l = Math.max(mResultView.getLeft(), 0);
                    int t = Math.max(mResultView.getTop(), 0);

                    Rect mapPosDest = new Rect(l, t, mResultView.getRight(), mResultView.getBottom());
                    int destWidth = mapPosDest.width();
                    int destHeigth = mapPosDest.height();
                    // Width and height are cut so the crop stays inside the cache bitmap. For
                    // example, left 0, width 1080 and a bitmap 1000 wide give destWidth 1000.
                    if (mapPosDest.left + mapPosDest.width() > mapImage.getWidth())
                        destWidth = mapImage.getWidth() - mapPosDest.left;
                    if (mapPosDest.top + mapPosDest.height() > mapImage.getHeight())
                        destHeigth = mapImage.getHeight() - mapPosDest.top;
                    Bitmap copyBitmap = Bitmap.createBitmap(destWidth, destHeigth,
                            Bitmap.Config.RGB_565);

                    RectF rect = new RectF(mapPosDest.left, mapPosDest.top,
                            destWidth, destWidth);

                    Canvas canvas = new Canvas(copyBitmap);
                    Path path = new Path();
                    path.addRect(rect, Path.Direction.CW);
                    canvas.clipPath(path);
                    Rect srcRect = new Rect(0, 0, mapImage.getWidth(),
                            mapImage.getHeight());
                    Rect destRect = new Rect(0, 0, destWidth, destHeigth);
                    canvas.drawBitmap(mapImage, srcRect, destRect, new Paint());

                    // The scale of 1 keeps createBitmap from resizing, so the cropped bitmap has
                    // exactly destWidth x destHeigth pixels.
                    Matrix matrix = new Matrix();
                    float scaleWidth = 1, scaleHeight = 1;
                    matrix.postScale(scaleWidth, scaleHeight);
                    Bitmap croppedBitmap = Bitmap.createBitmap(mapImage,
                            mapPosDest.left,
                            mapPosDest.top, destWidth,
                            destHeigth, matrix, true);

                    Uri outputUri = getImageUri(PictureReviewActivity.this, croppedBitmap);

                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_BITMAP", outputUri);
                    intent.putExtra("EXTRA_ID", mId);
                    intent.putExtra("EXTRA_TAG", mTag);

                    // finish() runs even after an exception. In that case no result is set, so the
                    // caller gets RESULT_CANCELED.
                    setResult(Activity.RESULT_OK, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                finish();
            }
        });
        btnCancel.setOnClickListener(view -> PictureReviewActivity.this.finish());
    }


    /**
     * Implemented by the lambda passed to setMeasure in initView. TouchImageView calls it once
     * actW and actH are known.
     */
    public interface Measure {
        void doneMeasure();
    }


    /**
     * Glide loads the image into the view asynchronously, and zoom is limited to 4 times. Failures
     * are logged to Crashlytics, not shown to the user.
     */
    private void runResizeImage() {
        try {
            Uri imageUri = getIntent().getParcelableExtra("EXTRA_URI");

            Glide.with(this).load(imageUri).into(mImageView);
            mImageView.setMaxZoom(4);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The millisecond timestamp in the name keeps files apart. Quality 100 keeps the most detail.
     * Any I/O failure returns null, which the OK handler then puts into EXTRA_BITMAP as it is.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {
        try {
            // Writes the cropped picture as a JPEG into the app's external cache directory.
            File file = new File(inContext.getExternalCacheDir(), "image_" +
                    System.currentTimeMillis() + ".jpg");
            // mkdirs creates the cache directory if it does not exist yet, so the FileOutputStream
            // can open the file.
            file.getParentFile().mkdirs();
            FileOutputStream fOut = new FileOutputStream(file);
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
