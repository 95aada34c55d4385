package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import androidx.work.impl.constraints.trackers.Trackers;
import com.activeandroid.query.Select;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Upload;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Filling questionnaire 101 and submitting it: the upload reaches the server as a new case. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {

    @Test
    public void filledIntakeFromTheHomeListBecomesACaseOnTheServer() throws Exception {
        HomeActivity home = signInAlice();
        new Network().on();
        Activity idScreen = FormDriver.fromList(home, 101);
        String patient = FormDriver.patient();
        type(idScreen, R.id.edtPhoneNumber, patient);
        click(idScreen, R.id.procedure_begin);
        FormDriver f = new FormDriver(next(idScreen));

        f.type(2, "Ann").type(3, "Lee").type(4, "03151990").tap(5, "Other").dialog("Nonbinary", "Done")
                .type(6, "5551234").type(7, "ann@example.org").press(0, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
        f.pick(9, 2026, 5, 4).pick(10, 9, 30).pick(11, 2026, 6, 1, 14, 5).select(12, "Europe/Paris")
                .type(13, "70.5").type(14, "170").type(16, "Headache").tap(20, "Fever").tap(20, "Cough")
                .tap(21, "Yes").dialog("5", "Done").select(24, "B").tap(25, "Yes").dialog("Pollen", "Done")
                .tap(27, "Mild").type(29, "Fine").press(1, R.id.procedure_runner_next);
        assertEquals(2, f.currentTab());
        f.press(2, R.id.procedure_done_upload);

        waitFor("the case on the server", () -> caseOf(patient) != null);
        Map<String, Object> c = caseOf(patient);
        String answers = summary(c);
        for (String expected : ("2=Ann 3=Lee 4=1990-03-15 5=53:Other 54=Nonbinary 6=555-1234 7=ann@example.org "
                + "9=2026-05-04 10=09:30 11=2026-06-01_14:05 12=Europe/Paris 13=70.5 14=170 15=24.4 16=Headache "
                + "20=201:Fever,202:Cough 21=211:Yes 22=5 24=242:B 25=251:Yes 26=Pollen 27=272:Mild 29=Fine").split(" ")) {
            assertTrue(expected + " in " + answers, answers.contains(" " + expected.replace('_', ' ') + " "));
        }
        waitFor("the local case to get the server's id", () -> localCase(patient).getCaseId() == (Long) c.get("id"));
        assertTrue(f.activity.isFinishing());
    }

    @Test
    public void submittedOfflineTheUploadWaitsAndGoesOutInChunksOnceOnline() throws Exception {
        HomeActivity home = signInAlice();
        String patient = FormDriver.patient();
        Network net = new Network();
        net.off();
        StringBuilder longReason = new StringBuilder();
        new Random(7).ints(200_000, '!', '~' + 1).forEach(ch -> longReason.append((char) ch));
        submitRequired(FormDriver.open(home, 101, patient).type(16, longReason.toString()));
        waitFor("the packed upload", () -> upload(patient) != null && "20_ready".equals(upload(patient).status));
        idle();
        assertNull(caseOf(patient));
        assertTrue("several chunks of 64 KB", upload(patient).size > 2 * 65536);

        net.on();
        waitFor("the case on the server", () -> caseOf(patient) != null);
        assertTrue(summary(caseOf(patient)).contains(" 16=" + longReason + " "));
        waitFor("the upload finished", () -> "50_finished".equals(upload(patient).status));
    }

    @Test
    public void aPackageTheServerRefusesIsReportedToTheUser() throws Exception {
        HomeActivity home = signInAlice();
        String patient = FormDriver.patient();
        Network net = new Network();
        net.off();
        submitRequired(FormDriver.open(home, 101, patient));
        waitFor("the packed upload", () -> upload(patient) != null && "20_ready".equals(upload(patient).status));
        Context ctx = RuntimeEnvironment.getApplication();
        long size = ctx.getFileStreamPath(upload(patient).getId().toString()).length();
        try (FileOutputStream out = ctx.openFileOutput(upload(patient).getId().toString(), Context.MODE_PRIVATE)) {
            out.write(new byte[(int) size]);
        }

        net.on();
        waitFor("the refusal", () -> "40_error_stop".equals(upload(patient).status));
        idle();
        assertNull(caseOf(patient));
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }

    /**
     * Signs in as alice. WorkManager keeps its constraint trackers in a static that outlives the app of an
     * earlier test; they start afresh here so that the upload worker's network constraint follows this device.
     */
    static HomeActivity signInAlice() {
        Trackers.setInstance(null);
        return signIn("alice", "alice-pass-1");
    }

    /** Fills the required questions of 101 and submits from the last tab. */
    static void submitRequired(FormDriver f) {
        f.type(2, "Ann").type(3, "Lee").press(0, R.id.procedure_runner_next);
        f.pick(9, 2026, 5, 4).type(13, "70").press(1, R.id.procedure_runner_next);
        f.press(2, R.id.procedure_done_upload);
    }

    /**
     * The device's network as the system reports it: on (a validated internet connection, which the upload
     * worker's network constraint waits for) or off.
     */
    static final class Network {
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkInfo online = cm.getActiveNetworkInfo();

        void off() {
            android.net.Network lost = cm.getActiveNetwork();
            Shadows.shadowOf(cm).setActiveNetworkInfo(null);
            Shadows.shadowOf(cm).setNetworkCapabilities(lost, ShadowNetworkCapabilities.newInstance());
            idle();
        }

        void on() {
            Shadows.shadowOf(cm).setActiveNetworkInfo(online);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            idle();
        }
    }

    static Map<String, Object> caseOf(String patient) {
        for (Map<String, Object> c : server().cases()) {
            Object a = c.get("answers");
            if (a instanceof Map && patient.equals(((Map<?, ?>) a).get("patient_id"))) return c;
        }
        return null;
    }

    /** " id=answer id=answerId:answer,answerId:answer ... " of the case's answer items. */
    @SuppressWarnings("unchecked")
    static String summary(Map<String, Object> c) {
        StringBuilder s = new StringBuilder(" ");
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) c.get("answers")).get("questions")) {
            s.append(item.get("id")).append('=');
            List<Object> ids = (List<Object>) item.get("answerIds");
            List<Object> texts = (List<Object>) item.get("answers");
            if (texts != null) {
                for (int i = 0; i < texts.size(); i++) s.append(i > 0 ? "," : "").append(ids.get(i)).append(':').append(texts.get(i));
            } else {
                Object id = item.get("answerId");
                s.append(id != null && (Long) id > 0 ? id + ":" : "").append(item.get("answer"));
            }
            s.append(' ');
        }
        return s.toString();
    }

    static Case localCase(String patient) {
        return new Select().from(Case.class).where("patient_identifier = ?", patient).executeSingle();
    }

    static Upload upload(String patient) {
        return new Select().from(Upload.class).where("patient_id = ?", patient).executeSingle();
    }
}
