/*
 * Lets the user touch a point on a front or back body drawing and returns it as fractions of the
 * image size. onTouch maps the touch through the inverse of the ImageView's matrix into drawable
 * coordinates and divides by the drawable's intrinsic size, storing -1 for a point outside it.
 * updateMarker then reads the matching pixel of the current side's colormap bitmap and logs it.
 * Flip swaps the side and reloads the drawing, Clear forgets the point, and Done returns x and y
 * as extras with RESULT_OK.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralbelor.R;

/** Activity for picking a point on a front or back body image. */
public class BodyPartPicker extends Activity implements View.OnClickListener, View.OnTouchListener {
    private ImageView image;
    /**
     * Either "front" or "back"; it selects both the drawing and the colormap.
     */
    private String side = "front";
    private Bitmap frontColormap;
    private Bitmap backColormap;
    /**
     * Fractions in the range 0 to 1 of the drawable, or -1 when no point is picked or the touch
     * fell outside.
     */
    float x = -1;
    float y = -1;
    String partName = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_part_picker);

        image = findViewById(R.id.BodyPartPicker_image);
        image.setOnTouchListener(this);

        Button clear = findViewById(R.id.BodyPartPicker_clear);
        clear.setOnClickListener(this);
        Button done = findViewById(R.id.BodyPartPicker_done);
        done.setOnClickListener(this);
        Button flip = findViewById(R.id.BodyPartPicker_flip);
        flip.setOnClickListener(this);

        backColormap = BitmapFactory.decodeResource(getResources(), R.drawable.body_back_colormap);
        frontColormap = BitmapFactory.decodeResource(getResources(), R.drawable.body_front_colormap);
    }

    /**
     * Scales the fractions to the colormap's own pixel size, so the colormap need not match the
     * drawing's resolution. For example, x 0.25 on a 200-pixel-wide colormap reads column 50.
     */
    private void updateMarker() {
        if ((x >= 0) && (y >= 0)) {
            int pixel = 0;
            if (side.equals("front")) {
                pixel = frontColormap.getPixel((int) (x * frontColormap.getWidth()),
                        (int) (y * frontColormap.getHeight()));
            } else {
                pixel = backColormap.getPixel((int) (x * backColormap.getWidth()),
                        (int) (y * backColormap.getHeight()));
            }

            Log.i("BodyPartPicker", "color picked is " + pixel);
        }
    }

    private void updateImage() {
        int id = R.drawable.body_front;
        if (side.equals("back")) {
            id = R.drawable.body_back;
        }

        // The previous bitmap is recycled before the new one is set, so its memory is freed at
        // once instead of both being held.
        Drawable oldIcon = image.getDrawable();
        if ((oldIcon != null) && (oldIcon instanceof BitmapDrawable)) {
            ((BitmapDrawable) oldIcon).getBitmap().recycle();
        }
        image.setImageBitmap(BitmapFactory.decodeResource(getResources(), id));

        updateMarker();
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BodyPartPicker_flip:
                side = (side.equals("front")) ? "back" : "front";
                updateImage();
                break;
            case R.id.BodyPartPicker_clear:
                x = y = -1;
                partName = null;
                break;
            case R.id.BodyPartPicker_done:
                // The extras are floats, set to -1 when nothing valid was picked.
                Intent ret = new Intent();
                ret.putExtra("x", x);
                ret.putExtra("y", y);
                ret.putExtra("name", "");
                setResult(Activity.RESULT_OK, ret);
                finish();
                break;
        }
    }

    /**
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     *      android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The inverse matrix undoes the ImageView's scaling and offset, giving coordinates in the
        // drawable's own pixels.
        Matrix inverse = new Matrix();
        image.getImageMatrix().invert(inverse);

        float[] touchPoint = new float[] { event.getX(), event.getY() };
        inverse.mapPoints(touchPoint);

        float maxX = image.getDrawable().getIntrinsicWidth();
        float maxY = image.getDrawable().getIntrinsicHeight();
        // Example: with an intrinsic width of 400, a touch mapping to 100 gives x 0.25, while one
        // mapping to -5 or 410 gives -1.
        x = ((touchPoint[0] < 0) || (touchPoint[0] > maxX)) ? -1 : touchPoint[0] / maxX;
        y = ((touchPoint[1] < 0) || (touchPoint[1] > maxY)) ? -1 : touchPoint[1] / maxY;
        Log.d("BodyPartPicker", "touched " + x + "," + y);
        updateMarker();

        // Returning true keeps the rest of the gesture coming here, so each move updates the
        // point.
        return true;
    }
}
