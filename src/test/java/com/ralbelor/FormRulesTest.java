/*
 * Each test opens a questionnaire through FormDriver for a new patient id, acts on questions by
 * their element ids and then checks what the user would see: the pager's tab, the message of the
 * dialog shown last, a field's error or an answer in the string form FormDriver.answer builds.
 * Questionnaire 101 backs most tests. Two tests store small JSON questionnaires of their own, so
 * that the formula or rule under test reads only the questions they define. FormDriver runs idle
 * after each action, so posted work has run before each assertion.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.*;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.ProcedureModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of a questionnaire: required questions, number ranges and custom validators keep it from moving on;
 * formulas compute from other answers and rules show and hide questions (Rhino, with JSHandler as its global object).
 */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    @Test
    public void anEmptyRequiredQuestionBlocksNextWithItsMessage() {
        // FormDriver.patient builds its id from System.nanoTime in base 36, so each call gives a
        // new patient and tests do not share answers.
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        // Only question 2 is answered, so the empty question 3 is what keeps Next on tab 0.
        f.type(2, "Ann").press(0, R.id.procedure_runner_next);
        assertEquals(0, f.currentTab());
        // alert returns null unless the last dialog is still showing, so this also checks that a
        // dialog is open.
        assertEquals(f.activity.getString(R.string.require_answer), FormDriver.alert());
        f.type(3, "Lee").press(0, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
    }

    @Test
    public void aNumberOutOfRangeIsShownOnItsField() {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        // Questions 2, 3 and 9 are answered first, so on tab 1 only the weight in question 13 can
        // hold Next back.
        f.type(2, "Ann").type(3, "Lee").press(0, R.id.procedure_runner_next).pick(9, 2026, 5, 4);
        // The EditText is found once and then read after each press, because the error stays set
        // on that same field.
        EditText weight = FormDriver.find(f.element(13).getView(), EditText.class, v -> true);
        f.type(13, "500").press(1, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
        // 500 is above the upper bound. The bounds 1 and 300 are passed as strings to format the
        // expected message.
        assertEquals(f.activity.getString(R.string.element_number_range, "1", "300"), String.valueOf(weight.getError()));
        f.type(13, "70.25").press(1, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
        // 70.25 is inside 1..300 but has two decimals, one more than the single decimal the
        // message names.
        assertEquals(f.activity.getString(R.string.element_number_decimals, 1), String.valueOf(weight.getError()));
        f.type(13, "70.5").press(1, R.id.procedure_runner_next);
        assertEquals(2, f.currentTab());
    }

    @Test
    public void aCustomChoiceValidatorRefusesTheChoiceWithItsMessage() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        FormDriver f = FormDriver.open(home, 101, FormDriver.patient());

        // With a weight of 30 the validator of question 21 refuses "Yes" and shows its own text in
        // the alert.
        f.type(13, "30").tap(21, "Yes");
        assertEquals("Check the weight first", FormDriver.alert());
        // format writes no "id:" prefix when answerId is missing or not above 0, so "" means no
        // option was kept.
        assertEquals("", f.answer(21));
        assertFalse(FormDriver.find(f.element(21).getView(), RadioButton.class, v -> true).isChecked());
        // With a weight of 70 the choice is accepted and opens a sub-question dialog. The answer
        // then reads "211:Yes", the option id followed by its text.
        f.type(13, "70").tap(21, "Yes").dialog("5", "Done");
        assertEquals("211:Yes", f.answer(21));
    }

    @Test
    public void aCustomValidationBlocksNextWithItsInvalidMessage() {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.type(2, "Ann").type(3, "Lee");
        // customValidation is called on the fragment directly with false, so the next press of
        // Next must show the invalid message and stay on tab 0.
        f.form.customValidation(false, "q2", "", "Name accepted", "Give the full name");
        f.press(0, R.id.procedure_runner_next);
        assertEquals(0, f.currentTab());
        assertEquals("Give the full name", FormDriver.alert());
        f.form.customValidation(true, "q2", "", "Name accepted", "Give the full name");
        f.press(0, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
    }

    @Test
    public void goingToTheNextQuestionLeavesTheFirstTab() {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.form.goNextQuestion();
        idle();
        assertEquals(1, f.currentTab());
    }

    @Test
    public void doneWithAnEmptyRequiredSubQuestionKeepsTheDialogAndShowsNoAnswers() {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        // Done is pressed with a null text, so the sub-question's field is left empty.
        f.tap(25, "Yes").dialog(null, "Done");
        assertEquals(f.activity.getString(R.string.require_answer), FormDriver.alert());
        // search skips views that are not VISIBLE, so null means no shown row tagged 251 under
        // question 25.
        assertNull(FormDriver.search(f.element(25).getView(), LinearLayout.class, v -> Integer.valueOf(251).equals(v.getTag())));
    }

    @Test
    public void theFormulaFollowsTheAnswersItUses() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.type(13, "70.5").type(14, "170");
        assertEquals("24.4", f.answer(15));
        // find throws an AssertionError when no visible TextView shows 24.4, so the value must
        // also be on screen and not only in the answer.
        FormDriver.find(f.element(15).getView(), TextView.class, v -> "24.4".contentEquals(v.getText()));
        // Clearing question 14 must empty the formula's result, so the formula runs again whenever
        // an answer it reads changes.
        f.type(14, "");
        assertEquals("", f.answer(15));
    }

    @Test
    public void aFormulaReadsAChoiceWrittenOnTwoLines() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        // The JSON "\\n" in the Java source is the JSON escape for a line break, so the option
        // text "Left", line break, "arm" reaches the form as two lines.
        FormDriver.store(9102, "[{\"id\":1,\"type\":\"multi_select\",\"question\":\"Sites\",\"options\":[{\"id\":11,\"text\":\"Left\\narm\"},{\"id\":12,\"text\":\"Leg\"}]},"
                + "{\"id\":2,\"type\":\"formula\",\"question\":\"Count\",\"formula\":\"q1.length\"}]");
        FormDriver f = FormDriver.open(home, 9102, FormDriver.patient());
        // tap compares with contentEquals, so the text has to contain the same line break. With
        // both options ticked, q1 has 2 entries.
        f.tap(1, "Left\narm").tap(1, "Leg");
        assertEquals("2", f.answer(2));
    }

    @Test
    public void aRuleShowsAndHidesQuestions() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        ProcedureModel form = new ProcedureModel();
        form.procedureId = 9101;
        form.title = "Rules";
        form.author = "test";
        form.groupId = 1;
        // Question 3's formula shows q2 when q1 is 'Yes' and hides it otherwise, so q2's
        // visibility follows each tap on question 1.
        form.procedure = "[{\"id\":1,\"type\":\"radio\",\"question\":\"Smoker?\",\"options\":[{\"id\":11,\"text\":\"Yes\"},{\"id\":12,\"text\":\"No\"}]},"
                + "{\"id\":2,\"type\":\"input\",\"subtype\":\"numeric\",\"question\":\"Per day\",\"validators\":[[\"required\"]]},"
                + "{\"id\":3,\"type\":\"formula\",\"question\":\"Rule\",\"formula\":\"q1 == 'Yes' ? showQuestions('[q2]') : hideQuestions('[q2]'); q1\"}]";
        form.save();
        FormDriver f = FormDriver.open(home, 9101, FormDriver.patient());
        View perDay = f.element(2).getView();
        assertEquals("hidden while no one smokes", View.GONE, perDay.getVisibility());

        f.tap(1, "Yes");
        assertEquals(View.VISIBLE, perDay.getVisibility());
        // q2 is now shown, required and empty, so Save draft is refused with the require_answer
        // message.
        f.press(0, R.id.procedure_done_draft);
        assertEquals(f.activity.getString(R.string.require_answer), FormDriver.alert());

        f.tap(1, "No");
        assertEquals(View.GONE, perDay.getVisibility());
        f.press(0, R.id.procedure_done_draft);
        // Once q2 is hidden the draft is saved and the screen finishes, even though q2 is still
        // empty.
        assertTrue("a hidden question is not checked", f.activity.isFinishing());
    }
}
