package com.ralbelor.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import androidx.annotation.ColorInt;

public class ViewUtils {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fills the view's shape background (e.g. a circle drawable) with the colour. The drawable is
     * mutated first, so views sharing the same drawable resource keep their own colours. A view with
     * another kind of background, or none, gets a plain colour background.
     */
    public static void setBackgroundShape(View view, @ColorInt int color) {
        Drawable background = view.getBackground();
        if (background == null) {
            view.setBackgroundColor(color);
            return;
        }
        background = background.mutate();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(color);
        } else {
            view.setBackgroundColor(color);
            return;
        }
        view.setBackground(background);
    }
}
