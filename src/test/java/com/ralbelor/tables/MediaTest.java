/*
 * Drives questionnaire 103 through its media questions in Robolectric, opening it for patient
 * P-1001 at facility 1 as a signed-in user, then checking what is stored, shown and uploaded. Each
 * step that starts a screen for a result goes through opened, which remembers the request so back
 * can hand the finished screen's result to the form. The later tests go past local state: they
 * submit and wait for the server's case to list the uploaded files, then fetch the invoice page
 * the submission leads to.
 */
package com.ralbelor.tables;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.tables.Forms.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.ralbelor.R;
import com.ralbelor.activity.ImageAnnotation;
import com.ralbelor.activity.PaymentActivity;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.db.model.Image;
import com.ralbelor.procedure.PictureElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import java.io.*;
import java.time.Duration;
import java.util.Arrays;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Pictures (question 2), documents (7), voice notes (8) and the signature (21) of questionnaire 103; the invoice its upload raises. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The intent of the screen last opened by opened; back and a direct reply reuse it, so each
     * opened must be followed by its own back before the next opened replaces it.
     */
    private Intent request;

    /** Shows the screen the form started last for a result. */
    private Activity opened(Activity form) throws Exception {
        // launched skips permission requests, so this is the last real screen the form asked a
        // result from.
        request = launched(form);
        return start(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request);
    }

    /** The screen finishes and the form gets its result. */
    private void back(Activity form, Activity screen) {
        // Passes the screen's own result code and data, so whatever the screen set before
        // finishing is what the form receives.
        returnResult(form, request, screen);
    }

    /** Picks a photo from the gallery for the picture question, and shows the review screen it opens. */
    private Activity pickPhoto(Activity form) throws Exception {
        // The picture question's only clickable image starts the choice of source.
        find(view(form, 2), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        // Takes the second item of the dialog that opens, the choice that leads to the picker
        // answered below.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        File photo = new File(form.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 90 by 160 JPEG at quality 90 is written so the review screen has a real image to
            // decode.
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the picker with the file's URI, as a gallery would return it.
        reply(form, launched(form), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Activity review = opened(form);
        // The drawable appears only after the review screen has loaded the picked image.
        waitFor("the photo shown", () -> ((ImageView) review.findViewById(R.id.image)).getDrawable() != null);
        return review;
    }

    /** Picks a document for the attachment question, as the system's document picker returns it. */
    private static void attach(Activity form, String name) throws Exception {
        File source = new File(form.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("Referral of P-1001".getBytes());
        }
        // The attachment question starts the document picker from the paperclip text it shows.
        tap(view(form, 7), form.getString(R.string.element_fa_paperclip_solid));
        reply(form, launched(form), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
    }

    @Test
    public void aReviewedPhotoIsAnnotatedAndListed() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        Activity review = pickPhoto(form);
        while (launched(form) != null) continue; // what was started before
        // Cancelling the review must end the flow: no annotation screen opens and no Image row is
        // kept for questionnaire 103.
        click(review, R.id.cancel);
        back(form, review);
        assertNull("nothing opened", launched(form));
        assertTrue("no picture kept", Image.getByQuestionnaire(103).isEmpty());

        // A second pick starts over with a new review, this time accepted.
        review = pickPhoto(form);
        click(review, R.id.ok);
        back(form, review);
        // Accepting the review opens the annotation screen for the kept picture.
        Activity annotation = opened(form);
        ((TextView) annotation.findViewById(R.id.ImageAnnotation_caption)).setText("Forearm rash");
        annotation.findViewById(R.id.ImageAnnotation_body_part).performClick();
        AlertDialog parts = ShadowAlertDialog.getLatestAlertDialog();
        // The body-part dialog lists a no-location item followed by the question's tags, so item 1
        // below is "left".
        assertEquals("the question's tags", Arrays.asList(form.getString(R.string.image_annotation_row_no_location_specified), "left", "right"),
                Arrays.asList(Shadows.shadowOf(parts).getItems()));
        Shadows.shadowOf(parts.getListView()).performItemClick(1);
        confirm();
        click(annotation, R.id.ImageAnnotation_done);
        back(form, annotation);

        assertNotNull(text(view(form, 2), "Forearm rash"));
        assertNotNull(text(view(form, 2), "left"));
        // The answer's JSON lists the kept picture under "images" with the caption's location.
        JSONObject image = ((ProcedureElement) element(form, 2)).contentsToJSON().getJSONArray("images").getJSONObject(0);
        long id = Image.getByQuestionnaire(103).get(0).getId();
        // The file name joins the question id, the Image row's id and .jpg; an id of 5 gives
        // "2_5.jpg".
        assertEquals("2_" + id + ".jpg", image.getString("filename"));
        assertEquals("left", image.getString("location"));
        // The copy kept under the row's id must have content.
        assertTrue(IOUtil.getImageFile(form, String.valueOf(id)).length() > 0);
    }

    @Test
    public void aReviewedPhotoThatCannotBeCopiedIsNotKept() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        pickPhoto(form);
        while (launched(form) != null) continue; // what was started before
        // Answers the review request as if accepted, but with a picture URI whose file does not
        // exist, so the copy fails.
        reply(form, request, Activity.RESULT_OK, new Intent().putExtra(PictureElement.EXTRA_BITMAP, Uri.fromFile(new File(form.getCacheDir(), "gone.jpg"))));
        assertNull("nothing opened", launched(form));
        assertTrue("no picture kept", Image.getByQuestionnaire(103).isEmpty());
    }

    @Test
    public void aDiscardedDocumentLeavesNoFile() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        attach(form, "letter.txt");
        File kept = IOUtil.getFile(form, "letter.txt");
        // Attaching copies the document into the app's own storage under the same name.
        assertTrue(kept.exists());
        // The listed attachment is the clickable view containing the file's name; clicking it
        // opens its annotation screen.
        find(view(form, 7), v -> v.hasOnClickListeners() && text(v, "letter.txt") != null).performClick();
        Activity annotation = opened(form);
        click(annotation, R.id.ImageAnnotation_discard);
        confirm();
        back(form, annotation);
        assertNull(text(view(form, 7), "letter.txt"));
        // Discarding both removes the entry from the question and deletes the copied file.
        assertFalse("the document's file", kept.exists());
    }

    @Test
    public void aPictureThatCannotBeCopiedIsNotKept() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        // Runs the copy task directly with a missing source, to check its failure path without the
        // picker.
        QuestionnaireDialogFragment.AttachImageTask task = new QuestionnaireDialogFragment.AttachImageTask(form, 2, 103, "");
        task.executeInParallel(Uri.fromFile(new File(form.getCacheDir(), "gone.jpg")));
        // The task runs off the main thread, so the test polls its status until it ends.
        waitFor("the copy", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue("no picture kept", Image.getByQuestionnaire(103).isEmpty());
        assertNull("no annotation opened", nextStarted(ImageAnnotation.class));
    }

    @Test
    public void theAnnotationOfAMissingDocumentShowsNoPreview() {
        // Starts the annotation screen on its own with a file id no step here stored.
        Activity annotation = start(ImageAnnotation.class, new Intent().putExtra(ImageAnnotation.FILE_ID, 9999L));
        // With no stored file the caption stays empty, yet Done still finishes the screen.
        assertEquals("", ((TextView) annotation.findViewById(R.id.ImageAnnotation_caption)).getText().toString());
        click(annotation, R.id.ImageAnnotation_done);
        assertTrue(annotation.isFinishing());
    }

    private static void record(Activity recorder) {
        click(recorder, R.id.btnRecord);
        waitFor("recording", () -> recorder.findViewById(R.id.btnStopRecord).isShown());
        // Moves the main looper's clock two seconds so the take has a length before it is stopped.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(recorder, R.id.btnStopRecord);
        // Done is enabled only once a take exists.
        waitFor("the take", () -> recorder.findViewById(R.id.tvDone).isEnabled());
    }

    @Test
    public void aVoiceNoteIsRecordedPlayedDeletedAndKept() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        // The permission is granted up front so recording can start.
        Shadows.shadowOf(form.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every source the media player opens reports a 1000 ms length and is prepared with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(view(form, 8), form.getString(R.string.fa_microphone_solid));
        Activity recorder = opened(form);
        record(recorder);
        click(recorder, R.id.btnPlay);
        waitFor("playing", () -> recorder.findViewById(R.id.btnStopPlay).isShown());
        click(recorder, R.id.btnStopPlay);
        click(recorder, R.id.btnDelete);
        confirm();
        assertFalse(recorder.findViewById(R.id.tvDone).isEnabled());
        // Deleting the take disables Done and resets the timer, so a second recording is needed.
        assertEquals("00:00", ((TextView) recorder.findViewById(R.id.tvTime)).getText().toString());

        record(recorder);
        click(recorder, R.id.tvDone);
        back(form, recorder);
        // The recorded file becomes the first entry under "files" in the question's answer.
        String name = ((ProcedureElement) element(form, 8)).contentsToJSON().getJSONArray("files").getJSONObject(0).getString("filename");
        assertTrue(name, name.startsWith("audio_") && name.endsWith(".m4a"));
        assertNotNull(text(view(form, 8), name));
    }

    @Test
    public void theSignatureAndTheAttachmentsReachTheServer() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        Activity review = pickPhoto(form);
        click(review, R.id.ok);
        back(form, review);
        Activity annotation = opened(form);
        click(annotation, R.id.ImageAnnotation_done);
        back(form, annotation);
        // The nanosecond stamp makes the name unique, so caseWith finds this run's case and no
        // earlier one.
        String letter = "letter-" + System.nanoTime() + ".txt";
        attach(form, letter);
        // Questions 2 and 7 are on the first tab; the signature question 21 is reached with Next.
        press(form, R.id.procedure_runner_next);

        tap(view(form, 21), form.getString(R.string.element_sign));
        Activity pad = opened(form);
        View drawing = pad.findViewById(R.id.signature_drawing_view);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The action codes give a stroke through (20, 20), (120, 60) and (70, 40), enough for
            // the pad to hold a drawing.
            drawing.dispatchTouchEvent(MotionEvent.obtain(0, action * 10, action, 20 + action * 50, 20 + action * 20, 0));
        }
        click(pad, R.id.signature_done);
        back(form, pad);
        // The signature is saved under the question id, and the question shows it as an image.
        assertEquals("21_signature.png", ((ProcedureElement) element(form, 21)).getAnswer().getAnswer());
        assertNotNull(find(view(form, 21), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));

        // idleFor runs every task posted on the main looper that falls due in those 31 seconds.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the tab's countdown
        submit(form);
        waitFor("the case on the server", () -> caseWith("files", letter) != null);
        String files = String.valueOf(caseWith("files", letter).get("files"));
        assertTrue(files, files.contains("21_signature.png"));
        // The photo's upload name follows the same pattern as in the first test, for example
        // name=2_5.jpg.
        assertTrue(files, files.matches(".*name=2_\\d+\\.jpg.*"));

        // A one-element array lets the lambda store the intent it finds, since lambdas may only
        // capture effectively final locals.
        Intent[] payment = new Intent[1]; // the assessment's invoice: its page, where Pay takes no payment
        waitFor("the payment screen", () -> (payment[0] = nextStarted(PaymentActivity.class)) != null);
        // The extra's first character is dropped before it is appended to the customer URL.
        String url = ActivityUtil.getCustomerUrl(form) + payment[0].getStringExtra("url").substring(1);
        FormBody pay = new FormBody.Builder().add("email", "alice").add("password", "alice-pass-1").add("pay", "1").build();
        // Posts the sign-in fields and pay=1 with OkHttp, blocking until the page's body is read.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).post(pay).build()).execute().body().string();
        assertTrue(page, page.contains("Payment can't be taken here.") && page.contains("<dd>unpaid</dd>"));
    }
}
