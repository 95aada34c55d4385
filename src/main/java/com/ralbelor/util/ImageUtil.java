package com.ralbelor.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageUtil {

    /**
     * Shows the image at the URL (http(s), file:// ...) in the view; with no URL (null, empty or the
     * text "null") the view is cleared.
     */
    public static void loadImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url) || "null".equalsIgnoreCase(url)) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
