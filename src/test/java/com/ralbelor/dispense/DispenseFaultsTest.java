/*
 * Covers e-dispensing failure paths after signing in as Hana with the HeSupport helpers. A package
 * number the server already has is refused when online. Offline, dispensations are kept as pending
 * and go out at the next sync, where the server's refusal drops the duplicate package. Offline
 * search still finds a synced patient. Scans of another product or an expired package are
 * rejected. The helpers at the end look up the server's recorded dispensations, format error
 * reasons and find a treatment by id.
 */
package com.ralbelor.dispense;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.dispense.HeSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.api.models.he.Dispensation;
import com.ralbelor.api.models.he.Patient;
import com.ralbelor.api.models.he.Treatment;
import com.ralbelor.sync.SyncHelper;
import com.ralbelor.v2.he.prescriptions.PrescriptionsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** E-dispensing where it goes wrong: refused packages, no network, scans that do not fit the treatment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DispenseFaultsTest {
    /**
     * 365 days in milliseconds is 31,536,000,000. The L on 365 makes the whole product long, which
     * is needed because the result is larger than an int can hold.
     */
    static final long YEAR = 365L * 24 * 3600 * 1000;

    @Test
    public void aPackageNumberTheServerAlreadyHasIsRefused() throws Exception {
        PrescriptionsActivity list = prescriptionsOf(findPatient(signInHana()), "HE-2002");
        Activity treat = dispense(openTreatment(list, "Metformin 500 mg"));
        // Scans a MET500 package that the server already has, with YEAR as the time offset.
        scan(treat, R.id.imgQrCode, packageCode("MET500", YEAR, "PKG-0001"));
        AlertDialog error = dialog(AlertDialog.class);
        assertEquals(treat.getString(R.string.package_has_been_dispensed_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // After the refusal, the success buttons stay hidden, nothing is stored under the package
        // number, and nothing is sent for treatment 9005.
        assertFalse(treat.findViewById(R.id.successButtons).isShown());
        assertNull("nothing stored", Dispensation.Companion.getByPackageNumber("PKG-0001"));
        assertFalse(sentFor(9005));
    }

    @Test
    public void dispensationsMadeOfflineAreKeptAndSentAtTheNextSync() throws Exception {
        HomeActivity home = signInHana();
        // The network is off before either dispensation, so both must wait on the device.
        network(false);
        // Minh's Lisinopril (not scannable) is dispensed at once
        PrescriptionsActivity minh = prescriptionsOf(findPatient(home), "HE-2001");
        Activity detail = openTreatment(minh, "Lisinopril 10 mg");
        Activity treat = dispense(detail);
        // A treatment that takes no scan is approved at once, even offline.
        assertEquals(treat.getString(R.string.treatment_approved), ((TextView) treat.findViewById(R.id.tvResult)).getText().toString());
        // New patient leaves the prescription list, and the screen it starts is picked up with
        // next(minh).
        finish(treat, detail, minh, R.id.btnNewPatient);
        // Grace's Metformin, scanned from a package that the server already has
        PrescriptionsActivity grace = prescriptionsOf(next(minh), "HE-2002");
        Activity detail2 = openTreatment(grace, "Metformin 500 mg");
        Activity treat2 = dispense(detail2);
        scan(treat2, R.id.imgQrCode, packageCode("MET500", YEAR, "PKG-0001"));
        // Offline, the already-dispensed package is accepted because the server cannot be asked;
        // its refusal only comes at the sync.
        waitFor("the dispensation kept", () -> treat2.findViewById(R.id.successButtons).isShown());
        finish(treat2, detail2, grace, R.id.btnNextPrescription);
        assertFalse("Next prescription keeps the list open", grace.isFinishing());
        // Both offline dispensations are pending, and nothing has reached the server for treatment
        // 9002.
        assertEquals(2, Dispensation.Companion.getPendingDispensations().size());
        assertFalse(sentFor(9002));

        network(true);
        PrescriptionsActivity again = prescriptionsOf(findPatient(home), "HE-2001");
        // With the network back but before any sync, the list marks Minh's dispensation as not yet
        // sent.
        assertNotNull("online, Minh's Lisinopril shows as not sent yet", shown(again.getWindow().getDecorView(), "Pending submission"));
        SyncHelper.startSyncSafe();   // as the next sign-in does
        // The pending queue empties first, and then the sync as a whole must finish before its
        // results are checked.
        waitFor("the dispensations sent", () -> Dispensation.Companion.getPendingDispensations().isEmpty());
        waitFor("the sync finished", () -> syncFinished());
        assertTrue(sentFor(9002));
        // Prescription 501's dispensation is now flagged as synced (1).
        assertEquals(1, Dispensation.Companion.getByPrescriptionId(501).get(0).isSynced());
        assertNull("the refused package is dropped", Dispensation.Companion.getByPackageNumber("PKG-0001"));
        // The sync also pulls the patient again, and the server reports treatment 9002 as
        // delivered.
        assertEquals("the updated patient pulled", "Delivered", treatment(Patient.Companion.getById("HE-2001", true), 9002).getStatus());
    }

    @Test
    public void offlineSearchFindsTheSyncedPatient() throws Exception {
        HomeActivity home = signInHana();
        network(false);
        Activity find = findPatient(home);
        click(find, R.id.btnSearch);
        Activity search = next(find);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("grace ", true);
        waitFor("Grace listed", () -> shown(search.getWindow().getDecorView(), "HE-2002 | Grace Mensah | Female | 1975-11-04") != null);
    }

    @Test
    public void aScanOfAnotherProductOrOfAnExpiredPackageIsRefused() throws Exception {
        PrescriptionsActivity list = prescriptionsOf(findPatient(signInHana()), "HE-2002");
        Activity treat = dispense(openTreatment(list, "Metformin 500 mg"));
        // An AML5 package does not fit a Metformin treatment, so it is rejected as not matching.
        scan(treat, R.id.imgQrCode, packageCode("AML5", YEAR, "PKG-OTHER"));
        assertEquals(treat.getString(R.string.treatment_not_accepted), ((TextView) treat.findViewById(R.id.tvResult)).getText().toString());
        assertEquals(reason(treat, R.string.treatment_not_match_error), ((TextView) treat.findViewById(R.id.tvErrorReason)).getText().toString());
        // A second scan, from the scan button, uses an offset two days in the past and must fail
        // as expired.
        scan(treat, R.id.btnScan, packageCode("MET500", -2 * 24 * 3600 * 1000L, "PKG-EXPIRED"));
        assertEquals(reason(treat, R.string.treatment_expired_error), ((TextView) treat.findViewById(R.id.tvErrorReason)).getText().toString());
        assertFalse(treat.findViewById(R.id.successButtons).isShown());
        assertFalse(sentFor(9005));
    }

    /**
     * The shown reason is the error text set inside the error_reason_format string.
     */
    static String reason(Activity a, int error) {
        return a.getString(R.string.error_reason_format, a.getString(error));
    }

    /**
     * Checks the server's recorded dispensations for the treatment id. Reading it as a Number
     * works whichever numeric type the server stored.
     */
    static boolean sentFor(int treatmentId) {
        return server().dispensations().stream().anyMatch(d -> ((Number) d.get("treatment_id")).intValue() == treatmentId);
    }

    /**
     * Flattens every prescription's treatments and returns the first with the id; orElseThrow
     * fails if none has it.
     */
    static Treatment treatment(Patient p, int id) {
        return p.getPrescriptions().stream().flatMap(rx -> rx.getTreatments().stream())
                .filter(t -> t.getId() == id).findFirst().orElseThrow();
    }
}
