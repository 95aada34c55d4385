/*
 * Extension helpers that recolour a view's background drawable in place and hand image loading for
 * an ImageView to ImageUtil.
 */
package com.ralbelor.extension

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt

import com.ralbelor.util.ImageUtil

fun View.setShapeBackgroundColor(@ColorInt color: Int) {
    // Any other background type, or no background at all, leaves the view unchanged.
    when (background) {
        is ShapeDrawable -> {
            (background as ShapeDrawable).paint?.color = color
        }
        is GradientDrawable -> {
            (background as GradientDrawable).setColor(color)
        }
        is ColorDrawable -> {
            (background as ColorDrawable).color = color
        }
    }
}

fun ImageView.loadUrl(url: String?) {
    // A null url is passed through to ImageUtil as is.
    ImageUtil.loadImage(this, url)
}
