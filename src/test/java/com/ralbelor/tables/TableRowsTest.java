/*
 * Tests the table question, where each row is its own case of a row questionnaire filled in a
 * separate CreatingQuestionnaireActivity and handed back to the table as an activity result. It
 * covers rows prefilled from the patient's cases, and adding, editing and deleting rows. It also
 * covers rows uploaded after their parent form with a link back to it, rows reset while shown, a
 * view-only table whose row form is named by number, and choices shown in another language.
 * Questionnaires 9101, 9102 and 9104 are stored inline for the cases that 101 and 102 do not
 * cover.
 */
package com.ralbelor.tables;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.tables.Forms.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import com.ralbelor.R;
import com.ralbelor.activity.CreatingQuestionnaireActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.procedure.TableHeaderElement;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Table questions (questionnaire 101, question 31): each row is a form of questionnaire 102. */
@RunWith(RobolectricTestRunner.class)
public class TableRowsTest {

    /** Fills and saves the row form the table started (drug null: an edited row), and hands it back to the table. */
    private static void saveRow(Activity form, Intent request, String drug, String dose) {
        // The row form is started from the table's own request intent, and the result goes back
        // against that same request.
        Activity row = start(CreatingQuestionnaireActivity.class, request);
        // An edited row opens with Aspirin already in field 301, and a new one opens blank; only a
        // new row has its drug typed in.
        assertEquals(drug == null ? "Aspirin" : "", field(row, 301).getText().toString());
        if (drug != null) field(row, 301).setText(drug);
        field(row, 302).setText(dose);
        // Saving must finish the row screen before its result is returned to the table form.
        press(row, R.id.procedure_done_upload);
        assertTrue(row.isFinishing());
        returnResult(form, request, row);
    }

    private static View rowOf(View table, String text) {
        // The text's parent is the row view, which holds that row's edit and delete buttons.
        return (View) text(table, text).getParent();
    }

    @Test
    public void rowsArePrefilledAddedEditedAndRemoved() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 101, "P-1001", 1);
        View table = view(form, 31);
        // The prefilled rows load asynchronously from the patient's cases.
        waitFor("the rows of the patient's cases", () -> text(table, "Ibuprofen") != null);
        assertNotNull(text(table, "500 mg"));
        // Twice a day sits in a column titled hide, which the table leaves out.
        assertNull("a column titled hide", text(table, "Twice a day"));

        tap(table, "Add");
        Intent add = launched(form);
        assertEquals(CreatingQuestionnaireActivity.class.getName(), add.getComponent().getClassName());
        // Add opens the row form for questionnaire 102.
        assertEquals(102, add.getLongExtra("procedure_id", 0));
        saveRow(form, add, "Aspirin", "75 mg");
        assertNotNull(text(table, "75 mg"));

        // Editing replaces the row's dose in place: 100 mg shows and 75 mg is gone.
        rowOf(table, "Aspirin").findViewById(R.id.btnEdit).performClick();
        saveRow(form, launched(form), null, "100 mg");
        assertNotNull(text(table, "100 mg"));
        assertNull(text(table, "75 mg"));

        rowOf(table, "Aspirin").findViewById(R.id.btnDelete).performClick();
        // Delete asks first; only the Aspirin row goes, and the prefilled Ibuprofen row stays.
        confirm();
        assertNull(text(table, "Aspirin"));
        assertNotNull(text(table, "Ibuprofen"));
    }

    @Test
    public void submittingTheFormUploadsItsRowsAfterIt() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 101, "P-1002", 1);
        tap(view(form, 31), "Add");
        Intent request = launched(form);
        Activity rowForm = start(CreatingQuestionnaireActivity.class, request);
        field(rowForm, 301).setText("Metformin");
        // nanoTime makes the file name unique, so the uploaded case can be matched by that name.
        File scan = new File(rowForm.getCacheDir(), "rx-" + System.nanoTime() + ".txt");
        Files.write(scan.toPath(), "Rx: Metformin 850 mg".getBytes());
        // The paperclip string labels question 304's attach control, and the reply hands back the
        // scan's file URI.
        tap(view(rowForm, 304), rowForm.getString(R.string.element_fa_paperclip_solid));
        reply(rowForm, launched(rowForm), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));
        press(rowForm, R.id.procedure_done_upload);
        returnResult(form, request, rowForm);
        // Only the parent form is submitted; the row's case reaches the server after it, hence the
        // wait.
        submit(form);
        waitFor("the row's case on the server", () -> caseWith("questions", "Metformin") != null);
        Map<String, Object> row = caseWith("questions", "Metformin");
        assertTrue("the row's file", String.valueOf(row.get("files")).contains(scan.getName()));
        // The row case belongs to questionnaire 102 and question 31 and carries the attached file.
        assertEquals(102, ((Number) row.get("questionnaire_id")).intValue());
        assertEquals(31, ((Number) row.get("question_id")).intValue());
        // table_id of the row case is the id of the parent case, which belongs to questionnaire
        // 101.
        Map<String, Object> parent = server().cases().stream().filter(c -> c.get("id").equals(row.get("table_id"))).findFirst().get();
        assertEquals(101, ((Number) parent.get("questionnaire_id")).intValue());
    }

    private static Questionnaire savedRow(String drug) {
        Questionnaire row = new Questionnaire();
        row.procedureId = 102;
        // A saved row of questionnaire 102 that answers only question 301, with the given drug.
        row.answers = "{\"questions\":[{\"id\":301,\"answer\":\"" + drug + "\"}]}";
        row.save();
        return row;
    }

    @Test
    public void rowsResetWhileShownReplaceTheShownOnes() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 101, "P-1001", 1);
        View table = view(form, 31);
        waitFor("the rows of the patient's cases", () -> text(table, "Ibuprofen") != null);
        TableHeaderElement element = element(form, 31);
        // The second reset must replace both the first reset's row and the prefilled rows.
        element.resetData(new ArrayList<>(List.of(savedRow("Aspirin"))));
        element.resetData(new ArrayList<>(List.of(savedRow("Metformin"))));
        assertNotNull(text(table, "Metformin"));
        assertNull(text(table, "Aspirin"));
        assertNull(text(table, "Ibuprofen"));
    }

    /** A table may name its row form by number; a view-only one has no action column. */
    @Test
    public void aViewOnlyTableNamedByNumberShowsEveryColumn() throws Exception {
        Activity home = signIn("alice", "alice-pass-1");
        // The row form is named here by the number 102, whereas 9102 below names it by the string
        // '9104'.
        store(9101, "[{id:1,type:'table_header',question:'Medication',questionnaire_id:102,view_only:true,pre_populate_table:'1',"
                + "table:{columns:[{title:'Drug',question_id:301},{title:'Dose',question_id:302}]}}]");
        View table = view(open(home, 9101, "P-1001", 1), 1);
        waitFor("the rows of the patient's cases", () -> text(table, "Amoxicillin") != null);
        // The last column still shows, and there is no Add or Remove because a view-only table has
        // no action column.
        assertNotNull("the last column", text(table, "500 mg"));
        assertNull(text(table, "Add"));
        assertNull(text(table, "Remove"));
    }

    /** In another language choices show their translation, while answers keep the option's text. */
    @Test
    public void aRowEditedInAnotherLanguageKeepsItsChoices() throws Exception {
        Activity home = signIn("alice", "alice-pass-1");
        // The language is global, so it is saved here and restored in finally for later tests.
        String language = UserInfo.getLanguage();
        UserInfo.setLanguage("vi");
        try {
            store(9104, "[{id:1,type:'input',question:'Drug'},{id:2,type:'radio',question:'Frequency',options:["
                    + "{id:21,text:'Once a day',languages:[{lang:'vi',text:'Một lần'}]},{id:22,text:'Twice a day',languages:[{lang:'vi',text:'Hai lần'}]}]},"
                    + "{id:3,type:'multi_select',question:'When',options:["
                    + "{id:31,text:'Morning',languages:[{lang:'vi',text:'Sáng'}]},{id:32,text:'Evening',languages:[{lang:'vi',text:'Tối'}]}]}]");
            store(9102, "[{id:1,type:'table_header',question:'Medication',questionnaire_id:'9104',"
                    + "table:{columns:[{title:'Drug',question_id:1},{title:'Frequency',question_id:2}]}}]");
            Activity form = open(home, 9102, "P-1001", 1);
            View table = view(form, 1);
            tap(table, "Add");
            Intent add = launched(form);
            Activity row = start(CreatingQuestionnaireActivity.class, add);
            field(row, 1).setText("Aspirin");
            // Taps the Vietnamese texts of options 22 and 32.
            tap(view(row, 2), "Hai lần");
            tap(view(row, 3), "Tối");
            press(row, R.id.procedure_done_upload);
            returnResult(form, add, row);
            // The table shows Twice a day, because the answer keeps the option's own text rather
            // than its translation.
            assertNotNull(text(table, "Twice a day"));

            rowOf(table, "Aspirin").findViewById(R.id.btnEdit).performClick();
            Activity edit = start(CreatingQuestionnaireActivity.class, launched(form));
            // On edit, the stored untranslated answers must check the matching translated options
            // again.
            assertTrue("the saved choice", ((CompoundButton) text(view(edit, 2), "Hai lần")).isChecked());
            assertTrue("the saved choices", ((CompoundButton) text(view(edit, 3), "Tối")).isChecked());
        } finally {
            UserInfo.setLanguage(language);
        }
    }
}
