package com.ralbelor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralbelor.R;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.db.model.Image;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.rxandroidaudio.PlayConfig;
import com.ralbelor.util.rxandroidaudio.RxAudioPlayer;
import com.ralbelor.view.MultiSelectSpinner;
import com.github.barteksc.pdfviewer.PDFView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lets the user add a caption and body locations to a stored image or file, then save or discard
 * it. onCreate loads either an Image (when IMAGE_ID is 0 or more) or a FileModel, and shows it as
 * an image, a PDF or a playable audio entry. It then builds the body-part list from a placeholder
 * plus the record's JSON tags and restores the saved caption and locations. Done writes the fields
 * back to whichever record is loaded, and a confirmed discard deletes both the disk file and the
 * record. Audio playback shares the isPlayingAudio flag between the play callbacks, the play
 * button and onDestroy.
 */
public class ImageAnnotation extends AppCompatActivity implements View.OnClickListener {

    public static String FILE_ID = "file_id";
    public static String IMAGE_ID = "image_id";
    public static String BODY_PARTS = "BODY_PARTS";
    private EditText mDescription;
    private MultiSelectSpinner mBodyPart;
    private List<String> mDefaultPartsList;
    private Image image;
    private FileModel file;
    private TextView btnPlay;
    private RxAudioPlayer audioPlayer;
    private Disposable audioDisposable;
    /**
     * Set only by the playback callbacks and stopAudio; it decides whether the play button stops
     * or starts audio and whether onDestroy needs cleanup.
     */
    private boolean isPlayingAudio = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_annotation);

        mDescription = findViewById(R.id.ImageAnnotation_caption);
        mBodyPart = findViewById(R.id.ImageAnnotation_body_part);
        findViewById(R.id.ImageAnnotation_discard).setOnClickListener(this);
        findViewById(R.id.ImageAnnotation_done).setOnClickListener(this);


        // The order matters. showContent loads the image or file, whose tags give the part list
        // after its placeholder, and setSelection reads that record's saved location.
        showContent();
        buildBodyParts();
        mBodyPart.setItems(mDefaultPartsList);
        mBodyPart.setOriginalItems(mDefaultPartsList);
        mBodyPart.setSelection(0);

        setSelection();

        // The screen uses its own layout buttons instead of the action bar.
        getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs only while audio is playing: playback is stopped and its subscription
        // disposed so no callback touches the views after destroy.
        if (isPlayingAudio) {
            stopAudio();
            if (audioDisposable != null && !audioDisposable.isDisposed()) {
                audioDisposable.dispose();
            }
        }
    }

    private void showContent() {
        Intent intent = getIntent();
        // The id is read as a long and narrowed to int; the default of -1 means no image was
        // passed, so the file branch is used.
        int imageId = (int) intent.getLongExtra(IMAGE_ID, -1);
        if (imageId >= 0) {
            image = Image.load(Image.class, imageId);
            ImageView imageView = findViewById(R.id.ImageAnnotation_image);
            imageView.setVisibility(View.VISIBLE);
            IOUtil.loadImageToImageView(this, image.getId() + "", imageView);
        } else {
            file = FileModel.load(FileModel.class, (int) intent.getLongExtra(FILE_ID, -1));
            if (file == null) {
                // With neither record loaded no content is shown, and setSelection later returns
                // early.
                return;
            }
            if (file.isImageFile()) {
                ImageView imageView = findViewById(R.id.ImageAnnotation_image);
                imageView.setVisibility(View.VISIBLE);
                // ImageLoader needs a URI string, so the stored filename is first resolved to a
                // File.
                String uri = Uri.fromFile(IOUtil.getFile(this, file.filename)).toString();
                ImageLoader.getInstance().displayImage(uri, imageView);
            } else if (file.isPDFFile()) {
                PDFView pdfView = findViewById(R.id.ImageAnnotation_pdf);
                pdfView.setVisibility(View.VISIBLE);
                pdfView.fromFile(IOUtil.getFile(this, file.filename)).load();
            } else if (file.isAudioFile()) {
                View audioView = findViewById(R.id.ImageAnnotation_audio);
                audioView.setVisibility(View.VISIBLE);
                ((TextView) audioView.findViewById(com.ralbelor.dermutopia.R.id.tvName)).setText(file.filename);
                btnPlay = audioView.findViewById(com.ralbelor.dermutopia.R.id.btnPlay);
                // The one button toggles playback according to isPlayingAudio.
                btnPlay.setOnClickListener(view -> {
                    if (isPlayingAudio) {
                        stopAudio();
                    } else {
                        playAudio();
                    }
                });

            }
        }
    }

    private void buildBodyParts() {
        mDefaultPartsList = new ArrayList<>();
        // Index 0 is always the "no location" placeholder, which setSelection falls back to when
        // nothing is saved.
        mDefaultPartsList.add(getString(R.string.image_annotation_row_no_location_specified));

        try {
            String sBodyParts = image != null ? image.tags : file.tags;
            if (sBodyParts != null && sBodyParts.trim().length() > 0) {

                // Tags are a JSON array of strings; for example, ["Arm","Leg"] gives the list
                // [placeholder, Arm, Leg].
                JSONArray parts = new JSONArray(sBodyParts);

                for (int i = 0; i < parts.length(); i++) {
                    mDefaultPartsList.add(parts.optString(i));
                }
            }
        } catch (Exception e) {
            // If the tags fail to parse, the list keeps the placeholder and any entries added
            // before the error.
            e.printStackTrace();
        }
    }

    private void setSelection() {
        mBodyPart.setItems(mDefaultPartsList);
        if (image == null && file == null) {
            return;
        }

        String sBodyParts = image != null ? image.bodyLocation : file.bodyLocation;
        // An empty saved location selects the placeholder instead of nothing.
        sBodyParts = TextUtils.isEmpty(sBodyParts) ? mDefaultPartsList.get(0) : sBodyParts;

        mDescription.setText(image != null ? image.description : file.description);

        // Saved locations are comma-separated; for example, "Arm,Leg" selects both Arm and Leg.
        String[] bodyParts = sBodyParts.split(",");
        mBodyPart.setSelection(bodyParts);
    }

    public void showConfirmDialog() {
        // The prompt text depends on whether an image or a file is loaded; only the positive
        // button deletes and closes.
        new AlertDialog.Builder(this)
                .setMessage(image != null ? R.string.image_annotation_discard_prompt
                        : R.string.file_annotation_discard_prompt)
                .setPositiveButton(R.string.discard_image, (dialog, which) -> {
                    deleteFile();
                    finish();
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ImageAnnotation_body_part:
                startActivity(new Intent(this, BodyPartPicker.class));
                break;
            case R.id.ImageAnnotation_discard:
                showConfirmDialog();
                break;
            case R.id.ImageAnnotation_done:
                // The fields are written before finish() so the record is saved as the screen
                // closes.
                saveFile();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The disk file is removed before the database record; an image's file is found by its id, and
     * other files by their stored filename.
     */
    private void deleteFile() {
        if (image != null) {
            File file = IOUtil.getImageFile(this, image.getId() + "");
            if (file.exists()) {
                file.delete();
            }
            image.delete();
        } else if (this.file != null) {
            File file = IOUtil.getFile(this, this.file.filename);
            if (file.exists()) {
                file.delete();
            }
            this.file.delete();
        }
    }

    private void saveFile() {
        if (image != null) {
            // Caption and location are trimmed before storing, and isShrink is copied from the
            // spinner's state.
            image.description = mDescription.getText().toString().trim();
            image.bodyLocation = mBodyPart.buildSelectedItemString().trim();
            image.isShrink = mBodyPart.isShrink();
            image.save();
        } else if (file != null) {
            file.description = mDescription.getText().toString().trim();
            file.bodyLocation = mBodyPart.buildSelectedItemString().trim();
            file.isShrink = mBodyPart.isShrink();
            file.save();
        }
    }


    private void playAudio() {
        if (audioPlayer == null) {
            // The shared player instance is fetched once and reused for later plays.
            audioPlayer = RxAudioPlayer.getInstance();
        }
        // Callbacks run on the main thread because they change the button text; the first emission
        // switches to the stop icon and sets the flag, and completion restores the play icon.
        audioDisposable = audioPlayer.play(PlayConfig.file(IOUtil.getFile(this, file.filename)).build())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    isPlayingAudio = false;
                    btnPlay.setText(R.string.fa_play_solid);
                }).subscribe(started -> {
                    btnPlay.setText(R.string.fa_stop_solid);
                    isPlayingAudio = true;
                }, e -> {
                    // An error clears the flag but leaves the button text unchanged.
                    isPlayingAudio = false;
                    e.printStackTrace();
                });
    }

    private void stopAudio() {
        // Reached only while isPlayingAudio is true, which only a playAudio subscription sets, so
        // audioPlayer and btnPlay are already set.
        audioPlayer.stopPlay();
        isPlayingAudio = false;
        btnPlay.setText(R.string.fa_play_solid);
    }
}
