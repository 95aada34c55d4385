/*
 * Stand-in for pinchtozoom (com.pinchtozoom), written from the app's calls, because no registry serves it.
 */
package com.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Set as an ImageView's OnTouchListener: one finger pans the image, two fingers zoom it about their midpoint (between
 * the fitted size and 8 times that) and pan it. On the first touch of a new image the view is switched to
 * ScaleType.MATRIX with the image fitted and centred. A smaller image stays centred; a larger one cannot be dragged
 * past its edges.
 */
public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private static final float MAX_ZOOM = 8f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private Drawable drawable;
    private float minScale = 1f;
    private float lastX;
    private float lastY;
    private float lastDistance;
    private int activePointers;

    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!(view instanceof ImageView)) return false;
        ImageView image = (ImageView) view;
        Drawable current = image.getDrawable();
        if (current == null || current.getIntrinsicWidth() <= 0 || current.getIntrinsicHeight() <= 0) return false;
        if (current != drawable || image.getScaleType() != ImageView.ScaleType.MATRIX) fit(image, current);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
                startGesture(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() != activePointers) {
                    startGesture(event);
                    break;
                }
                float x = midX(event);
                float y = midY(event);
                if (activePointers >= 2) {
                    float distance = distance(event);
                    if (lastDistance > 0 && distance > 0) {
                        float scale = currentScale();
                        float factor = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * distance / lastDistance)) / scale;
                        matrix.postScale(factor, factor, x, y);
                    }
                    lastDistance = distance;
                }
                matrix.postTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                constrain(image);
                image.setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointers = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /** The image fitted in the view and centred, as ScaleType.FIT_CENTER shows it. */
    private void fit(ImageView image, Drawable current) {
        drawable = current;
        float viewWidth = image.getWidth() - image.getPaddingLeft() - image.getPaddingRight();
        float viewHeight = image.getHeight() - image.getPaddingTop() - image.getPaddingBottom();
        float width = current.getIntrinsicWidth();
        float height = current.getIntrinsicHeight();
        minScale = Math.min(viewWidth / width, viewHeight / height);
        if (minScale <= 0) minScale = 1f;
        matrix.reset();
        matrix.postScale(minScale, minScale);
        matrix.postTranslate((viewWidth - width * minScale) / 2f, (viewHeight - height * minScale) / 2f);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageMatrix(matrix);
    }

    /** Pointers changed: the next move measures from here (the first two pointers that stay down). */
    private void startGesture(MotionEvent event) {
        int up = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        activePointers = event.getPointerCount() - (up >= 0 ? 1 : 0);
        float[] xs = new float[2];
        float[] ys = new float[2];
        int n = 0;
        for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
            if (i == up) continue;
            xs[n] = event.getX(i);
            ys[n] = event.getY(i);
            n++;
        }
        if (n == 0) return;
        lastX = n == 2 ? (xs[0] + xs[1]) / 2f : xs[0];
        lastY = n == 2 ? (ys[0] + ys[1]) / 2f : ys[0];
        lastDistance = n == 2 ? (float) Math.hypot(xs[0] - xs[1], ys[0] - ys[1]) : 0;
    }

    private static float midX(MotionEvent event) {
        return event.getPointerCount() >= 2 ? (event.getX(0) + event.getX(1)) / 2f : event.getX(0);
    }

    private static float midY(MotionEvent event) {
        return event.getPointerCount() >= 2 ? (event.getY(0) + event.getY(1)) / 2f : event.getY(0);
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private float currentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Centres the image along an axis where it is smaller than the view, else keeps the view covered. */
    private void constrain(ImageView image) {
        float viewWidth = image.getWidth() - image.getPaddingLeft() - image.getPaddingRight();
        float viewHeight = image.getHeight() - image.getPaddingTop() - image.getPaddingBottom();
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx;
        float dy;
        if (bounds.width() <= viewWidth) dx = (viewWidth - bounds.width()) / 2f - bounds.left;
        else dx = bounds.left > 0 ? -bounds.left : bounds.right < viewWidth ? viewWidth - bounds.right : 0;
        if (bounds.height() <= viewHeight) dy = (viewHeight - bounds.height()) / 2f - bounds.top;
        else dy = bounds.top > 0 ? -bounds.top : bounds.bottom < viewHeight ? viewHeight - bounds.bottom : 0;
        matrix.postTranslate(dx, dy);
    }
}
