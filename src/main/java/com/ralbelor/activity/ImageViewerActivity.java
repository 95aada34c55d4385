/*
 * Shows one image from the "url" intent extra in an ImageView that can be pinch-zoomed, with a
 * loading view laid over it. Glide loads the image, and its listener hides the loading view when
 * the load ends, whether it succeeded or failed.
 */
package com.ralbelor.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralbelor.R;
import com.pinchtozoom.ImageMatrixTouchHandler;

public class ImageViewerActivity extends BaseActivity {
    View pgbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        // The loading view's id comes from the com.ralbelor.dermutopia R class, not from the R
        // class that supplies the layout.
        pgbLoading = findViewById(com.ralbelor.dermutopia.R.id.pgbLoading);

        ImageView ivPicture = findViewById(R.id.photoView);
        // The touch handler changes the image matrix to zoom and pan, so it needs the ImageView
        // that Glide fills below.
        ivPicture.setOnTouchListener(new ImageMatrixTouchHandler(this));

        Glide.with(ivPicture.getContext())
                .load(getIntent().getStringExtra("url"))
                .listener(new RequestListener<Drawable>() {
                    // Returning false in both callbacks lets Glide carry on with its normal
                    // handling, such as putting the loaded drawable into the view. The callbacks
                    // only hide the loading view.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        pgbLoading.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        pgbLoading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(ivPicture);
    }

    /**
     * An empty action bar layout is used, so this screen has no title or buttons.
     */
    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }
}
