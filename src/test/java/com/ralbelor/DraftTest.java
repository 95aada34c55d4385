/*
 * Fills part of questionnaire 101 across three pages, saves it as a draft, and reopens it to check
 * that typed text, a radio choice, a date and a number come back restored. It then discards the
 * draft, confirms the dialog, and checks that opening the questionnaire again starts from the
 * patient id screen.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.*;
import android.view.View;
import android.widget.*;
import com.ralbelor.activity.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Saving a questionnaire as a draft, opening it again, and discarding it. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    @Test
    public void aDraftOpensRestoredUntilDiscarded() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        Activity idScreen = FormDriver.fromList(home, 101);
        type(idScreen, R.id.edtPhoneNumber, FormDriver.patient());
        click(idScreen, R.id.procedure_begin);
        FormDriver f = new FormDriver(next(idScreen));
        // The answers span pages 0 and 1, and the draft is saved from page 2.
        f.type(2, "Ann").type(3, "Lee").tap(5, "Female").press(0, R.id.procedure_runner_next)
                .pick(9, 2026, 5, 4).type(13, "70").type(14, "170").press(1, R.id.procedure_runner_next)
                .press(2, R.id.procedure_done_draft);
        assertEquals(f.activity.getString(R.string.form_draft_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(f.activity.isFinishing());

        // Reopening leads straight to the form, unlike the fresh start after discarding.
        FormDriver again = new FormDriver(next(FormDriver.fromList(home, 101)));
        assertEquals("Ann", FormDriver.find(again.element(2).getView(), EditText.class, v -> true).getText().toString());
        assertTrue(FormDriver.find(again.element(5).getView(), RadioButton.class, v -> "Female".contentEquals(v.getText())).isChecked());
        assertEquals("70", again.answer(13));
        assertEquals("2026-05-04", again.answer(9));
        // The return value is unused; the call is made for its check that element 15 shows 24.2
        // after the restore.
        FormDriver.find(again.element(15).getView(), TextView.class, v -> "24.2".contentEquals(v.getText()));

        again.press(2, R.id.procedure_done_discard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.activity.isFinishing());
        // After the discard, the questionnaire opens on the id screen again and stays open.
        Activity third = FormDriver.fromList(home, 101);
        assertEquals("the id screen is asked again", View.VISIBLE, third.findViewById(R.id.edtPhoneNumber).getVisibility());
        assertFalse(third.isFinishing());
    }
}
