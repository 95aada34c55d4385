package com.ralbelor.tables;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.tables.Forms.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.AudioRecordingActivity;
import com.ralbelor.activity.ImageAnnotation;
import com.ralbelor.activity.PictureReviewActivity;
import com.ralbelor.activity.SignatureActivity;
import com.ralbelor.db.model.Image;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.util.IOUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Pictures, signature, voice notes and documents of questionnaire 103 (questions 2, 21, 8, 7). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** Picks a photo from the gallery for the picture question; returns the request of the review screen it opens. */
    private static Intent pickPhoto(Activity form, ProcedureElement picture) throws Exception {
        find(picture.getView(), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        File photo = new File(form.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        reply(form, launched(form), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return launched(form);
    }

    private static Activity review(Intent request) {
        Activity review = Robolectric.buildActivity(PictureReviewActivity.class, request).setup().get();
        waitFor("the photo shown", () -> ((ImageView) review.findViewById(R.id.image)).getDrawable() != null);
        return review;
    }

    /** Picks a document for the attachment question, as the system's document picker returns it. */
    private static void attach(Activity form, ProcedureElement documents, String name) throws Exception {
        File source = new File(form.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("Referral of P-1001".getBytes());
        }
        tap(documents.getView(), form.getString(R.string.element_fa_paperclip_solid));
        reply(form, launched(form), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
    }

    @Test
    public void aReviewedPhotoIsAnnotatedAndListed() throws Exception {
        Activity form = open(login("alice", "alice-pass-1"), 103, "P-1001", 1);
        ProcedureElement picture = element(form, 2);

        Intent reviewRequest = pickPhoto(form, picture);
        Activity review = review(reviewRequest);
        while (launched(form) != null) continue; // what was started before
        click(review, R.id.cancel);
        returnResult(form, reviewRequest, review);
        assertNull("nothing opened", launched(form));
        assertTrue("no picture kept", Image.getByQuestionnaire(103).isEmpty());

        reviewRequest = pickPhoto(form, picture);
        review = review(reviewRequest);
        click(review, R.id.ok);
        returnResult(form, reviewRequest, review);
        Intent annotate = launched(form);
        Activity annotation = Robolectric.buildActivity(ImageAnnotation.class, annotate).setup().get();
        ((TextView) annotation.findViewById(R.id.ImageAnnotation_caption)).setText("Forearm rash");
        annotation.findViewById(R.id.ImageAnnotation_body_part).performClick();
        AlertDialog parts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("the question's tags", List.of(annotation.getString(R.string.image_annotation_row_no_location_specified), "left", "right"),
                Stream.of(Shadows.shadowOf(parts).getItems()).map(String::valueOf).collect(Collectors.toList()));
        Shadows.shadowOf(parts.getListView()).performItemClick(1);
        parts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(annotation, R.id.ImageAnnotation_done);
        returnResult(form, annotate, annotation);

        assertNotNull(text(picture.getView(), "Forearm rash"));
        assertNotNull(text(picture.getView(), "left"));
        JSONObject image = picture.contentsToJSON().getJSONArray("images").getJSONObject(0);
        long id = Image.getByQuestionnaire(103).get(0).getId();
        assertEquals("2_" + id + ".jpg", image.getString("filename"));
        assertEquals("left", image.getString("location"));
        assertTrue(IOUtil.getImageFile(form, String.valueOf(id)).length() > 0);
    }

    @Test
    public void aDiscardedDocumentLeavesNoFile() throws Exception {
        Activity form = open(login("alice", "alice-pass-1"), 103, "P-1001", 1);
        ProcedureElement documents = element(form, 7);
        attach(form, documents, "letter.txt");
        File kept = IOUtil.getFile(form, "letter.txt");
        assertTrue(kept.exists());
        find(documents.getView(), v -> v.hasOnClickListeners() && text(v, "letter.txt") != null).performClick();
        Intent open = launched(form);
        Activity annotation = Robolectric.buildActivity(ImageAnnotation.class, open).setup().get();
        click(annotation, R.id.ImageAnnotation_discard);
        confirm();
        returnResult(form, open, annotation);
        assertNull(text(documents.getView(), "letter.txt"));
        assertFalse("the document's file", kept.exists());
    }

    private static void record(Activity recorder) {
        click(recorder, R.id.btnRecord);
        waitFor("recording", () -> recorder.findViewById(R.id.btnStopRecord).getVisibility() == View.VISIBLE);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(recorder, R.id.btnStopRecord);
        waitFor("the take", () -> recorder.findViewById(R.id.tvDone).isEnabled());
    }

    @Test
    public void aVoiceNoteIsRecordedPlayedDeletedAndKept() throws Exception {
        Activity form = open(login("alice", "alice-pass-1"), 103, "P-1001", 1);
        ProcedureElement voice = element(form, 8);
        Shadows.shadowOf(form.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(voice.getView(), form.getString(R.string.fa_microphone_solid));
        Intent request = launched(form);
        Activity recorder = Robolectric.buildActivity(AudioRecordingActivity.class, request).setup().get();
        record(recorder);
        click(recorder, R.id.btnPlay);
        waitFor("playing", () -> recorder.findViewById(R.id.btnStopPlay).getVisibility() == View.VISIBLE);
        click(recorder, R.id.btnStopPlay);
        click(recorder, R.id.btnDelete);
        confirm();
        assertFalse(recorder.findViewById(R.id.tvDone).isEnabled());
        assertEquals("00:00", ((TextView) recorder.findViewById(R.id.tvTime)).getText().toString());

        record(recorder);
        click(recorder, R.id.tvDone);
        returnResult(form, request, recorder);
        String name = voice.contentsToJSON().getJSONArray("files").getJSONObject(0).getString("filename");
        assertTrue(name, name.startsWith("audio_") && name.endsWith(".m4a"));
        assertNotNull(text(voice.getView(), name));
    }

    @Test
    public void theSignatureAndTheAttachmentsReachTheServer() throws Exception {
        Activity form = open(login("alice", "alice-pass-1"), 103, "P-1001", 1);
        Intent reviewRequest = pickPhoto(form, element(form, 2));
        Activity review = review(reviewRequest);
        click(review, R.id.ok);
        returnResult(form, reviewRequest, review);
        Intent annotate = launched(form);
        Activity annotation = Robolectric.buildActivity(ImageAnnotation.class, annotate).setup().get();
        click(annotation, R.id.ImageAnnotation_done);
        returnResult(form, annotate, annotation);
        String letter = "letter-" + System.nanoTime() + ".txt";
        attach(form, element(form, 7), letter);
        press(form, R.id.procedure_runner_next);

        ProcedureElement signature = element(form, 21);
        tap(signature.getView(), form.getString(R.string.element_sign));
        Intent sign = launched(form);
        Activity pad = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
        View drawing = pad.findViewById(R.id.signature_drawing_view);
        long t = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 60, 0));
        click(pad, R.id.signature_done);
        returnResult(form, sign, pad);
        assertEquals("21_signature.png", signature.getAnswer().getAnswer());
        assertNotNull(find(signature.getView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the tab's countdown
        submit(form);
        waitFor("the case on the server", () -> caseWith(letter) != null);
        String files = String.valueOf(caseWith(letter).get("files"));
        assertTrue(files, files.contains("21_signature.png"));
        assertTrue(files, files.matches(".*name=2_\\d+\\.jpg.*"));
    }

    private static Map<String, Object> caseWith(String file) {
        return server().cases().stream().filter(c -> String.valueOf(c.get("files")).contains(file)).findFirst().orElse(null);
    }
}
