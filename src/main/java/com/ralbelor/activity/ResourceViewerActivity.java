/*
 * Resolves one resource reference to a URL and a local file, then shows it according to its
 * extension. A PDF goes to PDFViewerActivity and this screen closes. Video and audio play in a
 * VideoView with media controls, and images load through Glide. Any other type shows a "cannot
 * show" message naming the file. Each branch uses the downloaded file when it exists and otherwise
 * the URL.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.ralbelor.R;
import com.ralbelor.db.model.Resource;
import com.ralbelor.util.IOUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows one resource: a video or audio file plays, an image is shown, a PDF opens in
 * PDFViewerActivity. The extra INTENT_ACTION_RESOURCE_URL is the resource's URL, or the stored
 * name of a resource already downloaded (BaseWebFragment). The downloaded file is shown when there
 * is one, otherwise the file at the URL.
 */
public class ResourceViewerActivity extends BaseActivity {
    public static final String INTENT_ACTION_RESOURCE_URL = "INTENT_ACTION_RESOURCE_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_viewer);

        String url = getIntent().getStringExtra(INTENT_ACTION_RESOURCE_URL);
        // With no scheme, the extra is a stored resource name. If no Resource has that name, url
        // keeps the name as it is.
        if (Uri.parse(url).getScheme() == null) {
            Resource resource = Resource.getByName(url);
            if (resource != null) {
                url = resource.url;
            }
        }
        // The local copy is looked up by URL; file.exists() in each branch below decides between
        // local and remote.
        File file = IOUtil.getResourceFileByUrl(url);
        String name = IOUtil.fileNameFromURL(url);
        // Lower-cased so that an upper-case extension such as "PDF" still matches the lower-case
        // comparisons below.
        String extension = IOUtil.getFileExtension(url).toLowerCase(Locale.ROOT);
        setActionBarTitle(name);

        // A PDF is handed off and this activity finishes, so Back returns to the screen that
        // opened the resource rather than to an empty viewer.
        if (extension.equals("pdf")) {
            Intent intent = new Intent(this, PDFViewerActivity.class);
            // PDFViewerActivity gets "file_path" for a downloaded file or "url" for a remote one,
            // never both.
            if (file.exists()) {
                intent.putExtra("file_path", file.getAbsolutePath());
            } else {
                intent.putExtra("url", url);
            }
            intent.putExtra("title", name);
            startActivity(intent);
            finish();
        } else if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(extension)
                || Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(extension)) {
            VideoView videoView = findViewById(R.id.resourceViewer_videoView);
            videoView.setVisibility(View.VISIBLE);
            MediaController mediaController = new MediaController(this);
            // Anchoring the controller to the VideoView places the play/pause and seek controls
            // over the player.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // Prefers the downloaded file and streams from the URL only when no local copy exists.
            videoView.setVideoURI(file.exists() ? Uri.fromFile(file) : Uri.parse(url));
            videoView.start();
        } else if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(extension)) {
            ImageView imageView = findViewById(R.id.resourceViewer_imageView);
            imageView.setVisibility(View.VISIBLE);
            if (file.exists()) {
                Glide.with(this).load(file).into(imageView);
            } else {
                Glide.with(this).load(url).into(imageView);
            }
        } else {
            // Any extension not matched above (including an empty one) ends here, with the file
            // name in the message.
            TextView tvMessage = findViewById(R.id.resourceViewer_tvMessage);
            tvMessage.setText(getString(R.string.screens_resource_cannot_show, name));
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
