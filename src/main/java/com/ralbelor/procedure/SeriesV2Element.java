/*
 * Builds a chained series of drop-down or searchable questions from the "data_table" object of the
 * element JSON, optionally grouped into named sheets that the user picks from a leading drop-down.
 * Each question is also parsed as a sub page, registered in the parent page's branchings under
 * this element's id, and that sub page's element holds the question's answer. Picking an option
 * stores it in `data` under the question's position, clears and resets every later question, and
 * hands `data` to the next question so it can load its options. When the last question is picked
 * and the view reports the end of the series, the element's answer is set and
 * LAST_QUESTION_SELECTED is broadcast locally. Validation can be replaced by a remote config entry
 * keyed by procedure id and element id.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.helper.RemoteConfigHelper;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.Util;
import com.ralbelor.view.DropDownQuestion;
import com.ralbelor.view.SearchableQuestion;
import com.ralbelor.view.SeriesQuestion;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesV2Element extends ProcedureElement implements SeriesQuestion.OnItemSelectedListener {

    /**
     * Local broadcast action sent only when the last question is picked and the view reports the
     * end of the series.
     */
    public static final String LAST_QUESTION_SELECTED = "LAST_QUESTION_SELECTED";
    /**
     * Created only when there are several sheets and a non-empty filter text; otherwise the first
     * sheet, or all questions, load directly.
     */
    private DropDownQuestion sheetNamesQuestion;
    private List<String> sheetNames;
    /**
     * Filled from the language entry matching the user's language and paired with sheetNames by
     * index, so a shorter list leaves the later sheets untranslated.
     */
    private List<String> translatedSheetNames;
    /**
     * Stays null unless the remote config value parses; isAnswered then uses the default check.
     */
    private CustomValidator customValidator;
    /**
     * Sheet whose questions are shown; null when there are no sheet names, and sent as
     * "filter_tab" by getSearchData.
     */
    private String sheetName;
    /**
     * Sheet name to the question texts shown for it, in display order; empty when "tabs" is
     * absent.
     */
    private Map<String, List<String>> tabs;
    private List<Question> questions;
    private LinearLayout container;
    /**
     * Answers picked so far, keyed by the question's position as a string; replaced with a new map
     * on each rebuild and passed to the next question as its pre-question data.
     */
    public Map<String, String> data;
    private List<SeriesQuestion> seriesQuestions;

    /**
     * One page per JSON question in the same order, so subPages[i] matches questions.get(i); null
     * when "questions" is absent.
     */
    private ProcedurePage[] subPages;
    public int searchId;
    /**
     * Used as the sheet drop-down label and passed to every question view; a matching language
     * entry overwrites it, and an empty value there skips the sheet drop-down.
     */
    private String filterTabText;
    /**
     * Message from a failing validator formula; reset at the start of every isAnswered call.
     */
    private String error;

    protected SeriesV2Element(Context context, Procedure procedure, ProcedurePage procedurePage, JSONObject tree)
            throws JSONException {
        super(context, procedure, tree);
        filterTabText = tree.optString("filter_tab_text");
        JSONObject dataTable = tree.optJSONObject("data_table");
        // Expects a "data_table" object; its search_id is copied into every parsed question below.
        searchId = dataTable.optInt("search_id");
        sheetNames = convertJsonArrayToArray(dataTable.optJSONArray("sheet_names"));

        tabs = new HashMap<>();
        JSONObject tabsObject = dataTable.optJSONObject("tabs");
        if (tabsObject != null) {
            // Only names listed in sheet_names get an entry; a name without an array in "tabs"
            // maps to an empty list, so that sheet shows no questions.
            for (String sheetName : sheetNames) {
                tabs.put(sheetName, convertJsonArrayToArray(tabsObject.optJSONArray(sheetName)));
            }
        }

        questions = new ArrayList<>();
        JSONArray jsonQuestions = dataTable.optJSONArray("questions");
        Gson gson = new GsonBuilder().create();
        if (jsonQuestions != null) {
            subPages = new ProcedurePage[jsonQuestions.length()];

            for (int i = 0; i < jsonQuestions.length(); i++) {
                // The same JSON object is read twice: once by Gson into a Question and once below
                // as a page.
                Question question = gson.fromJson(jsonQuestions.getJSONObject(i).toString(), Question.class);
                question.searchId = searchId;
                questions.add(question);

                // A question that is no valid sub page makes the whole question invalid, as a
                // sub question of an option does.
                try {
                    subPages[i] = new ProcedurePage(context, procedure, procedurePage, jsonQuestions.optJSONObject(i));
                } catch (ProcedureParseException e) {
                    throw new JSONException(e.getMessage());
                }
            }

            // A new map is assigned, so any branchings already on the page are dropped and only
            // this element's sub pages remain.
            procedurePage.branchings = new HashMap<>();
            procedurePage.branchings.put(id, subPages);
        }

        JSONArray languageArray = dataTable.optJSONArray("languages");
        if (languageArray != null) {
            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject languageObject = languageArray.optJSONObject(i);
                // If several entries match the user's language the last one wins; an entry without
                // "lang" throws and aborts the construction.
                if (UserInfo.getLanguage().equalsIgnoreCase(languageObject.getString("lang"))) {
                    filterTabText = languageObject.optString("filter_tab_text");
                    translatedSheetNames = convertJsonArrayToArray(languageObject.optJSONArray("sheet_names"));
                }
            }
        }

        // For procedure 12 and element 34 the key is "series_v2_validator_12_34"; Locale.ENGLISH
        // keeps the digits ASCII.
        String config = RemoteConfigHelper.getInstance().getConfig(
                String.format(Locale.ENGLISH, "series_v2_validator_%d_%d", this.procedure.procedureId, id));
        if (!TextUtils.isEmpty(config)) {
            try {
                // A malformed value is reported and leaves customValidator null.
                customValidator = gson.fromJson(config, CustomValidator.class);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Serializes the picked answers plus the sheet, e.g. data {"0":"A","1":"B"} with sheet "S1"
     * gives an object with keys "0", "1" and "filter_tab".
     */
    public String getSearchData() {
        Map<String, Object> data;
        if (this.data != null) {
            // Copied so adding "filter_tab" does not put that key into the shared map.
            data = new HashMap<>(this.data);
        } else {
            data = new HashMap<>();
        }

        data.put("filter_tab", sheetName);

        Gson gson = new Gson();
        return gson.toJson(data);
    }

    /**
     * A null array gives an empty list, so callers iterate without null checks.
     */
    private List<String> convertJsonArrayToArray(JSONArray jsonArray) {
        List<String> array = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                array.add(jsonArray.optString(i));
            }
        }

        return array;
    }

    @Override
    protected View createView() {

        // The sheet drop-down, when present, is the first child and is kept by removeAllQuestions;
        // question views follow it.
        container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_series_question));
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        // One sheet, or several sheets with no filter text, loads the first sheet with saved
        // answers; several sheets with filter text show the drop-down; no sheets load every
        // question with a null sheet.
        if (sheetNames.size() == 1 || (TextUtils.isEmpty(filterTabText) && !sheetNames.isEmpty())) {
            initQuestions(sheetNames.get(0), true);
        } else {
            if (!sheetNames.isEmpty()) {
                List<SeriesQuestion.LocalizedItem> options = new ArrayList<>();
                for (int i = 0; i < sheetNames.size(); i++) {
                    String basicText = sheetNames.get(i);
                    String localizedText = null;
                    if (translatedSheetNames != null && translatedSheetNames.size() > i) {
                        localizedText = translatedSheetNames.get(i);
                    }
                    options.add(new SeriesQuestion.LocalizedItem(basicText, localizedText));
                }

                sheetNamesQuestion = new DropDownQuestion(mContext, filterTabText, null);
                sheetNamesQuestion.setOptions(options);
                sheetNamesQuestion.setOnItemSelectedListener(new SeriesQuestion.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(SeriesQuestion questionView, String option, boolean isLoadNextPreQuestion,
                            boolean isEndOfSeries) {
                        // Switching sheets rebuilds the questions without restoring saved answers
                        // and stores the sheet name as this element's answer.
                        initQuestions(option, false);
                        answer.setAnswer(option);
                    }

                    @Override
                    public void onNothingSelected(SeriesQuestion questionView) {
                        answer.setAnswer("");
                        // Removing the questions also clears every sub page answer.
                        removeAllQuestions();
                    }
                });

                container.addView(sheetNamesQuestion, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (questions != null) {
                initQuestions(null, true);
            }
        }

        return encapsulateQuestion(container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (seriesQuestions != null) {
            for (SeriesQuestion question : seriesQuestions) {
                // Only the views of the latest build are in this list; earlier ones were destroyed
                // by removeAllQuestions.
                question.destroy();
            }
        }
    }

    @Override
    public void updateView() {

    }

    /**
     * Rebuilds the question views for a sheet: the tab's texts are taken in order, each matched to
     * the first question with equal text, and texts with no match are skipped; a null sheet shows
     * every question.
     */
    private void initQuestions(String sheetName, boolean load) {
        this.sheetName = sheetName;
        removeAllQuestions();

        List<Question> loadQuestions = new ArrayList<>();
        if (sheetName != null) {
            List<String> sheetQuestions = tabs.get(sheetName);
            if (sheetQuestions != null) {
                for (String question : sheetQuestions) {
                    for (Question q : questions) {
                        if (question.equals(q.question)) {
                            loadQuestions.add(q);
                            break;
                        }
                    }
                }
            }
        } else {
            // Shares the field's list rather than copying it.
            loadQuestions = questions;
        }

        data = new HashMap<>();
        seriesQuestions = new ArrayList<>();
        int index = 0;
        for (Question question : loadQuestions) {
            SeriesQuestion questionView;
            if (question.searchable) {
                questionView = new SearchableQuestion(mContext, question, filterTabText);
            } else {
                questionView = new DropDownQuestion(mContext, question, filterTabText);
            }

            // Links the view to its part element so an answer populated there later selects the
            // option; subPages is null only when there are no questions, and then this loop is
            // never reached.
            for (int i = 0; i < subPages.length; i++) {
                if (subPages[i].element.id == question.id
                        && subPages[i].element instanceof SeriesV2PartElement) {
                    ((SeriesV2PartElement) subPages[i].element).seriesQuestion = questionView;
                    break;
                }
            }

            // Only the first build restores the answers already stored in the sub pages.
            if (load) {
                for (int i = 0; i < subPages.length; i++) {
                    if (subPages[i].element.id == question.id) {
                        Answer answer = subPages[i].element.getAnswer();
                        if (answer != null && !answer.getAnswer().isEmpty()) {
                            questionView.setSelectedOption(answer.getAnswer());
                        }
                        break;
                    }
                }
            }

            if (question.hidden) {
                questionView.setVisibility(View.GONE);
            }

            questionView.setOnItemSelectedListener(this);
            container.addView(questionView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Position is the index within the current sheet, not in the JSON, so data keys run
            // "0", "1", ... in display order; the shared Question object is updated on each
            // rebuild.
            question.position = index;
            seriesQuestions.add(questionView);
            index++;
        }

        // The loop breaks after the first view: only it loads now, and each later one loads after
        // its predecessor is picked.
        for (SeriesQuestion questionView : seriesQuestions) {
            questionView.setPreQuestionsData(data);
            questionView.setRetryWhenError(true);
            questionView.loadData();
            break;
        }
    }

    /**
     * Destroys the current views, clears the answers of all sub pages, including those of other
     * sheets, and removes every child after the first.
     */
    private void removeAllQuestions() {
        if (seriesQuestions != null) {
            for (SeriesQuestion question : seriesQuestions) {
                question.destroy();
            }

            // Answers are cleared only when an earlier build exists.
            if (subPages != null) {
                for (ProcedurePage subPage : subPages) {
                    subPage.element.answer.setAnswer("");
                }
            }
        }

        while (container.getChildCount() > 1) {
            container.removeViewAt(container.getChildCount() - 1);
        }
    }

    /**
     * With positions 0, 1 and 2, picking "A" at 0 sets data to {"0":"A"}, drops keys "1" and "2",
     * resets views 1 and 2, clears their sub page answers and gives data to view 1.
     */
    @Override
    public void onItemSelected(SeriesQuestion questionView, String option, boolean isLoadNextPreQuestion,
            boolean isEndOfSeries) {
        setAnswerForSubPage(questionView.question.id, option);

        // Mặc định sử dụng question.position làm key cho data
        data.put(String.valueOf(questionView.question.position), option);

        // indexOf returns -1 for an unknown view, making the next index 0 so every question is
        // reset.
        int nextQuestionIndex = seriesQuestions.indexOf(questionView) + 1;
        if (nextQuestionIndex < seriesQuestions.size()) {
            for (int i = nextQuestionIndex; i < seriesQuestions.size(); i++) {
                String key = String.valueOf(seriesQuestions.get(i).question.position);
                if (data.containsKey(key)) {
                    data.remove(key);
                }
                seriesQuestions.get(i).reset();
                setAnswerForSubPage(seriesQuestions.get(i).question.id, "");
            }

            // sau khi delete xong
            SeriesQuestion nextQuestion = seriesQuestions.get(nextQuestionIndex);
            nextQuestion.setPreQuestionsData(data);

            if (isLoadNextPreQuestion) {
                nextQuestion.loadData();
            }

            // The element stays unanswered until the last question is picked.
            answer.setAnswer("");

        } else if (isEndOfSeries) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(LAST_QUESTION_SELECTED));
            answer.setAnswer(option);
        }
    }

    /**
     * Clears this question's key and every later one, but neither loads the next question nor
     * changes the element's answer.
     */
    @Override
    public void onNothingSelected(SeriesQuestion questionView) {
        setAnswerForSubPage(questionView.question.id, "");

        String key = String.valueOf(questionView.question.position);
        if (data.containsKey(key)) {
            data.remove(key);
        }

        int nextQuestionIndex = seriesQuestions.indexOf(questionView) + 1;
        if (nextQuestionIndex < seriesQuestions.size()) {
            for (int i = nextQuestionIndex; i < seriesQuestions.size(); i++) {
                key = String.valueOf(seriesQuestions.get(i).question.position);
                if (data.containsKey(key)) {
                    data.remove(key);
                }
                seriesQuestions.get(i).reset();
                setAnswerForSubPage(seriesQuestions.get(i).question.id, "");
            }
        }
    }

    /**
     * Sets the answer on the first sub page whose element id matches; does nothing when none
     * matches.
     */
    private void setAnswerForSubPage(int questionId, String answer) {
        if (subPages != null) {
            for (ProcedurePage page : subPages) {
                if (page.element.id == questionId) {
                    page.element.answer.setAnswer(answer);
                    break;
                }
            }
        }
    }

    /**
     * With an enabled validator that has a question list, each entry is checked in order and true
     * is returned without the default check; a required entry fails when its sub page is
     * unanswered, leaving error empty so getErrorMessage falls back to the default text.
     */
    @Override
    public boolean isAnswered() {
        error = "";
        if (customValidator != null && customValidator.enable && customValidator.questions != null) {
            for (QuestionValidator questionValidator : customValidator.questions) {
                if (questionValidator.isRequired) {
                    // Required field, ensure it is answered
                    if (!isSubpageAnswered(questionValidator.id)) {
                        return false;
                    }
                } else {
                    // Non-required field, check validator formula
                    if (questionValidator.validatorFormula != null) {
                        try {
                            // A non-empty result is the error message; an exception while
                            // evaluating is reported and the entry counts as passing.
                            String validatorErrorMessage = Util.evaluateJsExpression(this.procedureManager,
                                    questionValidator.validatorFormula, null);
                            if (!validatorErrorMessage.isEmpty()) {
                                // Validation error exists, set error message
                                error = validatorErrorMessage;
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }

            return true;
        }

        // Other elements without custom validation
        return super.isAnswered();
    }

    @Override
    public String getErrorMessage() {
        if (!TextUtils.isEmpty(error)) {
            return error;
        }

        return super.getErrorMessage();
    }

    /**
     * An id with no matching sub page counts as answered, so a validator naming an unknown
     * question never blocks.
     */
    private boolean isSubpageAnswered(int id) {
        if (subPages != null) {
            for (ProcedurePage page : subPages) {
                if (page.element.id == id) {
                    return page.element.isAnswered();
                }
            }
        }
        return true;
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    public static class CustomValidator {
        public boolean enable;
        public List<QuestionValidator> questions;
    }

    public static class QuestionValidator {
        public int id;
        @SerializedName("is_required")
        public boolean isRequired;
        @SerializedName("validator_formula")
        public String validatorFormula;
    }

    /**
     * Filled by Gson from one question object; searchId and position are overwritten by this
     * element after parsing.
     */
    public static class Question {
        public int id;
        public boolean searchable;
        public String question;
        public JsonArray languages;
        public String type;

        @SerializedName("helper_text")
        public String helperText;
        public boolean hidden;

        // API search
        @SerializedName("is_search_param")
        public boolean isSearchParam;
        @SerializedName("is_search_result")
        public boolean isSearchResult;

        public int index;

        @SerializedName("search_id")
        public int searchId;
        @SerializedName("series_id")
        public int seriesId;
        public int position;
        @SerializedName("is_multiple")
        public boolean isMultiple;

        /**
         * Returns the "text" of the first language entry whose "lang" matches the user's language;
         * any exception, such as a missing key, ends the search and falls back to the default
         * text, even if a later entry would match.
         */
        public String getQuestion() {
            try {
                if (languages != null) {
                    for (int i = 0; i < languages.size(); i++) {
                        JsonObject jsonObject = languages.get(i).getAsJsonObject();
                        if (jsonObject != null && UserInfo.getLanguage()
                                .equalsIgnoreCase(jsonObject.get("lang").getAsString())) {
                            return jsonObject.get("text").getAsString();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return question;
        }

        /**
         * Like getQuestion, but an empty localized helper text moves on to the next entry, and a
         * missing "helper_text" key ends the search with the default text.
         */
        public String getHelperText() {
            try {
                if (languages != null) {
                    for (int i = 0; i < languages.size(); i++) {
                        JsonObject jsonObject = languages.get(i).getAsJsonObject();
                        if (jsonObject != null && UserInfo.getLanguage()
                                .equalsIgnoreCase(jsonObject.get("lang").getAsString())) {
                            String localizedHelperText = jsonObject.get("helper_text").getAsString();
                            if (!TextUtils.isEmpty(localizedHelperText)) {
                                return localizedHelperText;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return helperText;
        }
    }
}
