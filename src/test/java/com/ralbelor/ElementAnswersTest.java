/*
 * Opens seeded or stored questionnaires through `FormDriver`, answers questions by tapping,
 * typing, picking and selecting, and compares each element's answer item with `expect` strings of
 * the form "id=answer". Choices answer as "optionId:text", and multiple choices are joined by
 * commas. Dates, times and time zones use fixed text formats. Questions that only display content
 * answer empty while staying visible. Some tests store their own question JSON under a new id, and
 * one test builds an element directly, to reach cases the seeds lack.
 */
package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.text.TextWatcher;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.custom.DateEditText;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.LinkElement;
import com.ralbelor.procedure.SingleSelectElement;
import com.ralbelor.util.DateUtil;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The answer item each kind of question puts into the answers JSON (seed questionnaires 101 and 103); typed text,
 * numbers and masked input are checked in the submitted case of FormSubmitTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementAnswersTest {

    @Test
    public void datesAndTimesAreAnsweredInFixedFormats() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        // as on the 31st of a month: the field's calendar starts on that day
        DateEditText dob = FormDriver.find(f.element(4).getView(), DateEditText.class, v -> true);
        // The date field's watcher calendar is pinned to 31 January 2026 through reflection, so
        // the result does not depend on the day the test runs.
        for (TextWatcher w : ReflectionHelpers.<List<TextWatcher>>getField(dob, "mListeners")) {
            if (w.getClass().getSimpleName().equals("MMTextWatcher")) ReflectionHelpers.<Calendar>getField(w, "cal").set(2026, Calendar.JANUARY, 31);
        }
        // Seven digits are incomplete, and 02301990 would be 30 February, so both leave the answer
        // empty. By contrast, 03151990 read as month, day, year gives 1990-03-15.
        f.type(4, "0230199").expect("4=").type(4, "02301990").expect("4=");
        f.type(4, "03151990").pick(9, 2026, 5, 4).pick(10, 9, 30).pick(11, 2026, 6, 1, 14, 5).select(12, "Europe/Paris")
                .expect("4=1990-03-15", "9=2026-05-04", "10=09:30", "11=2026-06-01 14:05", "12=Europe/Paris");
        // Both strings name the same instant: 10:20 at +0200 is 08:20 UTC.
        assertEquals(DateUtil.tryParseDate("2021-03-04T08:20:30.123Z"), DateUtil.tryParseDate("2021-03-04T10:20:30.123+0200"));
    }

    @Test
    public void choicesAnswerWithTheOptionIdAndText() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        // "Other" opens a text dialog. Cancel leaves no answer, while Done answers option 53 and
        // puts the typed text under id 54.
        f.tap(5, "Other").dialog(null, "Cancel").expect("5=");
        f.tap(5, "Other").dialog("Nonbinary", "Done").expect("5=53:Other", "54=Nonbinary");
        // Picking "none" replaces the earlier picks, leaving only 204:none.
        f.tap(20, "Fever").tap(20, "Cough").expect("20=201:Fever,202:Cough").tap(20, "none").expect("20=204:none");
        f.select(24, "B").tap(27, "Mild").expect("24=242:B", "27=272:Mild");
    }

    @Test
    public void listsRatingColourAndUserPickerOfTheAssessment() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 103, FormDriver.patient());
        // Choosing Head reveals sub-question 172; switching question 17 to Arm clears that answer.
        f.select(13, "South").select(18, "Papule").select(17, "Head").tap(172, "Face")
                .expect("13=132:South", "18=182:Papule", "17=171:Head", "172=1721:Face");
        f.select(17, "Arm").expect("17=173:Arm", "172=");

        RatingBar stars = FormDriver.find(f.element(12).getView(), RatingBar.class, v -> true);
        // Each right-arrow key press raises the rating by one, so four presses give 4.
        for (int i = 0; i < 4; i++) stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        f.expect("12=4");

        LinearLayout swatches = (LinearLayout) FormDriver.find(f.element(16).getView(), HorizontalScrollView.class, v -> true).getChildAt(0);
        // The second swatch sets the answer to its colour code.
        swatches.getChildAt(1).performClick();
        f.expect("16=#2a6f97");

        Spinner users = FormDriver.find(f.element(14).getView(), Spinner.class, v -> true);
        // A count above 1 means the list has loaded entries beyond its first item.
        waitFor("the users of api/user_list", () -> users.getCount() > 1);
        f.select(14, "Alice Moreau").expect("14=1:Alice Moreau");
        // The raw answers map keeps only the id under `q14_value`.
        assertEquals("1", f.form.getAnswers().get("q14_value"));
    }

    @Test
    public void aKnownPatientsFormIsPrefilledFromLaunchFieldsTheRecordAndThePriorCase() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("gender", "Male");
        // The launch field sets gender at once, while the record and prior-case answers arrive
        // later, hence the waits.
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, "P-1001", fields);
        f.expect("5=52:Male");
        waitFor("the prior case's answers", () -> f.element(16).getAnswer().getAnswer().length() > 0);
        waitFor("the patient's record", () -> f.element(2).getAnswer().getAnswer().length() > 0);
        f.expect("2=Maria", "16=Persistent cough", "20=202:Cough", "21=212:No");
        assertTrue(FormDriver.find(f.element(21).getView(), RadioButton.class, v -> "No".contentEquals(v.getText())).isChecked());
    }

    @Test
    public void aVideoHelperBecomesALinkAndALinkNeedsNoLinkType() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        // The instruction embeds a video tag, and the `link_instruction` gives a link but no link
        // type.
        FormDriver.store(9104, "[{\"id\":1,\"type\":\"instruction\",\"question\":\"Watch\",\"html\":\"<video src=\\\"http://127.0.0.1/a.mp4\\\"></video>\"},"
                + "{\"id\":2,\"type\":\"link_instruction\",\"question\":\"Read\",\"link\":\"http://127.0.0.1/b\"}]");
        FormDriver f = FormDriver.open(home, 9104, FormDriver.patient());
        assertTrue(f.element(2) instanceof LinkElement);
        WebView helper = FormDriver.find(f.element(1).getView(), WebView.class, v -> true);
        String page = Shadows.shadowOf(helper).getLastLoadDataWithBaseURL().data;
        // The helper page must carry an anchor to the video's URL and no video tag.
        assertTrue(page, page.contains("<a class='video-link' href='http://127.0.0.1/a.mp4'>") && !page.contains("<video"));
    }

    @Test
    public void instructionsLabelsLinksAndUnknownTypesGiveNoAnswer() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        FormDriver intake = FormDriver.open(home, 101, FormDriver.patient());
        FormDriver assessment = FormDriver.open(home, 103, FormDriver.patient());
        // Questions that only display content answer empty yet stay visible.
        intake.expect("17=", "18=", "19=");
        assessment.expect("4=", "5=", "6=", "15=", "22=");
        for (int id : new int[] {17, 18, 19}) assertEquals(View.VISIBLE, intake.element(id).getView().getVisibility());
        for (int id : new int[] {4, 5, 6, 15, 22}) assertEquals(View.VISIBLE, assessment.element(id).getView().getVisibility());
        FormDriver.find(assessment.element(22).getView(), android.widget.TextView.class,
                v -> "A question type this app does not know".contentEquals(v.getText()));
    }

    @Test
    public void aDropDownChoiceWithSubQuestionsIsClearedOnCancelAndListsTheirAnswersOnDone() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        // Sub-question 2 belongs to option 11 and appears in a dialog when that option is chosen.
        FormDriver.store(9111, "[{id:1,type:'select',dropdown_list:1,question:'Smoker?',options:[{id:11,text:'Yes',questions:["
                + "{id:2,type:'select',dropdown_list:1,question:'What',options:[{id:21,text:'Cigarettes'},{id:22,text:'Pipe'}]}]},{id:12,text:'No'}]}]");
        FormDriver f = FormDriver.open(home, 9111, FormDriver.patient());
        Spinner smoker = FormDriver.find(f.element(1).getView(), Spinner.class, v -> true);
        f.select(1, "Yes").dialog(null, "Cancel").expect("1=");
        // Cancelling resets the spinner to position 0, the placeholder.
        assertEquals("the placeholder shown", 0, smoker.getSelectedItemPosition());

        f.select(1, "Yes");
        // With the placeholder at position 0, position 2 is "Pipe", which gives 2=22:Pipe.
        FormDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class, v -> true).setSelection(2);
        f.dialog(null, "Done").expect("1=11:Yes", "2=22:Pipe");
        FormDriver.find(f.element(1).getView(), TextView.class, v -> "Pipe".contentEquals(v.getText()));
    }

    @Test
    public void aYesNoQuestionWithoutOptionsOffersYesAndNo() throws Exception {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        Procedure procedure = new Procedure(f.activity, f.form, 101, "Patient intake", "test", 1, new JSONArray());
        // The boolean element is built with no options, so it supplies its own Yes and No; "No"
        // answers as option 2.
        SingleSelectElement yesNo = SingleSelectElement.booleanElementFromJSON(f.activity, procedure,
                new JSONObject("{id:99,type:'boolean',question:'Pregnant?'}"), f.form.getProcedureHelper().getProcedurePage(25));
        FormDriver.tapIn(yesNo.getView(), "No");
        assertEquals("2:No", FormDriver.format(yesNo.contentsToJSON()));
    }
}
