/*
 * Fills questionnaire 101, submits it and follows the result through three stores: the
 * questionnaire's own answers, the local Upload and Case rows, and the cases held by the test
 * server. caseOf finds a server case by the patient_id inside its answers. summary formats each
 * answer item of that case with FormDriver.format, so expected values use the same
 * "answerId:answer" form as on the device. The network is switched off and on to test an upload
 * that waits, is sent in chunks, is refused by the server, or is cleared once finished.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.net.*;
import com.activeandroid.query.Select;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.*;
import java.io.FileOutputStream;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Filling questionnaire 101 and submitting it: the packed, encrypted upload reaches the server as a new case. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {

    @Test
    public void filledIntakeFromTheHomeListBecomesACaseOnTheServer() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        network(true);
        // fromList clicks the home list row whose ProcedureModel has id 101 and returns the screen
        // that opens, where the patient id is entered.
        Activity idScreen = FormDriver.fromList(home, 101);
        String patient = FormDriver.patient();
        type(idScreen, R.id.edtPhoneNumber, patient);
        click(idScreen, R.id.procedure_begin);
        // next gives the questionnaire activity that procedure_begin starts. The FormDriver
        // constructor waits until its procedure helper exists.
        FormDriver f = new FormDriver(next(idScreen));

        // Tapping "Other" on question 5 opens a sub-question whose text comes back as the separate
        // item 54 in the expected list.
        f.type(2, "Ann").type(3, "Lee").type(4, "03151990").tap(5, "Other").dialog("Nonbinary", "Done")
                .type(6, "5551234").type(7, "ann@example.org").press(0, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
        // pick takes three values for a date, two for a time, or five for both. Months are 1-based
        // because pick subtracts 1 for DatePickerDialog.
        f.pick(9, 2026, 5, 4).pick(10, 9, 30).pick(11, 2026, 6, 1, 14, 5).select(12, "Europe/Paris")
                .type(13, "70.5").type(14, "170").type(16, "Headache").tap(20, "Fever").tap(20, "Cough")
                .tap(21, "Yes").dialog("5", "Done").select(24, "B").tap(25, "Yes").dialog("Pollen", "Done")
                .tap(27, "Mild").type(29, "Fine").press(1, R.id.procedure_runner_next);
        assertEquals(2, f.currentTab());
        f.press(2, R.id.procedure_done_upload);

        waitFor("the case on the server", () -> caseOf(patient) != null);
        String answers = summary(caseOf(patient));
        // Expected answers that contain a space use '_' so split(" ") keeps them whole, e.g.
        // "11=2026-06-01_14:05". Some values are stored in another form than typed, e.g. 03151990
        // as 1990-03-15.
        for (String expected : ("2=Ann 3=Lee 4=1990-03-15 5=53:Other 54=Nonbinary 6=555-1234 7=ann@example.org "
                + "9=2026-05-04 10=09:30 11=2026-06-01_14:05 12=Europe/Paris 13=70.5 14=170 15=24.4 16=Headache "
                + "20=201:Fever,202:Cough 21=211:Yes 22=5 24=242:B 25=251:Yes 26=Pollen 27=272:Mild 29=Fine").split(" ")) {
            // summary puts a space before and after every item, so " 2=Ann " cannot match inside
            // an item such as " 12=..." or " 22=...".
            assertTrue(expected + " in " + answers, answers.contains(" " + expected.replace('_', ' ') + " "));
        }
        // The local Case row for this patient must end up with the server case's id, which shows
        // that the server's reply was written back to it.
        waitFor("the local case to get the server's id", () -> ((Case) new Select().from(Case.class)
                .where("patient_identifier = ?", patient).executeSingle()).getCaseId() == (Long) caseOf(patient).get("id"));
        assertTrue(f.activity.isFinishing());
    }

    @Test
    public void aPatientFoundBySearchIsTheOneTheFormIsFor() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        // Questionnaire 103 is opened from the list. edtSearch on its id screen opens the patient
        // search screen.
        Activity idScreen = FormDriver.fromList(home, 103);
        click(idScreen, R.id.edtSearch);
        Activity search = next(idScreen);
        android.widget.SearchView query = search.findViewById(R.id.searchView);
        android.widget.ListView found = search.findViewById(R.id.lvPatients);
        network(false);
        query.setQuery("becker", true);
        // Offline, the search has to end on the no-result view with the loading bar hidden, not
        // keep loading.
        waitFor("no result offline", () -> search.findViewById(R.id.tvNoResult).isShown());
        assertFalse(search.findViewById(R.id.pgbLoading).isShown());

        network(true);
        query.setQuery("becker", true);
        waitFor("Tom Becker found", () -> found.isShown() && found.getCount() == 1);
        found.performItemClick(null, 0, 0);
        // receiveResult hands the search screen's result code and intent to the id screen, which
        // then starts the questionnaire for the chosen patient.
        Shadows.shadowOf(idScreen).receiveResult(search.getIntent(),
                Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        assertEquals("P-1002", Shadows.shadowOf(idScreen).getNextStartedActivity().getStringExtra("ralbelor.PatientId"));
    }

    @Test
    public void submittedOfflineTheUploadWaitsAndGoesOutInChunksOnceOnline() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        String patient = FormDriver.patient();
        network(false);
        StringBuilder longReason = new StringBuilder();
        new Random(7).ints(200_000, '!', '~' + 1).forEach(ch -> longReason.append((char) ch));
        submitRequired(FormDriver.open(home, 101, patient).type(16, longReason.toString()), patient);
        idle();
        // While offline the upload is only packed, so the server has no case yet.
        assertNull(caseOf(patient));
        // A size above 2 × 65536 = 131,072 bytes needs at least three 64 KB chunks.
        assertTrue("several chunks of 64 KB", upload(patient).size > 2 * 65536);

        network(true);
        waitFor("the case on the server", () -> caseOf(patient) != null);
        assertTrue(summary(caseOf(patient)).contains(" 16=" + longReason + " "));
        waitFor("the upload finished", () -> "50_finished".equals(upload(patient).status));
    }

    @Test
    public void aPackageTheServerRefusesIsReportedToTheUser() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        String patient = FormDriver.patient();
        network(false);
        submitRequired(FormDriver.open(home, 101, patient), patient);
        Context ctx = RuntimeEnvironment.getApplication();
        // The packed file is stored among the app's private files under the Upload row's id.
        String file = upload(patient).getId().toString();
        try (FileOutputStream damaged = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
            // The file is rewritten with as many bytes as the recorded size, so the size still
            // matches but none of the packed content is left.
            damaged.write(new byte[(int) upload(patient).size]);
        }

        network(true);
        // After the server refuses the package, the status stops at 40_error_stop and no case is
        // created.
        waitFor("the refusal", () -> "40_error_stop".equals(upload(patient).status));
        idle();
        assertNull(caseOf(patient));
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }

    @Test
    public void uploadsFinishedMoreThanADayAgoAreClearedWhenAllAreSent() {
        signIn("alice", "alice-pass-1");
        Upload old = finishedUpload(25), recent = finishedUpload(1);
        // The broadcast names UploadReceiver as its class, so only that receiver gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("com.ralbelor.akomapa.intent.action.ALL_UPLOADS_COMPLETED")
                .setClass(RuntimeEnvironment.getApplication(), com.ralbelor.upload.UploadReceiver.class));
        idle();
        // The upload finished 25 hours ago is deleted and the one finished 1 hour ago is kept, so
        // only uploads older than a day are cleared.
        assertNull(Upload.load(Upload.class, old.getId()));
        assertNotNull(Upload.load(Upload.class, recent.getId()));
    }

    private static Upload finishedUpload(int hoursAgo) {
        Upload u = new Upload();
        u.status = Upload.Status.FINISHED;
        // The long literal keeps the product in long, e.g. 25 hours gives 90,000,000 ms before
        // now.
        u.endTime = new Date(System.currentTimeMillis() - hoursAgo * 3600_000L);
        u.save();
        return u;
    }

    /** Fills the required questions of 101, submits from the last tab and waits for the packed upload. */
    static void submitRequired(FormDriver f, String patient) {
        // Questions 2 and 3 on tab 0, and 9 and 13 on tab 1, are the answers these Next presses
        // need.
        f.type(2, "Ann").type(3, "Lee").press(0, R.id.procedure_runner_next);
        f.pick(9, 2026, 5, 4).type(13, "70").press(1, R.id.procedure_runner_next);
        f.press(2, R.id.procedure_done_upload);
        // upload(patient) is checked for null first because no Upload row exists until the form
        // has been packed.
        waitFor("the packed upload", () -> upload(patient) != null && "20_ready".equals(upload(patient).status));
    }

    static Map<String, Object> caseOf(String patient) {
        for (Map<String, Object> c : server().cases()) {
            // Cases whose answers are not a map are skipped. The first matching case is returned,
            // and null when none matches.
            if (c.get("answers") instanceof Map && patient.equals(((Map<?, ?>) c.get("answers")).get("patient_id"))) return c;
        }
        return null;
    }

    /** " id=answer id=answer ... " of the case's answer items (as FormDriver.answer gives them). */
    @SuppressWarnings("unchecked")
    static String summary(Map<String, Object> c) throws Exception {
        StringBuilder s = new StringBuilder(" ");
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) c.get("answers")).get("questions")) {
            // Each server item is wrapped in a JSONObject so that format reads answerId, answers
            // and answerIds just as it does for an answer on the device.
            s.append(item.get("id")).append('=').append(FormDriver.format(new JSONObject(item))).append(' ');
        }
        return s.toString();
    }

    static Upload upload(String patient) {
        // executeSingle returns one row. Each test uses a new patient id, so there is at most one
        // upload for that patient.
        return new Select().from(Upload.class).where("patient_id = ?", patient).executeSingle();
    }
}
