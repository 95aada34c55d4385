/*
 * Shows records of a child procedure as rows of a table inside a procedure form, with one column
 * per configured question and, when editable, a last column of Edit and Remove buttons. Records
 * arrive in three ways: stored records attached through contentsFromJSON, addItems or resetData; a
 * record returned from the creating activity in onActivityResult; and, when a pre-populate table
 * is configured, rows fetched from the server by LoadDataTask. Each row is keyed in `items` by
 * record id, carries its Questionnaire as its tag, and is registered with procedureManager as a
 * sub-questionnaire when editable. While the view is not built, records wait in `questionnaires`
 * until createView shows them through showCachedData.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.CreatingQuestionnaireActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.helper.RemoteConfigHelper;
import com.ralbelor.model.Column;
import com.ralbelor.model.Procedure;
import com.ralbelor.net.ApiTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NumberUtil;
import com.ralbelor.util.Util;
import com.cogini.OnActivityResultListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// this class will display a table header with results of a full questionnaire
public class TableHeaderElement extends ProcedureElement implements View.OnClickListener, OnActivityResultListener {
    /**
     * Static counter shared by every instance of this class. addNewItem uses it to make a map key
     * for each record whose id is null, so each such record gets a new row instead of updating an
     * existing one.
     */
    public static long ID = 0;
    /**
     * Id of the child procedure whose records fill the rows. It is -1 when the configured value is
     * a string that NumberUtil cannot parse.
     */
    public long childProcedureId;
    /**
     * Buffer of records to show once the view is active. contentsFromJSON and resetData replace
     * it, addItems appends to it while inactive, and clearItems empties it.
     */
    private List<Questionnaire> questionnaires;
    /**
     * Row views keyed by record id, or by a generated key for unsaved records. addNewItem uses it
     * to tell a new row from an update, onDeletedItem removes from it, and isAnswered reads its
     * size.
     */
    private HashMap<Long, View> items;
    /**
     * Title row, hidden until addNewItem adds the first data row.
     */
    private View headerView;
    /**
     * Displayed columns, in configured order. When the element is editable, the last entry is the
     * Action column, and createItemView relies on that position.
     */
    protected List<Column> columns = new ArrayList<>();
    protected TableLayout itemContainer;
    protected boolean showHeader = true;
    protected boolean horizontalScrollable = true;
    /**
     * The loading view, progress bar and status text are built only when a pre-populate table is
     * configured. showError uses them, and it is reached only from LoadDataTask.
     */
    private LinearLayout loadingView;
    private ProgressBar pgbLoading;
    private TextView tvError;
    private LoadDataTask loadDataTask;
    private String prePopulateTable;
    /**
     * Raw column array sent to the server, including columns titled "hide". It is set only when a
     * pre-populate table is configured, which is also the only case that starts LoadDataTask.
     */
    private JSONArray columnJsons;
    /**
     * Set in createView before any header or row is built, because both use it as cell padding.
     */
    private int verticalPadding;
    private String conditions;
    private String uniqueField;
    private String orderField;
    /**
     * Loaded once on the first editable row in LoadDataTask, then serialized into every record
     * that task saves.
     */
    private UploadInfo uploadInfo;
    /**
     * Title for the creating screen, loaded lazily from ProcedureModel by onAddNew or LoadDataTask
     * and then reused.
     */
    private String creatingQuestionnaireTitle;
    private boolean hideAddButton = false;

    /**
     * Reads the child procedure id, the columns and the optional server query settings from the
     * element JSON. It throws JSONException when questionnaire_id or table.columns is missing.
     */
    protected TableHeaderElement(Context context, Procedure procedure, JSONObject jsonObject) throws JSONException {
        super(context, procedure, jsonObject);

        // The id may come as a JSON string or a number. Any other type fails the Number cast.
        Object questionnaireId = jsonObject.get("questionnaire_id");
        if (questionnaireId instanceof String) {
            childProcedureId = NumberUtil.parseLong(questionnaireId.toString(), -1);
        } else {
            childProcedureId = ((Number) questionnaireId).longValue();
        }

        prePopulateTable = jsonObject.optString("pre_populate_table", null);

        // getJSONObject and getJSONArray throw when "table" or its "columns" are absent, so a
        // configured table is required.
        JSONArray columnsJson = jsonObject.getJSONObject("table").getJSONArray("columns");

        if (columnsJson != null) {
            Gson gson = new GsonBuilder().create();

            for (int i = 0; i < columnsJson.length(); i++) {
                // Each column is mapped by Gson onto Column. A title equal to "hide" in any letter
                // case keeps the column out of the display, but it stays in the raw array sent to
                // the server.
                Column column = gson.fromJson(columnsJson.getJSONObject(i).toString(), Column.class);
                if (!column.getTitle().equalsIgnoreCase("hide")) {
                    columns.add(column);
                }
            }

            if (!viewOnly) {
                // extra column holding the edit and remove buttons if not view only
                columns.add(new Column("Action", -1, 1));
            }
        }

        items = new HashMap<>();

        // The raw array is kept only when prefilling is configured, because only LoadDataTask
        // reads it.
        if (!TextUtils.isEmpty(prePopulateTable)) {
            columnJsons = columnsJson;
        }

        // optString yields an empty string for a missing key, and getParams then leaves that
        // parameter out.
        this.conditions = jsonObject.optString("conditions");
        this.orderField = jsonObject.optString("order_field");
        this.uniqueField = jsonObject.optString("unique_field");

        // Remote config flag keyed by procedure and element id. For example, procedure 12 and
        // element 5 read "table_header_12_5_hide_button". When it is true, createView builds no
        // Add button.
        hideAddButton = RemoteConfigHelper.getInstance().getBoolean(String.format(Locale.ENGLISH, "table_header_%d_%d_hide_button", this.procedure.procedureId, this.id));
    }

    @Override
    protected View createView() {
        // Read first, because createHeaderView and the rows built by showCachedData below pad
        // their cells with it.
        verticalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.header_list_vertical_padding);

        LinearLayout wrapper = new LinearLayout(mContext);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);

        // With prefilling configured, a spinner and status text are shown and the server load
        // starts at once. mContext must be an Activity for the cast. The thread pool executor lets
        // the load run alongside other AsyncTasks instead of queuing behind them.
        if (!TextUtils.isEmpty(prePopulateTable)) {
            loadingView = new LinearLayout(mContext);
            loadingView.setOrientation(LinearLayout.VERTICAL);
            loadingView.setGravity(Gravity.CENTER_HORIZONTAL);
            loadingView.setPadding(0, 30, 0, 30);

            pgbLoading = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
            loadingView.addView(pgbLoading, new LinearLayout.LayoutParams(70, 70));

            tvError = new TextView(mContext);
            setTextSize(tvError);
            tvError.setText(R.string.loading);
            LinearLayout.LayoutParams errParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            errParams.topMargin = 20;
            loadingView.addView(tvError, errParams);

            wrapper.addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            loadDataTask = new LoadDataTask((Activity) mContext);
            loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The table shows a divider between rows and after the last row.
        itemContainer = new TableLayout(mContext);
        itemContainer.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_table));
        itemContainer.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE | TableLayout.SHOW_DIVIDER_END);
        itemContainer.setBackgroundResource(R.drawable.bg_table);

        // The header is added hidden. addNewItem reveals it with the first row, so an empty table
        // shows no titles.
        if (showHeader) {
            headerView = createHeaderView();
            headerView.setVisibility(View.GONE);
            itemContainer.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }


        // A horizontal scroller lets wide tables scroll sideways instead of squeezing the columns.
        if (horizontalScrollable) {
            HorizontalScrollView scrollContainer = new HorizontalScrollView(mContext);
            scrollContainer.addView(itemContainer);
            wrapper.addView(scrollContainer);
        } else {
            wrapper.addView(itemContainer);
        }

        if (!viewOnly && !hideAddButton) {
            createAddButton(wrapper);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wrapper.setPadding(0, 0, 0, 20);
        wrapper.setLayoutParams(params);

        // Buffered records are shown only after itemContainer and headerView exist, because
        // addNewItem adds rows to the one and reveals the other.
        showCachedData();

        return encapsulateQuestion(wrapper);
    }

    /**
     * The button routes through this element's onClick, which calls onAddNew with no record and so
     * opens an empty form.
     */
    protected void createAddButton(LinearLayout wrapper) {
        View addButton = createButton(R.string.add);
        addButton.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = 30;
        wrapper.addView(addButton, params);
    }

    /**
     * Cancels a running load with interruption allowed and drops the reference. A task that is
     * already cancelled is left alone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadDataTask != null && !loadDataTask.isCancelled()) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    public long getChildProcedureId() {
        return childProcedureId;
    }

    /**
     * One bold, centered title cell per entry in columns, including the Action column when the
     * element is editable.
     */
    private View createHeaderView() {
        TableRow row = new TableRow(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(mContext.getResources().getColor(R.color.gray_bg));
        row.setGravity(Gravity.CENTER);

        for (Column column : columns) {
            TextView tvTitle = new TextView(mContext);
            tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            tvTitle.setTypeface(null, Typeface.BOLD);
            tvTitle.setText(column.getTitle());
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTitle.getContext().getResources().getDimension(R.dimen.question_text_size));
            tvTitle.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);

            row.addView(tvTitle, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        }

        return row;
    }

    /**
     * After the base class restores its state, this loads the stored records for this parent
     * questionnaire, the child procedure and the current patient into the buffer. Rows appear now
     * if the view exists, and otherwise when createView runs.
     */
    @Override
    public void contentsFromJSON(JSONObject json, int questionnaireId) throws JSONException {
        super.contentsFromJSON(json, questionnaireId);

        questionnaires = Questionnaire.getByParentProcedureAndPatient(questionnaireId, (int) childProcedureId, procedureManager.getPatientId());

        if (isViewActive()) {
            showCachedData();
        }
    }

    /**
     * Shows buffered records without scrolling. A record whose id already has a row rebinds that
     * row instead of adding another.
     */
    private void showCachedData() {
        if (questionnaires != null) {
            for (Questionnaire questionnaire : questionnaires) {
                addNewItem(questionnaire, false);
            }
        }
    }

    private void addNewItem(final Questionnaire questionnaire) {
        addNewItem(questionnaire, true);
    }

    /**
     * Adds a row for a new key or rebinds the existing row for a known key. Only new rows are
     * registered with procedureManager, and only when editable.
     */
    private void addNewItem(final Questionnaire questionnaire, boolean needScrollToView) {
        if (showHeader && headerView.getVisibility() == View.GONE) {
            headerView.setVisibility(View.VISIBLE);
        }

        // An unsaved record gets the next counter value. For example, with ID at 0 the key becomes
        // 1 and ID stays 1.
        Long questionnaireId = questionnaire.getId();
        if (questionnaireId == null) {
            ID ++;
            questionnaireId = ID;
        }

        boolean isUpdate = false;

        View view = items.get(questionnaireId);
        if (view == null) {
            view = createItemView();
            items.put(questionnaireId, view);
            itemContainer.addView(view);
            if (!viewOnly) {
                procedureManager.addSubQuestionnaire(questionnaireId);
            }
        } else {
            isUpdate = true;
        }

        bindData(view, questionnaire, isUpdate, needScrollToView);
    }

    /**
     * Builds one table row with a cell for each column. For example, with three configured columns
     * and editing allowed, columns holds four entries: positions 0 to 2 become text cells and
     * position 3 becomes the Edit and Remove buttons. When view-only, every column is a text cell.
     */
    protected View createItemView() {
        TableRow row = new TableRow(mContext);
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            View v = null;
            if (viewOnly || i != columns.size() - 1) {
                TextView tvTitle = new TextView(mContext);
                v = tvTitle;
                // The cell's view id is the column's question id, so bindData can find the cell
                // with findViewById.
                v.setId(column.getQuestionId());
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTitle.getContext().getResources().getDimension(R.dimen.question_text_size));
                tvTitle.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
            } else if (!viewOnly){
                LinearLayout actionLayout = new LinearLayout(mContext);
                v = actionLayout;
                actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                actionLayout.setPadding(verticalPadding, 0, verticalPadding, 0);

                Button btnEdit = new Button(mContext);
                btnEdit.setId(R.id.btnEdit);
                btnEdit.setText("Edit");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = 20;
                actionLayout.addView(btnEdit, params);

                Button btnDelete = new Button(mContext);
                btnDelete.setId(com.ralbelor.dermutopia.R.id.btnDelete);
                btnDelete.setText("Remove");
                actionLayout.addView(btnDelete);
            }

            if (v != null) {
                row.addView(v, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            }
        }

        return row;
    }

    /**
     * Stores the record as the row tag, which clearItems and getAnswerOfItems read back. It fills
     * each text cell from parseData; a question without an answer sets null text, so the cell
     * shows empty. Button listeners are set again on every bind, so they act on the latest record
     * for the row.
     */
    protected void bindData(View v, Questionnaire questionnaire, boolean existingItem, boolean needScrollToView) {
        v.setTag(questionnaire);
        HashMap<Integer, String> values = parseData(questionnaire);

        for (Column column: columns) {
            TextView tvTitle = v.findViewById(column.getQuestionId());
            if (tvTitle != null) {
                tvTitle.setText(values.get(column.getQuestionId()));
            }
        }

        if (!viewOnly) {
            // Remove asks for confirmation first. Edit reopens the creating screen with this
            // record's id.
            v.findViewById(com.ralbelor.dermutopia.R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeletedItem(questionnaire);
                }
            });

            v.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddNew(questionnaire);
                }
            });
        }

        // Only a new row added on request scrolls into view. Posting waits until layout has placed
        // the row.
        if (needScrollToView && !existingItem) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    scrollToView();
                }
            });
        }
    }

    /**
     * Turns the stored answers JSON into answer text keyed by question id, for example
     * {"questions":[{"id":7,"answers":["Red","Blue"]}]} yields 7 -> "Red, Blue". Only ids shown by
     * some column are kept. On malformed JSON, the entries gathered before the error are returned.
     */
    protected HashMap<Integer, String> parseData(Questionnaire questionnaire) {
        HashMap<Integer, String> values = new HashMap<>();
        try {
            JSONObject json = new JSONObject(questionnaire.answers);
            JSONArray questions = json.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                // optInt gives -1 when the id is missing or not numeric. The second try parses its
                // string form with NumberUtil.
                int qid = question.optInt("id", -1);
                if (qid == -1) {
                    qid = NumberUtil.parseInt(question.optString("id"), -1);
                }

                if (qid != -1) {
                    String answer = question.optString("answer");
                    // A single "answer" wins. Otherwise the "answers" array is joined with ", ",
                    // and a missing array gives an empty string, which is then skipped.
                    if (TextUtils.isEmpty(answer)) {
                        JSONArray answers = question.optJSONArray("answers");
                        List<String> ans = new ArrayList<>();
                        if (answers != null) {
                            for (int j = 0; j < answers.length(); j++) {
                                ans.add(answers.optString(j, ""));
                            }
                        }

                        answer = TextUtils.join(", ", ans);
                    }

                    if (!TextUtils.isEmpty(answer)) {
                        for (Column column : columns) {
                            if (qid == column.getQuestionId()) {
                                values.put(qid, answer);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // parse json error, just ignore this item
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Opens the creating screen: for a new record when q is null, or to edit q. The current
     * activity's extras are copied first, so the child keeps the same context, and the keys set
     * below override them. The result returns to onActivityResult under the same request code.
     */
    public void onAddNew(Questionnaire q) {
        clearFocus();
        if (TextUtils.isEmpty(creatingQuestionnaireTitle)) {
            ProcedureModel questionnaire = ProcedureModel.getById((int) childProcedureId);
            if (questionnaire != null) {
                creatingQuestionnaireTitle = questionnaire.getTitle();
            }
        }

        // mContext is cast to Activity, so this element must live in one.
        Bundle bundle = ((Activity)mContext).getIntent().getExtras();

        Intent intent = new Intent(mContext, CreatingQuestionnaireActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("questionnaire_name", creatingQuestionnaireTitle);
        intent.putExtra("procedure_id", childProcedureId);
        intent.putExtra("isPendingCase", true);
        intent.putExtra("parent_procedure_id", (long) procedureManager.getQuestionnaireId());
        // Both the question and the parent question extras carry this element's id.
        intent.putExtra("questionId", id);
        intent.putExtra("parentQuestionId", id);

        if (q != null) {
            intent.putExtra("QUESTIONNAIRE_ID_EXTRA_KEY", q.getId());
        }

        procedureManager.startActivityForResult(intent, 6409);
    }

    /**
     * Asks for confirmation. On yes, the row is removed from the map and table, unregistered from
     * procedureManager, and the record is deleted from storage. Cancel changes nothing.
     */
    public void onDeletedItem(final Questionnaire questionnaire) {
        AlertDialog deleteDialog = new AlertDialog.Builder(mContext).setMessage(R.string.warning_delete_item)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        View v = items.remove(questionnaire.getId());
                        itemContainer.removeView(v);
                        procedureManager.removeSubQuestionnaire(questionnaire.getId());
                        questionnaire.delete();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create();

        deleteDialog.show();
    }

    /**
     * Only the Add button uses this element as its listener, so a click always starts a new
     * record.
     */
    @Override
    public void onClick(View view) {
        onAddNew(null);
    }

    /**
     * Handles only an OK result for this element's request code that carries data. The returned
     * id, -1 when absent, is loaded from storage. A found record is added with scrolling, then
     * formulas are recalculated so any value that depends on the rows picks up the new one.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 6409 && resultCode == Activity.RESULT_OK && data != null) {
            long questionnaireId = data.getLongExtra("QUESTIONNAIRE_ID_EXTRA_KEY", -1);
            Questionnaire newQuestionnaire = Questionnaire.load(Questionnaire.class, questionnaireId);
            if (newQuestionnaire != null) {
                addNewItem(newQuestionnaire);
                // call formula calculator after add a new item
                procedureManager.calculateFormula();
            }
            return true;
        }

        return true;
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void updateView() {

    }

    public void presetData(int[] questionIds, String[] values) {

    }

    /**
     * Walks up from the question label to the nearest ScrollView ancestor. With none found,
     * nothing scrolls. Otherwise it scrolls smoothly to the bottom coordinate of this element's
     * view, so the newly added row comes into sight.
     */
    private void scrollToView() {
        ViewParent parent = tvQuestion.getParent();
        tvQuestion.getRootView();
        while (parent!= null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }

        ScrollView scrollView = (ScrollView) parent;
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, getViewWithoutUpdate().getBottom());
        }
    }

    /**
     * While the view is active, resetAll runs clearItems, which also deletes the shown records
     * from storage, before the new rows are added. While inactive, resetAll only empties the
     * buffer, without deleting, and the new records are appended for later display.
     */
    public void addItems(List<Questionnaire> questionnaires, boolean resetAll) {
        if (isViewActive()) {
            if (resetAll) {
                clearItems();
            }
            showData(questionnaires);
        } else {
            if (resetAll && this.questionnaires != null) {
                this.questionnaires.clear();
            }

            if (this.questionnaires == null) {
                this.questionnaires = new ArrayList<>();
            }

            this.questionnaires.addAll(questionnaires);
        }
    }

    /**
     * Hides the loading view when one exists, then adds each record without scrolling.
     * LoadDataTask and addItems both use it.
     */
    private void showData(List<Questionnaire> questionnaires) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        for (Questionnaire questionnaire : questionnaires) {
            addNewItem(questionnaire, false);
        }
    }

    /**
     * Swaps the spinner for an error message. Tapping the message shows the loading text again and
     * starts a fresh LoadDataTask, which can repeat until a load succeeds.
     */
    private void showError() {
        pgbLoading.setVisibility(View.GONE);
        tvError.setText(R.string.load_data_error_message);

        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pgbLoading.setVisibility(View.VISIBLE);
                tvError.setText(R.string.loading);
                loadDataTask = new LoadDataTask((Activity) mContext);
                loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Removes every row from the table, unregisters it and deletes its record from storage, then
     * empties both the map and the buffer. The cast relies on bindData having tagged each row with
     * its record.
     */
    private void clearItems() {
        for (Map.Entry<Long, View> item : items.entrySet()) {
            View v = items.get(item.getKey());
            if (v != null) {
                Questionnaire questionnaire = (Questionnaire) v.getTag();
                itemContainer.removeView(v);
                procedureManager.removeSubQuestionnaire(questionnaire.getId());
                questionnaire.delete();
            }
        }
        items.clear();

        if (this.questionnaires != null) {
            this.questionnaires.clear();
        }
    }

    /**
     * The previously buffered records are deleted before the new list replaces them. While the
     * view is active, the rows shown go with their records, as in addItems.
     */
    public void resetData(List<Questionnaire> questionnaires) {
        if (isViewActive()) {
            clearItems();
        }
        // When the view is active, clearItems has already emptied the buffer, so this loop deletes
        // records only while the view is inactive.
        if (this.questionnaires != null) {
            for (Questionnaire q: this.questionnaires) {
                q.delete();
            }
        }
        // The caller's list is kept by reference, so a later addItems while inactive appends to
        // that same list.
        this.questionnaires = questionnaires;

        if (isViewActive()) {
            showCachedData();
        }
    }

    /**
     * Fetches prefilled rows from the server's pre_populate_table endpoint and turns each into a
     * Questionnaire in doInBackground. onSuccess then shows them, and onError offers a retry. Its
     * own list shadows the outer buffer and collects only this load's records.
     */
    private class LoadDataTask extends ApiTask {
        private List<Questionnaire> questionnaires = new ArrayList<>();

        public LoadDataTask(Activity activity) {
            super(activity);
        }

        @Override
        protected String getApiLink() {
            return "api/pre_populate_table";
        }

        /**
         * Adds the patient, facility, child procedure id and raw columns to the base parameters.
         * Conditions, unique field and order field are sent only when configured.
         */
        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();

            params.add(new BasicNameValuePair("patient", procedureManager.getPatientId()));
            params.add(new BasicNameValuePair("facility_id", String.valueOf(procedureManager.getFacilityId())));
            params.add(new BasicNameValuePair("questionnaire_id", String.valueOf(childProcedureId)));
            params.add(new BasicNameValuePair("columns", columnJsons.toString()));

            if (!TextUtils.isEmpty(conditions)) {
                params.add(new BasicNameValuePair("conditions", conditions));
            }

            if (!TextUtils.isEmpty(uniqueField)) {
                params.add(new BasicNameValuePair("unique_field", uniqueField));
            }

            if (!TextUtils.isEmpty(orderField)) {
                params.add(new BasicNameValuePair("order_field", orderField));
            }

            return params;
        }

        /**
         * Expects
         * {"success":true,"data":[{"case_id":N,"data":[{"qid":..,"value":{"answer":{"text":..}}}]}]}
         * and rewrites each row into the {"questions":[{"id":..,"answer":..}]} shape that
         * parseData reads. For example, {"qid":"12","value":{"answer":{"text":"Yes"}}} becomes
         * {"id":12,"answer":"Yes"}. A failing row is logged to Crashlytics and skipped, and the
         * other rows continue.
         */
        @Override
        protected JSONRequest.Response doInBackground(String... params) {
            JSONRequest.Response response = super.doInBackground(params);

            if (response != null && response.json != null) {
                boolean success = response.json.optBoolean("success");
                if (success) {
                    JSONArray newQuestionnaires = response.json.optJSONArray("data");
                    if (newQuestionnaires != null) {
                        for (int i = 0; i < newQuestionnaires.length(); i++) {
                            try {
                                JSONObject newQuestionnaire = newQuestionnaires.getJSONObject(i);
                                int caseId = newQuestionnaire.getInt("case_id");
                                JSONArray existingAnswers = newQuestionnaire.getJSONArray("data");
                                JSONArray newAnswers = new JSONArray();
                                for (int j = 0; j < existingAnswers.length(); j++) {
                                    JSONObject existingAnswer = existingAnswers.getJSONObject(j);
                                    JSONObject newAnswer = new JSONObject();
                                    int qid = existingAnswer.optInt("qid", -1);
                                    if (qid == -1) {
                                        // getString throws when qid is missing, which drops the
                                        // whole row through the catch below. A qid that cannot be
                                        // parsed is stored as -1.
                                        qid = NumberUtil.parseInt(existingAnswer.getString("qid"), -1);
                                    }

                                    newAnswer.put("id", qid);
                                    JSONObject ansObj = existingAnswer.optJSONObject("value");
                                    if (ansObj != null) {
                                        ansObj = ansObj.optJSONObject("answer");
                                        if (ansObj != null) {
                                            Object text = ansObj.opt("text");
                                            if (text != null) {
                                                newAnswer.put("answer", text.toString());
                                            }
                                        }
                                    }

                                    newAnswers.put(newAnswer);
                                }

                                JSONObject answerJson = new JSONObject();
                                answerJson.put("questions", newAnswers);

                                Questionnaire questionnaire = new Questionnaire();

                                questionnaire.facilityId = procedureManager.getFacilityId();

                                questionnaire.patientId = procedureManager.getPatientId();

                                questionnaire.parentProcedureId = procedureManager.getQuestionnaireId();

                                questionnaire.procedureId = (int) childProcedureId;

                                questionnaire.userName = UserInfo.getUsername();

                                questionnaire.caseId = caseId;

                                // When editable, the answers gain case, requester, patient,
                                // facility, procedure and device details, and the record is saved
                                // to storage. When view-only, the record stays in memory only.
                                if (!viewOnly) {
                                    answerJson.put("case_id", caseId);

                                    answerJson.put("requester", UserInfo.getUserLoggedIn().userId);

                                    answerJson.put("patient_id", procedureManager.getPatientId());

                                    answerJson.put("facility_id", procedureManager.getFacilityId());

                                    answerJson.put("procedure_id", childProcedureId);

                                    answerJson.put("user_agent", ContextUtil.getFullIdentifier(mContext));

                                    answerJson.put("device_unique_number", Util.getDeviceId(mContext));

                                    // The shared upload info is fetched once, tagged with this
                                    // element's id and the child procedure title, then reused for
                                    // every later row.
                                    if (uploadInfo == null) {
                                        uploadInfo = procedureManager.getUploadInfo();
                                        uploadInfo.questionId = id;
                                        if (TextUtils.isEmpty(creatingQuestionnaireTitle)) {
                                            ProcedureModel procedureModel = ProcedureModel.getById((int) childProcedureId);
                                            if (procedureModel != null) {
                                                creatingQuestionnaireTitle = procedureModel.getTitle();
                                            }
                                        }
                                        uploadInfo.procedureTitle = creatingQuestionnaireTitle;
                                    }

                                    questionnaire.parentProcedureId = procedureManager.getQuestionnaireId();
                                    questionnaire.uploadInfo = new Gson().toJson(uploadInfo, UploadInfo.class);
                                    questionnaire.answers = answerJson.toString();

                                    questionnaire.save();
                                } else {
                                    questionnaire.answers = answerJson.toString();
                                }

                                questionnaires.add(questionnaire);
                            } catch (Exception e) {
                                // just ignore the error data
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }

            return response;
        }

        /**
         * Adds the rows parsed in doInBackground, without scrolling, and hides the loading view.
         */
        @Override
        protected void onSuccess(JSONObject json) {
            showData(questionnaires);
        }

        /**
         * After the base error handling, the loading view turns into the tappable error message.
         */
        @Override
        protected void onError(Exception ex) {
            super.onError(ex);

            showError();
        }
    }

    /**
     * For each row, collects the "answer" of the first question whose id matches, or an empty
     * string when that question has no "answer" key. Rows without the question add nothing. The
     * order follows HashMap iteration, not table order, and malformed answers JSON throws.
     */
    public List<String> getAnswerOfItems(int questionId) throws JSONException {
        List<String> answers = new ArrayList<>();
        if (items != null) {
            for (View v : items.values()) {
                if (v.getTag() instanceof Questionnaire) {
                    Questionnaire questionnaire = (Questionnaire) v.getTag();
                    JSONObject answerObj = new JSONObject(questionnaire.answers);
                    JSONArray questions = answerObj.getJSONArray("questions");

                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject question = questions.getJSONObject(i);
                        if (question.optInt("id") == questionId) {
                            answers.add(question.optString("answer"));
                            break;
                        }
                    }
                }
            }
        }

        return answers;
    }

    /**
     * Any row at all counts as answered, whatever its contents.
     */
    @Override
    public boolean isAnswered() {
        return items != null && !items.isEmpty();
    }
}
