/*
 * Drives the screens that host a questionnaire outside the plain form: the profile form shown
 * after sign-in, the referral screen, a saved case whose questionnaire is gone, and the consult
 * request dialog. Each test signs in, opens the host, acts on it as a user would, and then checks
 * the started intents, stored records, toasts and dialogs. The profile test signs in against its
 * own server so that its upload can be found among that server's cases.
 */
package com.ralbelor.tables;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.tables.Forms.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.ralbelor.R;
import com.ralbelor.activity.*;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.db.model.*;
import com.ralbelor.fragment.ReferralQuestionnaireFragment;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.stubs.server.Server;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens other than the plain form that host a questionnaire: profile, referral, consult request. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireHostsTest {

    @Test
    public void bobFillsHisProfileFirstAndFindsItFilledLater() throws Exception {
        // The sign-in below goes to this server, so own.cases() can later be searched for the
        // uploaded profile.
        Server own = ownServer(); // bob's profile is filled for good on the server
        HomeActivity home = signInAt(own, "bob", "bob-pass-2");
        // Right after bob signs in, the profile questionnaire comes up and the home screen is
        // already finishing behind it.
        Activity profile = shown(home);
        assertTrue(profile instanceof ProfileQuestionnaireActivity);
        assertTrue("the home screen waits for the profile", home.isFinishing());
        field(profile, 1).setText("Bob");
        field(profile, 2).setText("Keller");
        submit(profile);
        // Submitting the profile leads to a new home screen and clears the local needUpdateProfile
        // flag.
        HomeActivity home2 = (HomeActivity) shown(profile);
        assertFalse(User.getByUsernameOrEmail("bob").needUpdateProfile);
        // The upload is asynchronous, so the test polls for a case whose questions text holds the
        // surname before checking that it belongs to questionnaire 104.
        waitFor("the profile on the server", () -> own.cases().stream().anyMatch(c -> String.valueOf(c.get("questions")).contains("Keller")));
        assertEquals(104, ((Number) own.cases().stream().filter(c -> String.valueOf(c.get("questions")).contains("Keller"))
                .findFirst().get().get("questionnaire_id")).intValue());

        assertFalse(home2.isFinishing());
        // The saved answers load asynchronously into the edit screen, so the test waits on field 2
        // before it reads field 1.
        BaseAppHandler.getInstance().openEditProfile(home2);
        Activity edit = shown(home2);
        waitFor("the saved profile", () -> "Keller".contentEquals(field(edit, 2).getText()));
        assertEquals("Bob", field(edit, 1).getText().toString());
    }

    @Test
    public void theReferralScreenHostsTheFormAndClosesOnBack() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        // The extras name procedure 107, patient P-1002 and facility 1.
        Intent intent = new Intent(home.getIntent()).putExtra("procedure_id", 107L)
                .putExtra("ralbelor.PatientId", "P-1002").putExtra("ralbelor.FacilityId", 1);
        Activity referral = start(ReferralQuestionnaireActivity.class, intent);
        assertNotNull(element(referral, 1));
        assertTrue(form(referral) instanceof ReferralQuestionnaireFragment);
        // If back press opened a confirmation, the latest dialog would be a different object from
        // this one.
        Dialog before = ShadowDialog.getLatestDialog();
        referral.onBackPressed();
        assertTrue(referral.isFinishing());
        assertSame("no confirmation", before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSavedCaseOfAQuestionnaireNoLongerStoredSaysItIsNotFound() {
        HomeActivity home = signIn("alice", "alice-pass-1");
        Case saved = new Case();
        // No questionnaire with id 9998 is expected locally, so opening the case shows a toast
        // rather than a screen.
        saved.setQuestionnaireId(9998);
        QuestionnaireHelper.openQuestionnaire(home, saved, "P-1001");
        assertEquals("Questionnaire not found", ShadowToast.getTextOfLatestToast());
    }

    /** Taps an option of the consult dialog (Myself, Someone else). */
    private static void choose(int option) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Runs the main-looper work queued by the click, so the caller's next check sees its
        // effects.
        idle();
    }

    @Test
    public void aConsultIsRequestedForMyselfOrForSomeoneElse() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        ProcedureModel consult = ProcedureModel.getById(107);
        // With no patient and -1, opening procedure 107 asks who the consult is for; position 0 is
        // Myself.
        QuestionnaireHelper.openQuestionnaire(home, consult, null, -1, null);
        choose(0);
        // For Myself, the patient extra is the signed-in username and the Fields map records
        // ConsultFor as Myself.
        Intent mine = started(home);
        assertEquals("alice", mine.getStringExtra("ralbelor.PatientId"));
        assertEquals(107, mine.getLongExtra("procedure_id", 0));
        assertEquals("Myself", ((Map<?, ?>) mine.getSerializableExtra("ralbelor.Fields")).get("ConsultFor"));

        QuestionnaireHelper.openQuestionnaire(home, consult, null, -1, null);
        // Position 1 opens a second dialog listing patients, which fills asynchronously; hence the
        // wait for a TextView holding Becker.
        choose(1);
        Dialog patients = ShadowDialog.getLatestDialog();
        Predicate<View> tom = v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Becker");
        waitFor("the patients with a consult", () -> find(patients.getWindow().getDecorView(), tom) != null);
        // The click listener may sit on an ancestor of the matching TextView, so the loop climbs
        // parents until it finds one.
        View row = find(patients.getWindow().getDecorView(), tom);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle();
        // The pick starts the form for P-1002 with ConsultFor and ConsultPatientID set, and it
        // closes the patient dialog.
        Intent theirs = started(home);
        assertEquals("P-1002", theirs.getStringExtra("ralbelor.PatientId"));
        Map<?, ?> fields = (Map<?, ?>) theirs.getSerializableExtra("ralbelor.Fields");
        assertEquals("Someone else", fields.get("ConsultFor"));
        assertEquals("P-1002", fields.get("ConsultPatientID"));
        assertFalse(patients.isShowing());
    }
}
