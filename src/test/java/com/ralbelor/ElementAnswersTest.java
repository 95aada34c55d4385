package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import com.ralbelor.activity.HomeActivity;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answer item each kind of question puts into the answers JSON (seed questionnaires 101 and 103). */
@RunWith(RobolectricTestRunner.class)
public class ElementAnswersTest {

    @Test
    public void typedAnswersAreTheTextAsEntered() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.type(2, "Ann").type(16, "Line one\nLine two").type(6, "5551234").type(13, "70.5");
        assertEquals("Ann", f.answer(2));
        assertEquals("Line one\nLine two", f.answer(16));
        assertEquals("555-1234", f.answer(6));
        assertEquals("70.5", f.answer(13));
    }

    @Test
    public void datesAndTimesAreAnsweredInFixedFormats() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.type(4, "0230199");
        assertEquals("an incomplete date", "", f.answer(4));
        f.type(4, "02301990");
        assertEquals("no 30 February", "", f.answer(4));
        f.type(4, "03151990").pick(9, 2026, 5, 4).pick(10, 9, 30).pick(11, 2026, 6, 1, 14, 5).select(12, "Europe/Paris");
        assertEquals("1990-03-15", f.answer(4));
        assertEquals("2026-05-04", f.answer(9));
        assertEquals("09:30", f.answer(10));
        assertEquals("2026-06-01 14:05", f.answer(11));
        assertEquals("Europe/Paris", f.answer(12));
    }

    @Test
    public void choicesAnswerWithTheOptionIdAndText() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.tap(5, "Other").dialog(null, "Cancel");
        assertEquals("cancelled sub-questions drop the choice", "", f.answer(5));
        f.tap(5, "Other").dialog("Nonbinary", "Done");
        assertEquals("53:Other", f.answer(5));
        assertEquals("Nonbinary", f.answer(54));
        f.tap(20, "Fever").tap(20, "Cough");
        assertEquals("201:Fever,202:Cough", f.answer(20));
        f.tap(20, "none");
        assertEquals("none excludes the others", "204:none", f.answer(20));
        f.select(24, "B").tap(27, "Mild");
        assertEquals("242:B", f.answer(24));
        assertEquals("272:Mild", f.answer(27));
    }

    @Test
    public void listsRatingColourAndUserPickerOfTheAssessment() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 103, FormDriver.patient());
        f.select(13, "South").select(18, "Papule").select(17, "Head").tap(172, "Face");
        assertEquals("132:South", f.answer(13));
        assertEquals("182:Papule", f.answer(18));
        assertEquals("171:Head", f.answer(17));
        assertEquals("1721:Face", f.answer(172));
        f.select(17, "Arm");
        assertEquals("173:Arm", f.answer(17));
        assertEquals("the other option's sub-answer is cleared", "", f.answer(172));

        RatingBar stars = FormDriver.find(f.element(12).getView(), RatingBar.class, v -> true);
        for (int i = 0; i < 4; i++) stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("4", f.answer(12));

        LinearLayout swatches = (LinearLayout) FormDriver.find(f.element(16).getView(), HorizontalScrollView.class, v -> true).getChildAt(0);
        swatches.getChildAt(1).performClick();
        assertEquals("#2a6f97", f.answer(16));

        Spinner users = FormDriver.find(f.element(14).getView(), Spinner.class, v -> true);
        waitFor("the users of api/user_list", () -> users.getCount() > 1);
        f.select(14, "Alice Moreau");
        assertEquals("1:Alice Moreau", f.answer(14));
        assertEquals("1", f.form.getAnswers().get("q14_value"));
    }

    @Test
    public void aKnownPatientsFormIsPrefilledFromLaunchFieldsTheRecordAndThePriorCase() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("gender", "Male");
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, "P-1001", fields);
        assertEquals("52:Male", f.answer(5));
        waitFor("the prior case's answers", () -> f.element(16).getAnswer().getAnswer().length() > 0);
        waitFor("the patient's record", () -> f.element(2).getAnswer().getAnswer().length() > 0);
        assertEquals("Maria", f.answer(2));
        assertEquals("Persistent cough", f.answer(16));
        assertEquals("202:Cough", f.answer(20));
        assertEquals("212:No", f.answer(21));
        assertTrue(FormDriver.find(f.element(21).getView(), RadioButton.class, v -> "No".contentEquals(v.getText())).isChecked());
    }

    @Test
    public void instructionsLabelsLinksAndUnknownTypesGiveNoAnswer() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        FormDriver intake = FormDriver.open(home, 101, FormDriver.patient());
        FormDriver assessment = FormDriver.open(home, 103, FormDriver.patient());
        for (FormDriver f : new FormDriver[] {intake, assessment}) {
            for (int id : f == intake ? new int[] {17, 18, 19} : new int[] {4, 5, 6, 15, 22}) {
                JSONObject item = f.item(id);
                assertTrue(id + ": " + item, item == null || item.optString("answer").isEmpty() && !item.has("answers"));
                assertEquals(id + " is shown", View.VISIBLE, f.element(id).getView().getVisibility());
            }
        }
        FormDriver.find(assessment.element(22).getView(), android.widget.TextView.class,
                v -> "A question type this app does not know".contentEquals(v.getText()));
    }
}
