/*
 * End-to-end Robolectric tests of the e-dispensing flow, built from the HeSupport steps. Each test
 * signs the e-dispensing user in, waits for the one-time HE sync, then drives the screens in
 * order: home questionnaire list, find-patient, prescriptions, prescription detail, treatment. It
 * does this with clicks, faked scanner results and activity results handed back by hand, and each
 * step passes the screen it opened to the next. The dispense test checks both ends: the test
 * server's record of received dispensations and the local Dispensation store.
 */
package com.ralbelor.dispense;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.dispense.HeSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputLayout;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.api.models.he.Dispensation;
import com.ralbelor.api.models.he.Patient;
import com.ralbelor.v2.he.findpatient.FindPatientActivity;
import com.ralbelor.v2.he.findpatient.PatientInfoDialog;
import com.ralbelor.v2.he.prescriptions.PrescriptionsActivity;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The e-dispensing jobs of hana (org edisepense): sync at sign-in, find a patient, prescriptions, dispense. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DispenseJobsTest {
    /**
     * One year in milliseconds, used as the expiry offset of a scanned package: 365 * 24 * 3600 *
     * 1000 = 31,536,000,000. That is far above the int maximum of 2,147,483,647, so the L on the
     * first factor keeps the whole product in long arithmetic.
     */
    static final long YEAR = 365L * 24 * 3600 * 1000;

    /**
     * After sign-in the local Patient store must hold the patients of the user's facility and
     * their prescriptions, and no one else's.
     */
    @Test
    public void signInSyncsThePatientsOfHanasFacility() {
        signInHana();
        Patient minh = Patient.Companion.getById("HE-2001", true);
        assertNotNull(minh);
        assertEquals("Minh Tran", minh.getName());
        // The prescriptions arrive with the patient in the same sync, so HE-2001 already has both.
        assertEquals(2, minh.getPrescriptions().size());
        assertNotNull(Patient.Companion.getById("HE-2002", false));
        // HE-3001 is known to the server but must be absent locally, which shows the sync is
        // limited to the user's facility.
        assertNull("a patient of another facility", Patient.Companion.getById("HE-3001", false));
    }

    /**
     * Scans a patient card, confirms the patient, and checks which treatments the list shows and
     * which prescriptions can be opened.
     */
    @Test
    public void edispenseQuestionnaireFindsTheScannedPatientAndListsThePrescriptions() throws Exception {
        HomeActivity home = signInHana();
        Activity find = findPatient(home);
        assertTrue(find instanceof FindPatientActivity);
        // The scanned text "HE-2001" reaches the find screen as a zxing result, and the screen
        // answers with a PatientInfoDialog filled from the local store.
        scan(find, R.id.btnScan, "HE-2001");
        PatientInfoDialog info = dialog(PatientInfoDialog.class);
        assertEquals("HE-2001", ((TextInputLayout) info.findViewById(R.id.tilPatientId)).getEditText().getText().toString());
        assertEquals("Minh Tran", ((TextInputLayout) info.findViewById(R.id.tilPatientName)).getEditText().getText().toString());
        // Yes opens the prescriptions of that patient and finishes the find screen, so Back does
        // not return to it.
        press(info, R.id.btnYes);
        PrescriptionsActivity list = (PrescriptionsActivity) next(find);
        assertTrue(find.isFinishing());

        View root = list.getWindow().getDecorView();
        // Only delivered treatments get rows; a missed one has no shown TextView, so shown()
        // returns null for it.
        assertNotNull("a delivered treatment is listed", shown(root, "Aspirin 81 mg"));
        assertNull("a missed treatment is not", shown(root, "Vitamin D 1000 IU"));
        // RX-501 is approved, so its detail button is enabled; RX-502 is not, so its button is
        // disabled.
        assertTrue(prescriptionRow(list, "RX-501").findViewById(R.id.btnDetail).isEnabled());
        View notApproved = prescriptionRow(list, "RX-502");
        assertFalse(notApproved.findViewById(R.id.btnDetail).isEnabled());
        while (shadowOf(list).getNextStartedActivity() != null) ; // started activities are recorded app-wide: clear them
        // Melatonin belongs to the unapproved prescription, so a tap must raise the refusal
        // AlertDialog and start nothing.
        tapRow(list, "Melatonin 3 mg");
        AlertDialog refusal = dialog(AlertDialog.class);
        assertEquals(list.getString(R.string.prescription_not_approved_message),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // This peek only means something because the loop above emptied the recorded starts first.
        assertNull("no dispensing of an unapproved prescription", shadowOf(list).peekNextStartedActivity());
    }

    /**
     * Name search runs in its own screen, and the picked patient goes back to find-patient as an
     * activity result.
     */
    @Test
    public void searchByNameReturnsThePatientToFindPatient() throws Exception {
        Activity find = findPatient(signInHana());
        click(find, R.id.btnSearch);
        Activity search = next(find);
        SearchView query = search.findViewById(R.id.searchView);
        // Passing true submits the query; results may lag the submit, so the test polls for the
        // no-result text.
        query.setQuery("nobody", true);
        waitFor("no result", () -> search.findViewById(R.id.tvNoResult).isShown());
        query.setQuery("grace", true);
        // A result row reads "id | name | gender | birth date", and tapRow matches the whole text
        // exactly.
        String grace = "HE-2002 | Grace Mensah | Female | 1975-11-04";
        waitFor("Grace listed", () -> shown(search.getWindow().getDecorView(), grace) != null);
        assertFalse(search.findViewById(R.id.tvNoResult).isShown());
        tapRow(search, grace);
        assertTrue(search.isFinishing());
        // The two activities are not linked in Robolectric, so the search screen's result code and
        // intent are delivered to find-patient by hand; find-patient then opens the prescriptions
        // of HE-2002.
        shadowOf(find).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        PrescriptionsActivity list = (PrescriptionsActivity) next(find);
        assertEquals("HE-2002", list.getPatient().getId());
        assertNotNull(shown(list.getWindow().getDecorView(), "Metformin 500 mg"));
    }

    /**
     * Dispenses one treatment of HE-2001 from a scanned package and checks the server's copy, the
     * local record and the screens.
     */
    @Test
    public void aScannedPackageIsDispensedAndSent() throws Exception {
        PrescriptionsActivity list = prescriptionsOf(findPatient(signInHana()), "HE-2001");
        Activity detail = openTreatment(list, "Amlodipine 5 mg");
        Activity treat = dispense(detail);
        assertEquals("Amlodipine 5 mg", ((TextView) treat.findViewById(R.id.tvScanMedication)).getText().toString());
        // nanoTime makes the package number new on each run, so the server lookup below finds this
        // test's dispensation and not one left by an earlier run.
        String pkg = "PKG-" + System.nanoTime();
        // The package text is "AML5|<expiry a year ahead>|PKG-…"; the expiry uses the MM/dd/yyyy
        // hh:mm:ss a form that packageCode builds.
        scan(treat, R.id.imgQrCode, packageCode("AML5", YEAR, pkg));
        // The success buttons appear only once the dispensation is accepted, so the test waits for
        // them.
        waitFor("the dispensation accepted", () -> treat.findViewById(R.id.successButtons).isShown());
        assertEquals(treat.getString(R.string.treatment_approved), ((TextView) treat.findViewById(R.id.tvResult)).getText().toString());

        // Picks the server's record by the unique package number; null means the server never got
        // this dispensation.
        Map<String, Object> sent = server().dispensations().stream()
                .filter(d -> pkg.equals(d.get("unique_package_number"))).findFirst().orElse(null);
        assertNotNull("the server got the dispensation", sent);
        assertEquals(9001, ((Number) sent.get("treatment_id")).intValue());
        assertEquals(501, ((Number) sent.get("prescription_id")).intValue());
        assertEquals("the pharmacy of the questionnaire", 4, ((Number) sent.get("facility_id")).intValue());
        // The local row must be marked synced (1) after the server took it.
        assertEquals("stored as synced", 1, Dispensation.Companion.getByPackageNumber(pkg).isSynced());
        // The prescription screen behind the treatment screen must already have dropped the
        // dispensed treatment.
        assertNull("the prescription screen took the treatment off", shown(detail.getWindow().getDecorView(), "Amlodipine 5 mg"));

        // Presses Finish, picks End in the confirmation, then passes the results back through the
        // detail and list screens by hand.
        finish(treat, detail, list, R.id.btnEnd);
        assertTrue("End closes the dispensing screens", treat.isFinishing() && detail.isFinishing() && list.isFinishing());
    }

    /** The row of the prescription with this number in the prescriptions list. */
    static View prescriptionRow(PrescriptionsActivity list, String number) {
        // Only rows that are laid out are children of the RecyclerView, so a row off screen is not
        // found; the tall w400dp-h1600dp qualifier gives the rows room.
        RecyclerView rows = list.findViewById(R.id.rcvItems);
        // The row title is built the same way the list builds it, from the e_prescription_format
        // string and the number.
        String title = list.getString(R.string.e_prescription_format, number);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Returns the whole row, not the matching TextView, so callers can look up the row's
            // own btnDetail.
            if (shown(rows.getChildAt(i), title) != null) return rows.getChildAt(i);
        }
        // A missing row fails the test with the title it looked for.
        throw new AssertionError("no row " + title);
    }
}
