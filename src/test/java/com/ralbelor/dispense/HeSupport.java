package com.ralbelor.dispense;

import static com.ralbelor.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.google.zxing.client.android.Intents;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.v2.he.prescriptions.PrescriptionsActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the e-dispensing screens shared by the dispense tests. */
final class HeSupport {
    private HeSupport() {
    }

    /** Signs hana (e-dispensing) in on a connected network and waits for the HE sync that the sign-in starts. */
    static HomeActivity signInHana() {
        network(true);
        HomeActivity home = signIn("hana", "hana-pass-3");
        waitFor("the HE sync of the sign-in", () -> syncFinished());
        return home;
    }

    static boolean syncFinished() {
        try {
            List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork("sync_he_data_one_time").get();
            return !work.isEmpty() && work.get(0).getState().isFinished();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the scan control and hands back the text of a scanned code as the zxing scanner returns it. */
    static void scan(Activity a, int control, String text) {
        click(a, control);
        Intent scanner = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
        idle();
    }

    /** The scan text of a medication package: productId|expiry (MM/dd/yyyy hh:mm:ss a)|package. */
    static String packageCode(String productId, long expiresInMs, String pkg) {
        String expiry = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + expiresInMs));
        return productId + "|" + expiry + "|" + pkg;
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T dialog(Class<T> cls) {
        waitFor("a " + cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    static void press(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The shown TextView with this text, or null. */
    static TextView shown(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable ancestor) that shows this text. */
    static void tapRow(Activity a, String text) {
        View v = shown(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** On the home screen: taps the "edispense" questionnaire; the find-patient screen it opens. */
    static Activity findPatient(HomeActivity home) throws Exception {
        ListView questionnaires = home.findViewById(R.id.questionnaires_listView);
        View row = (View) shown(questionnaires, "Dispense medication").getParent();
        int position = questionnaires.getPositionForView(row);
        questionnaires.performItemClick(row, position, questionnaires.getItemIdAtPosition(position));
        return next(home);
    }

    /** From the find-patient screen: scan the patient's card, confirm the patient, and open the prescriptions. */
    static PrescriptionsActivity prescriptionsOf(Activity findPatient, String patientId) throws Exception {
        scan(findPatient, R.id.btnScan, patientId);
        press(dialog(com.ralbelor.v2.he.findpatient.PatientInfoDialog.class), R.id.btnYes);
        return (PrescriptionsActivity) next(findPatient);
    }

    /** From the prescriptions list: tap the treatment; the prescription screen it opens. */
    static Activity openTreatment(PrescriptionsActivity list, String medication) throws Exception {
        tapRow(list, medication);
        return next(list);
    }

    /** On the prescription screen: press Dispense and confirm; the treatment screen it opens. */
    static Activity dispense(Activity detail) throws Exception {
        click(detail, R.id.btnDispense);
        press(dialog(com.ralbelor.v2.dialog.ConfirmationDialog.class), R.id.btnPositive);
        waitFor("the treatment screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
        return next(detail);
    }

    /** On the treatment screen: Finish and a next action; its result handed back through the prescription screens. */
    static void finish(Activity treat, Activity detail, Activity list, int action) {
        click(treat, R.id.btnFinish);
        press(dialog(com.ralbelor.v2.he.prescriptions.FinishConfirmationDialog.class), action);
        shadowOf(detail).receiveResult(treat.getIntent(), shadowOf(treat).getResultCode(), null);
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
    }
}
