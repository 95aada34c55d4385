/*
 * Builds an event-editing form from a fixed JSON list of questions, shows each page of the
 * resulting Procedure in a vertical container, and fills the answers from the stored Event's
 * attribute map. On save, each page writes its answers back into one map, which is applied to the
 * Event; the Event is flagged as pending and saved locally, and a sync worker starts when
 * possible. The activity also acts as the form's ProcedureManager, and most of those callbacks
 * return null, 0 or false, or do nothing. initForm sets the shared procedure and event fields, and
 * saveEvent reads both, so the form must be built before save can run.
 */
package com.ralbelor.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.ralbelor.R;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.helper.ProcedureHelper;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.v2.sync.worker.UpdateEventWorker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditEventActivity extends BaseActivity implements ProcedureManager{
    /**
     * Intent extra key for the id of the event to edit, read as a long that defaults to 0 when
     * absent.
     */
    public static String EVENT_ID = "event_id";
    private LinearLayout container;
    private Procedure procedure;
    private Event event;
    /**
     * JSON array of question definitions for the form; each question's "field" value is the key
     * matched against Event.toMap() when prefilling, and the same keys come back from the pages on
     * save.
     */
    private String questionsJson = "[{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Name\",\"field\":\"event_name\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":9,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Type\",\"id\":6,\"field\":\"event_type\",\"text\":\"Specialist appointment\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"multi_select\",\"options\":[{\"text\":\"New Appointment\",\"id\":1},{\"text\":\"Follow up appointment\",\"id\":2},{\"text\":\"Specialist appointment\",\"id\":3},{\"text\":\"Prescription\",\"id\":4},{\"text\":\"Other\",\"id\":5,\"questions\":[{\"parent\":{\"option_id\":{\"id\":5},\"id\":6},\"populate\":false,\"question\":\"Specify other\",\"formula_action\":null,\"populated_ids\":null,\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":7,\"edit_button\":false}]}],\"edit_button\":false},{\"populate\":false,\"subtype\":\"date\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"Start Date\",\"field\":\"event_start_date\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":10,\"edit_button\":false},{\"populate\":false,\"subtype\":\"time\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"Start Time\",\"field\":\"event_start_time\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":4,\"edit_button\":false},{\"populate\":false,\"subtype\":\"date\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"End Date\",\"field\":\"event_end_date\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":19,\"edit_button\":false},{\"populate\":false,\"subtype\":\"time\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"End Time\",\"field\":\"event_end_time\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":20,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Location\",\"field\":\"event_location\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":11,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Description\",\"field\":\"event_description\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":8,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Color\",\"field\":\"event_colors\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"event_color\",\"id\":33,\"edit_button\":false},{\"digits\":null,\"field\":\"event_reminder_minutes\",\"populated_ids\":null,\"populate\":false,\"range_min\":null,\"range_max\":null,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Reminder (minutes)\",\"subtype\":\"numeric\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":13,\"edit_button\":false},{\"populate\":false,\"subtype\":\"timezone\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"Timezone\",\"field\":\"timezone\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":21,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Reminder method\",\"id\":14,\"field\":\"event_reminder_method\",\"text\":\"SMS (not yet available)\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"multi_select\",\"options\":[{\"text\":\"App Notification\",\"id\":8},{\"text\":\"Email\",\"id\":7},{\"text\":\"SMS\",\"id\":9}],\"edit_button\":false}]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        container = findViewById(R.id.container);
        // Save collects the answers, stores the event and closes the screen.
        findViewById(com.ralbelor.dermutopia.R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEvent();
            }
        });
        // Discard closes without saving and without calling setResult, so the caller gets the
        // activity's default result rather than RESULT_OK.
        findViewById(R.id.btnDiscard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs after both listeners are attached; it may call finish() when no event is found.
        initForm();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.event));
    }

    private void initForm() {
        try {
            // Parsing questionsJson and building the pages happen here; a JSONException from
            // either is caught by the catch at the end of this method.
            procedure = new Procedure(this, this, 0, "Event",
                    "", 0, new JSONArray(questionsJson));
            for (ProcedurePage page : procedure.pages) {
                View view = page.getView();
                // setPadding takes raw pixels, so this spacing does not scale with screen density.
                view.setPadding(24,20,24,20);
                container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A missing extra gives id 0, which normally matches no stored row and leads to the
            // finish() below.
            event = Event.load(Event.class, getIntent().getLongExtra(EVENT_ID,0));
            if (event == null) {
                // No stored event to edit: the screen closes.
                finish();
                return;
            }
            Map<String,String> attributes = event.toMap();
            for (ProcedurePage page : procedure.pages) {
                // Pages with neither a field nor a populateField have no attribute to read and are
                // skipped.
                if (TextUtils.isEmpty(page.element.field) && TextUtils.isEmpty(page.element.populateField)) {
                    continue;
                }
                // field wins over populateField when both are set; for example, a page with field
                // "event_name" reads the "event_name" attribute whatever its populateField holds.
                String field = !TextUtils.isEmpty(page.element.field) ? page.element.field : page.element.populateField;
                // Keys missing from the map leave that element at its empty default instead of
                // writing a null answer.
                if (attributes.containsKey(field)) {
                    page.element.populateAnswer(attributes.get(field));
                }

            }

        }
        catch (Exception ex) {
            // Any failure while parsing, building views or loading is only printed, and the
            // activity stays open with whatever pages were already added.
            ex.printStackTrace();
        }
    }

    /**
     * Reverses initForm: every page writes its answers into one map, and Event.update applies the
     * whole map before a single save.
     */
    private void saveEvent() {
        HashMap<String, String> fields = new HashMap<String, String>();
        for (ProcedurePage page : procedure.pages) {
            // Pages share this map, so a key written by a later page overwrites the same key from
            // an earlier one.
            page.getFields(fields);
        }
        event.update(fields);
        // The flag is set before save() so the stored row records the unsynced change even when
        // the worker below is not started.
        event.pendingUpdate = true;
        event.save();
        Toast.makeText(this, R.string.event_is_saved, Toast.LENGTH_SHORT).show();

        try {
            // The worker starts only for an event with a positive id and only while the device has
            // a connection; otherwise the change stays saved locally with pendingUpdate set.
            if (event.id > 0 && NetworkUtil.hasNetConnectivity(this)) {
                UpdateEventWorker.start();

            }
        }
        catch (Exception ex) {
            // A failure to start the worker is reported to Crashlytics and does not stop the
            // screen from closing, because the local save has already finished.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        // RESULT_OK tells the caller that the event was changed and saved.
        setResult(RESULT_OK);
        finish();

    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    @Override
    public Questionnaire getQuestionnaire() {
        // This form has no questionnaire, so the questionnaire-related callbacks below return null
        // or 0.
        return null;
    }

    @Override
    public String getUserRole() {
        return null;
    }

    @Override
    public int getQuestionnaireId() {
        return 0;
    }

    @Override
    public UploadInfo getUploadInfo() {
        return null;
    }

    @Override
    public void calculateFormula() {

    }

    @Override
    public void addSubQuestionnaire(long questionnaireId) {

    }

    @Override
    public void removeSubQuestionnaire(long questionnaireId) {

    }

    @Override
    public void goNextQuestion() {

    }

    @Override
    public void submit() {

    }

    @Override
    public boolean isNewUI() {
        return false;
    }

    @Override
    public void customValidation(boolean valid, String errorMsg, String type, String originMsg, String questionType) {

    }

    @Override
    public void executeFormula(String formula, Map<String, Object> answers, ValueCallback<String> result) {

    }

    @Override
    public FragmentManager getDialogFragmentManager() {
        // The one callback that returns a live object: form elements get the support
        // FragmentManager for any dialogs they show.
        return getSupportFragmentManager();
    }

    @Override
    public void addPendingIntent(int messageId) {

    }

    @Override
    public com.cogini.DownloadFileTask downloadForFile(File dir, HttpUriRequest request, ProgressBar pbDownloading, boolean isAsync) {
        return null;
    }

    @Override
    public String getPatientId() {
        return null;
    }

    @Override
    public ProcedureElement createCustomQuestionElement(String type, String subtype, Context context, Procedure procedure, ProcedurePage procedurePage, JSONObject json) throws JSONException {
        // Returning null means this form supplies no custom question elements of its own.
        return null;
    }

    @Override
    public void populateAnswer(int questionId, String answer) {

    }

    @Override
    public void setRequiredQuestions(boolean required, List<Integer> questions) {

    }

    @Override
    public void showQuestions(boolean show, List<Integer> questions) {

    }

    @Override
    public void showTab(boolean show, List<Integer> questions) {

    }

    @Override
    public void handleCustomUrl(String url) {

    }

    @Override
    public List<Questionnaire> createSubQuestionnairesForTable(Integer tableId, List<Pair<List<Integer>, List<String>>> rows) {
        return null;
    }

    @Override
    public void presetTable(int tableId, int[] columnIds, String[] cellValues) {

    }

    @Override
    public int getFacilityId() {
        return 0;
    }

    @Override
    public Map<String, Object> getAnswers() {
        return null;
    }

    @Override
    public ProcedureHelper getProcedureHelper() {
        return null;
    }
}
