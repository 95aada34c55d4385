/*
 * Exercises series questions: a list whose picked option shows sub-questions, a list whose answer
 * carries an option id, a series_v2 chain where each list loads from the choice before it, and the
 * sync that copies series table 7 onto the device. Other tests store small questionnaires inline
 * (9103, 9105, 9106). These reach a lookup run by a formula, a lookup of an unknown series, and a
 * chain that cannot be read. Widgets are driven by calling their listeners directly and then
 * idling the main looper, so each pick is handled before the next assertion.
 */
package com.ralbelor.tables;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.tables.Forms.*;
import static org.junit.Assert.*;

import android.app.*;
import android.app.job.JobScheduler;
import android.os.AsyncTask;
import android.os.Looper;
import android.content.*;
import android.view.View;
import android.widget.*;
import androidx.core.app.JobIntentService;
import com.ralbelor.activity.SeriesSyncActivity;
import com.ralbelor.db.model.*;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.procedure.MultiSelectTextElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.SeriesV2Element;
import com.ralbelor.service.SeriesSyncService;
import com.ralbelor.view.DropDownQuestion;
import com.ralbelor.view.SeriesQuestion.LocalizedItem;
import com.ralbelor.view.SeriesQuestion.OnItemSelectedListener;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Series questions of questionnaire 103 (17 series, 18 series1, 19 series_v2 over series table 7). */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    /**
     * A null adapter gives an empty list, so callers can poll before any adapter is set.
     */
    private static List<String> rows(Adapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    /** The list reports the row with this text as picked, as when the user taps it. */
    private static void pick(AdapterView<?> list, String row) {
        // indexOf returns -1 for a missing row, and the assertion reports the rows that were
        // present.
        int position = rows(list.getAdapter()).indexOf(row);
        assertTrue(row + " in " + rows(list.getAdapter()), position >= 0);
        // The shown position is set first; then the listener is called directly with the position
        // also passed as the id and a null view.
        list.setSelection(position);
        list.getOnItemSelectedListener().onItemSelected(list, null, position, position);
        idle();
    }

    /** The field's drop-down reports the suggestion with this text as tapped. */
    private static void pick(AutoCompleteTextView field, String row) {
        // Suggestions come asynchronously, and the field must also be enabled, so both are waited
        // for.
        waitFor(row + " offered", () -> field.isEnabled() && rows(field.getAdapter()).contains(row));
        // The suggestion popup is never shown here, so a new ListView over the field's adapter is
        // passed as the clicked parent.
        ListView dropDown = new ListView(field.getContext());
        dropDown.setAdapter(field.getAdapter());
        int position = rows(field.getAdapter()).indexOf(row);
        field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
        idle();
    }

    @Test
    public void aSeriesShowsTheQuestionsOfThePickedOption() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        View series = view(form, 17);
        Spinner list = (Spinner) find(series, v -> v instanceof Spinner);
        pick(list, "Head");
        // The sub-answer goes under q172 next to q17.
        tap(series, "Face");
        Map<String, Object> answers = form(form).getAnswers();
        assertEquals("Head", answers.get("q17"));
        assertEquals("Face", answers.get("q172"));

        // Switching to Arm removes the Face option and sets q172 to an empty string rather than
        // dropping the key.
        pick(list, "Arm");
        assertNull(text(series, "Face"));
        assertEquals("", form(form).getAnswers().get("q172"));

        // Question 18 reports the picked option's id as answerId (183 for Plaque) along with its
        // text.
        ProcedureElement lesion = element(form, 18);
        pick((Spinner) find(view(form, 18), v -> v instanceof Spinner), "Plaque");
        assertEquals(183, lesion.contentsToJSON().getInt("answerId"));
        assertEquals("Plaque", lesion.contentsToJSON().getString("answer"));
    }

    @Test
    public void eachListOfTheChainLoadsForTheChoicesBeforeIt() throws Exception {
        Activity form = open(signIn("alice", "alice-pass-1"), 103, "P-1001", 1);
        View chain = view(form, 19);
        Spinner continent = (Spinner) find(chain, v -> v instanceof Spinner);
        // The continents load asynchronously, and four rows are expected.
        waitFor("the continents", () -> rows(continent.getAdapter()).size() == 4);
        pick(continent, "Europe");
        // After Europe, the country and city questions are AutoCompleteTextViews in that order.
        List<View> fields = all(chain, v -> v instanceof AutoCompleteTextView);
        pick((AutoCompleteTextView) fields.get(0), "France");
        AutoCompleteTextView city = (AutoCompleteTextView) fields.get(1);
        // The city list must hold only France's cities, exactly in the order Lyon, Paris.
        waitFor("the cities of France", () -> rows(city.getAdapter()).equals(List.of("Lyon", "Paris")));
        pick(city, "Paris");
        Map<String, Object> answers = form(form).getAnswers();
        // The question's own key holds the last answer of the chain, and q191 to q193 hold each
        // level in turn.
        assertEquals("Paris", answers.get("q19"));
        assertEquals("Europe", answers.get("q191"));
        assertEquals("France", answers.get("q192"));
        assertEquals("Paris", answers.get("q193"));
    }

    @Test
    public void aMultipleListReportsTheChoiceCheckedBeforeItsOptionsCame() throws Exception {
        // Builds a multiple-choice drop-down with no form around it, to test a choice that is set
        // before any options exist.
        SeriesV2Element.Question question = new SeriesV2Element.Question();
        question.question = "Sites";
        question.isMultiple = true;
        DropDownQuestion list = new DropDownQuestion(signIn("alice", "alice-pass-1"), question, null);
        List<String> told = new ArrayList<>();
        list.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(com.ralbelor.view.SeriesQuestion q, String option, boolean loadNext, boolean end) {
                told.add(option);
            }

            public void onNothingSelected(com.ralbelor.view.SeriesQuestion q) {
                told.add(null);
            }
        });
        // The choice is set first; once the options arrive, the listener's last report must be
        // Leg, not null.
        list.setSelectedOption("Leg");
        list.setOptions(new ArrayList<>(List.of(new LocalizedItem("Arm"), new LocalizedItem("Leg"))));
        assertEquals("Leg", told.get(told.size() - 1));
    }

    @Test
    public void signingInKeepsTheSeriesOnTheDevice() throws Exception {
        // JobIntentService keeps the job scheduler of the first application it served; each test has a new one
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Sign-in is expected to note series 7 for sync and to queue job 99, both asynchronously.
        Context app = signIn("alice", "alice-pass-1").getApplicationContext();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitFor("the series noted for sync", () -> SeriesQuestion.getBySearchId(7) != null);
        waitFor("the series sync queued", () -> jobs.getPendingJob(99) != null);
        // the system runs the queued work
        SeriesSyncService service = Robolectric.setupService(SeriesSyncService.class);
        // onHandleWork is protected in JobIntentService, so it is called by reflection with
        // search_id 7.
        Method work = SeriesSyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent().putExtra("search_id", 7));
        // After the work, series 7 is marked done and the Europe option has France and Germany
        // under it.
        assertEquals(SeriesQuestion.SYNC_STATUS_DONE, SeriesQuestion.getBySearchId(7).syncStatus);
        List<String> countries = new ArrayList<>();
        // Europe is looked up in column 0 with parent -1, and its id is then the parent for the
        // options of column 1.
        for (SeriesOption o : SeriesOption.getOptions(7, 1, SeriesOption.get(7, "Europe", 0, -1L).getId())) countries.add(o.title);
        assertEquals(List.of("France", "Germany"), countries);

        // The sync screen for procedure 103 shows completion; Reset sets it back to syncing and
        // clears the stored column-0 options of series 7.
        Activity status = start(SeriesSyncActivity.class, new Intent().putExtra("procedure_id", 103L));
        View screen = status.getWindow().getDecorView();
        assertNotNull(text(screen, "Sync completed"));
        tap(screen, "Reset");
        assertNotNull(text(screen, "Syncing..."));
        assertTrue(SeriesOption.getOptions(7, 0, -1L).isEmpty());
    }

    /** A formula loads a load_series_question field through loadSeriesQuestion(question, series, chosen, column). */
    @Test
    public void aFormulaLoadsTheChoicesOfASeriesLookup() throws Exception {
        Activity home = signIn("alice", "alice-pass-1");
        // Question 1 is filled by name through load_series_question; question 2's formula asks
        // series 7 for the column-1 options under Asia and puts them into q1.
        store(9103, "[{id:1,type:'input',api_search_function:'load_series_question',question:'Countries'},"
                + "{id:2,type:'formula',question:'Load',formula:'loadSeriesQuestion(\"q1\", 7, \"Asia\", 1)'}]");
        Activity form = open(home, 9103, "P-1001", 1);
        ProcedureElement countries = element(form, 1);
        View field = find(view(form, 1), v -> v.hasOnClickListeners());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The load runs asynchronously, so each poll taps the field again until a new dialog
        // replaces the one held before.
        waitFor("the countries", () -> {
            field.performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("Vietnam", "Japan"), rows(dialog.getListView().getAdapter()));
        // Checking both rows and confirming joins the checked texts, in list order, with a comma
        // and a space.
        Shadows.shadowOf(dialog.getListView()).performItemClick(0);
        Shadows.shadowOf(dialog.getListView()).performItemClick(1);
        confirm();
        assertEquals("Vietnam, Japan", countries.getAnswer().getAnswer());
        assertNotNull(text(view(form, 1), "Vietnam, Japan"));
    }

    @Test
    public void aFailedLookupIsNotTriedAgainOnceItsFormIsClosed() throws Exception {
        Activity home = signIn("alice", "alice-pass-1");
        // Same shape as 9103, but over series 99, whose lookup is expected to fail.
        store(9105, "[{id:1,type:'input',api_search_function:'load_series_question',question:'Countries'},"
                + "{id:2,type:'formula',question:'Load',formula:'loadSeriesQuestion(\"q1\", 99, \"Asia\", 1)'}]");
        QuestionnaireHelper.openQuestionnaire(home, ProcedureModel.getById(9105), "P-1001", 1, null);
        launched(home);
        Intent next = started(home);
        // The form's activity is built from the started intent through a controller, so the test
        // can destroy it itself.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        ProcedureElement countries = element(screen.get(), 1);
        // The element's running load is read from its private task field, the only way to see
        // whether a retry replaced it.
        Field task = MultiSelectTextElement.class.getDeclaredField("task");
        task.setAccessible(true);
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) task.get(countries);
        waitFor("the lookup of an unknown series failed", () -> load.getStatus() == AsyncTask.Status.FINISHED);
        screen.destroy();
        // Four seconds of main-looper time pass after destroy; the field must still hold the same
        // finished task.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame("no lookup after the form closed", load, task.get(countries));
    }

    @Test
    public void aChainWithAQuestionThatCannotBeReadMakesTheFormInvalid() throws Exception {
        Activity home = signIn("alice", "alice-pass-1");
        // Sub-question 11 has only an id and a title, and opening the form should close it with
        // the form_invalid toast.
        store(9106, "[{id:1,type:'series_v2',question:'Where?',data_table:{search_id:7,questions:[{id:11,question:'Continent'}]}}]");
        Activity form = open(home, 9106, "P-1001", 1);
        assertTrue(form.isFinishing());
        // Formatting form_invalid with an empty argument gives the prefix that the toast must
        // start with; the toast text also serves as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(form.getString(com.ralbelor.R.string.form_invalid, "")));
    }
}
