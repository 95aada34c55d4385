/*
 * Resolves "link" to a full URL through LinkElement.absoluteUrl, hands it to the image loader to
 * display, and passes the same URL to the full-screen viewer when the picture is tapped.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.activity.ImageViewerActivity;
import com.ralbelor.model.Procedure;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instruction picture ("link_instruction" with "link_type": "image"): the image at "link" is
 * shown in the form, and a tap opens it full screen. Nothing is answered.
 */
public class ImageInstructionElement extends LinkElement {

    public ImageInstructionElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        // Resolved even when the link is empty, but only used inside the branch below.
        final String url = absoluteUrl(mContext, link);
        ImageView ivImage = new ImageView(mContext);
        ivImage.setAdjustViewBounds(true);
        ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With no link, the element shows an empty image view that does nothing when tapped.
        if (!TextUtils.isEmpty(link)) {
            ImageLoader.getInstance().displayImage(url, ivImage);
            ivImage.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, ImageViewerActivity.class);
                // The viewer receives the already resolved address, so it does not resolve the
                // link again.
                intent.putExtra("url", url);
                mContext.startActivity(intent);
            });
        }
        return encapsulateQuestion(ivImage, LinearLayout.VERTICAL);
    }
}
