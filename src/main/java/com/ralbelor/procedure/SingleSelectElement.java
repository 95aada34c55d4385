/*
 * Implements a single-choice question in a procedure form: the JSON "options" array becomes
 * HtmlChoice entries, shown either as radio buttons or as a drop-down with a leading placeholder
 * row. User picks go through onCheckedChanged or onItemSelected, which may run a remotely
 * configured validator formula, store an Answer, recompute formulas, and then either call
 * onAnswerChanged or open a dialog of branching sub-questions keyed by the chosen id. When that
 * dialog finishes, a panel of sub-question answers is inserted below the chosen option; cancelling
 * clears the choice. updateView and the populate methods push stored answers back into the
 * widgets, with isIgnoreCheckedChanged muting the listeners and pendingShowSubAnswers deferring
 * the panel to the next updateView.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.helper.RemoteConfigHelper;
import com.ralbelor.model.Answer;
import com.ralbelor.model.HtmlChoice;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.Util;
import com.ralbelor.view.OfflineWebView;
import com.ralbelor.view.ReselectSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleSelectElement extends ProcedureElement implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, View.OnTouchListener {
    /**
     * Keeps the JSON order: choices[i] matches rblist[i] in radio mode and spinner position i + 1
     * in drop-down mode, because the placeholder takes position 0.
     */
    protected HtmlChoice[] choices; // The options
    private ReselectSpinner mSpinner;
    private CustomAdapter mSpinnerAdapter;
    private boolean isDropDown;
    /**
     * Set to 0 in the constructor and never changed in this class, so the radio group is laid out
     * vertically.
     */
    private int wrapOption;
    private RadioGroup radioGroup;
    /**
     * Holds only the radio buttons. The extra html views added to the radio group are not in it,
     * so indexes here differ from radio group child indexes.
     */
    private RadioButton[] rblist;
    /**
     * Set to true while the code itself changes the checked button or spinner selection, so the
     * listeners do not treat that change as user input.
     */
    private boolean isIgnoreCheckedChanged;
    private ProcedurePage mCurrentPage;
    /**
     * Built once and then reused: it is detached and refilled instead of recreated, and its tag
     * holds the id of the choice it summarises.
     */
    private LinearLayout answerSubQuestions;

    /**
     * Collects the web views of rich-text options and of drop-down rows so releaseWebViews can
     * destroy them.
     */
    private List<OfflineWebView> mOfflineWebviews = new ArrayList<>();

    /**
     * Id of a choice whose sub-question answers should appear at the next updateView; -1 means
     * none, and only values above zero are acted on.
     */
    private int pendingShowSubAnswers = -1;

    /**
     * Stays null when no remote config exists for this element or when parsing it fails.
     */
    private SeriesV2Element.CustomValidator customValidator;
    /**
     * Shows the answers of the sub-questions only on the first view update
     */
    private boolean isFirstTime = true;

    // Constructor
    public SingleSelectElement(Context context, Procedure procedure, JSONObject json, ProcedurePage currentPage)
            throws JSONException {
        super(context, procedure, json);

        // getJSONArray throws when "options" is missing, which is why booleanElementFromJSON adds
        // it before calling this constructor.
        JSONArray optionsArray = json.getJSONArray("options"); // get the options
        choices = new HtmlChoice[optionsArray.length()];
        for (int i = 0; i < optionsArray.length(); i++) {
            JSONObject choice = optionsArray.getJSONObject(i);
            String html = "";
            // isNull is true both for a missing key and for a JSON null, so either case leaves
            // html as the empty string.
            if (!choice.isNull("html")) {
                html = choice.getString("html");
            }
            // id and text are required (getInt and getString throw). Tooltips and languages are
            // optional: optString gives an empty string and optJSONArray gives null when the key
            // is absent.
            HtmlChoice htmlChoice = new HtmlChoice(choice.getInt("id"), html, choice.getString("text"), choice.optString("tooltips"), choice.optJSONArray("languages"));
            choices[i] = htmlChoice;
        }
        // optInt returns 0 for a missing key, so an element without "dropdown_list" uses radio
        // buttons.
        isDropDown = json.optInt("dropdown_list") == 1;
        wrapOption = 0;
        mCurrentPage = currentPage;

        // The key joins the procedure id and this element's id, for example procedure 12 and
        // element 34 give "single_choice_validator_12_34". Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale.
        String customValidatorConfig = RemoteConfigHelper.getInstance().getConfig(String.format(Locale.ENGLISH, "single_choice_validator_%d_%d", this.procedure.procedureId, id));

        if (!TextUtils.isEmpty(customValidatorConfig)) {
            // A malformed config is printed and reported to Crashlytics, and the element then
            // works without a validator.
            try {
                customValidator = new GsonBuilder().create().fromJson(customValidatorConfig, SeriesV2Element.CustomValidator.class);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public static SingleSelectElement booleanElementFromJSON(Context context,
                                                             Procedure procedure, JSONObject json,
                                                             ProcedurePage page)
            throws JSONException {
        // Only used when options are absent; an existing options value is kept. The options are
        // objects with an id and a text, as the constructor reads them.
        if (!json.has("options")) {
            // When the key is absent, accumulate stores the first object as a plain value. The
            // second call turns that value into a two-element array, which getJSONArray in the
            // constructor requires.
            json.accumulate("options", new JSONObject().put("id", 1).put("text", "Yes"));
            json.accumulate("options", new JSONObject().put("id", 2).put("text", "No"));
        }
        return new SingleSelectElement(context, procedure, json, page);
    }

    @Override
    protected View createView() {
        // Only one of mSpinner or radioGroup is created, and later code uses whichever is non-null
        // to tell the two modes apart.
        View inputView = (isDropDown) ? createDropDownView(mContext) : createRadioView(mContext);
        return encapsulateQuestion(inputView);
    }

    @Override
    public View getView() {
        View view = super.getView();
        if (view != null) {
            // Lets the element's view take focus even in touch mode, which showDialogSubQuestions
            // asks for before opening the dialog.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
        return view;
    }

    private View createRadioView(Context context) {
        radioGroup = new RadioGroup(context);
        // Horizontal only when wrapOption is 1.
        radioGroup.setOrientation(wrapOption == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        rblist = new RadioButton[choices.length];
        for (int i = 0; i < choices.length; i++) {
            RadioButton rb = rblist[i] = new RadioButton(context);
            rb.setGravity(Gravity.TOP);
            rb.setPadding(rb.getPaddingLeft(), 6, rb.getPaddingRight(), rb.getPaddingBottom());
            rb.setText(choices[i].getTranslatedText()); // set the text
            // This element's onTouch handles taps on an already checked option. For options with
            // tooltips it is replaced by the listener set below, so those buttons do not get that
            // handling.
            rb.setOnTouchListener(this);
            // The tag stores the choice id and is read back by the tooltip handler and by
            // showAnswersOfSubQuestions.
            rb.setTag(choices[i].getId());
            // Options stay visible but cannot be picked when the element is view-only.
            rb.setEnabled(!viewOnly);

            setTextSize(rb);

            if (!TextUtils.isEmpty(choices[i].getTooltips())) {
                rb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tooltips, 0);
                rb.setCompoundDrawablePadding(20);

                rb.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            CompoundButton button = (CompoundButton) v;
                            // Index 2 of getCompoundDrawables is the right-hand icon set above. A
                            // release counts as a tooltip tap when x falls within the icon width
                            // from the right edge: for a 600 px wide button and a 48 px icon, that
                            // means x ≥ 552.
                            if (event.getX() >= (button.getWidth() - button.getCompoundDrawables()[2].getBounds().width())) {
                                int id = (int) button.getTag();

                                HtmlChoice element = null;
                                for (HtmlChoice choice : choices) {
                                    if (choice.getId() == id) {
                                        element = choice;
                                        break;
                                    }
                                }
                                if (element != null) {
                                    ContextUtil.showWebviewDialog(element.getTooltips(), mContext);
                                }
                                // Consuming the release keeps a tap on the icon from checking the
                                // button; returning false elsewhere leaves normal handling alone.
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
            // Any html for this option is added as the next child right after its button, which is
            // the layout showAnswersOfSubQuestions expects when it places the answer panel.
            radioGroup.addView(rb); // the child radio button

            CharSequence html = choices[i].getHtml();
            if (!TextUtils.isEmpty(html)) {
                // Rich-text html goes into a web view inside a container; other html is shown as
                // styled text in a TextView.
                if (choices[i].isRichText()) {
                    String htmlCode = html.toString();
                    LinearLayout container = new LinearLayout(context);
                    OfflineWebView webview = new OfflineWebView(context);

                    webview.setFullUrl(htmlCode);
                    // A null base URL loads the markup directly as data.
                    webview.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);
                    webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    webview.setHorizontalScrollBarEnabled(false);
                    webview.setPadding(50, 0, 0, 0);

                    container.addView(webview);
                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    radioGroup.addView(container);

                    mOfflineWebviews.add(webview);
                } else {
                    TextView tv = new TextView(context);
                    tv.setPadding(18, 0, 0, 32);
                    setTextSize(tv);
                    tv.setText(html);
                    radioGroup.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }

        radioGroup.setOnCheckedChangeListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        radioGroup.setLayoutParams(params);
        return radioGroup;
    }

    private View createDropDownView(Context context) {
        mSpinner = new ReselectSpinner(context);
        // The list is copied into a mutable ArrayList so the placeholder can be put at index 0,
        // which shifts choice i to spinner position i + 1.
        List<HtmlChoice> lst = new ArrayList<>(Arrays.asList(choices));

        // The id -1 marks the placeholder, and onItemSelected turns it into an empty Answer.
        HtmlChoice htmlChoice = new HtmlChoice(-1, "", context.getString(R.string.choose_option), null);
        lst.add(0, htmlChoice);

        mSpinnerAdapter = new CustomAdapter(context, lst);

        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnItemSelectedEvenIfUnchangedListener(this);
        mSpinner.setEnabled(!viewOnly);
        return mSpinner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Programmatic changes made by updateView or onCancel stop here.
        if (isIgnoreCheckedChanged) {
            return;
        }
        isUserInput = true;

        // The checked index comes from scanning rblist, not from checkedId. After clearCheck
        // nothing is checked, so position stays -1 and the method returns below.
        int position = -1;
        for (int i = 0; i < rblist.length; i++) {
            if (rblist[i].isChecked()) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return;
        }

        // Each validator whose id equals the chosen choice's id runs its formula. A non-empty
        // result is treated as an error message: the check is cleared, the message is shown and
        // the previous answer stays. An exception only gets logged, and the pick goes ahead.
        if (customValidator != null && customValidator.enable) {
            for (SeriesV2Element.QuestionValidator questionValidator : customValidator.questions) {
                if (questionValidator.id == choices[position].getId() && !TextUtils.isEmpty(questionValidator.validatorFormula)) {
                    try {
                        String error = Util.evaluateJsExpression(procedureManager, questionValidator.validatorFormula, null);
                        if (!error.isEmpty()) {
                            if (radioGroup != null) {
                                radioGroup.clearCheck();
                            }
                            showError(error);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        // Stores the untranslated choice text together with the id; updateView and buildAnswerView
        // later match on this text.
        answer = new Answer(choices[position].getId(), choices[position].getText(), procedureManager);
        procedureManager.calculateFormula();

        // A panel that summarises a different choice is detached. A panel for the same choice is
        // kept, because the dialog will refill it.
        if (answerSubQuestions != null) {
            int tag = (int) answerSubQuestions.getTag();
            if (tag != choices[position].getId()) {
                if (answerSubQuestions.getParent() != null) {
                    removeAnswerSubQuestions();
                }
            }
        }

        // Choices with branching pages open the sub-question dialog, and onAnswerChanged is then
        // called from the dialog's onDone instead of here.
        if (!mCurrentPage.hasBranchings(choices[position].getId())) {
            onAnswerChanged();
        } else {
            showDialogSubQuestions(choices[position].getId());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (isIgnoreCheckedChanged) {
            return;
        }
        isUserInput = true;

        // position counts the placeholder at 0, so it indexes the adapter's list directly.
        List<HtmlChoice> spinnerChoices = mSpinnerAdapter.getData();
        HtmlChoice choice = spinnerChoices.get(position);
        if (choice.getId() == -1) {
            // Choosing the placeholder clears the answer to an empty Answer.
            answer = new Answer(procedureManager);
        } else {
            answer = new Answer(choice.getId(), choice.getText(), procedureManager);
        }
        procedureManager.calculateFormula();
        // Unlike the radio path, any existing panel is always detached here.
        removeAnswerSubQuestions();

        if (!mCurrentPage.hasBranchings(choice.getId())) {
            onAnswerChanged();
        } else {
            showDialogSubQuestions(choice.getId());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void updateView() {
        try {
            // Mutes both listeners while the widgets are set from the stored answer.
            isIgnoreCheckedChanged = true;
            if (isDropDown) {
                for (int i = 0; i < choices.length; i++) {
                    // Matching is by text, and position i + 1 skips the placeholder: an answer
                    // equal to choices[2]'s text selects position 3. The loop does not stop at a
                    // match, so the last choice with equal text wins.
                    if (answer.getAnswer().equals(choices[i].getText())) {
                        mSpinner.setSelection(i + 1);
                    }
                }
            } else {
                for (int i = 0; i < rblist.length; i++) {
                    RadioButton rb = rblist[i];
                    // Every button is set, so buttons that do not match are unchecked.
                    boolean isChecked = choices[i].getText().equals(answer.getAnswer());
                    rb.setChecked(isChecked);

                    // On the first update only, the checked choice also gets its sub-question
                    // answer panel.
                    if (isFirstTime && isChecked) {
                        showAnswersOfSubQuestions(answer.getId());
                    }
                }
            }
            isIgnoreCheckedChanged = false;
            // An id queued by populateAnswer or populatePriorAnswer is shown once, then cleared to
            // -1.
            if (pendingShowSubAnswers > 0) {
                showAnswersOfSubQuestions(pendingShowSubAnswers);
                pendingShowSubAnswers = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when the update throws, so the first-time panel is attempted once at most and
        // later picks of the user are not ignored.
        isIgnoreCheckedChanged = false;
        isFirstTime = false;
    }

    @Override
    public void populateAnswer(String answer) {
        // Only for answers not entered by the user. The text is matched to a choice so that the
        // choice id is recorded and its panel is queued for the next updateView.
        if (!this.isUserInput && this.answer != null && answer != null) {
            for (HtmlChoice choice : choices) {
                if (answer.equals(choice.getText())) {
                    pendingShowSubAnswers = choice.getId();
                    this.answer.setId(choice.getId());
                    break;
                }
            }
        }
        super.populateAnswer(answer);
    }

    @Override
    public boolean populatePriorAnswer(JsonElement jsonElement) {
        // Acts only when the user has not answered, an answer object exists with empty text, and
        // the prior value is a JSON number. For a prior value of 2 and options 1 "Yes" and 2 "No",
        // the answer becomes "No" with id 2 and the panel for id 2 is queued.
        if (!isUserInput && answer != null && TextUtils.isEmpty(answer.getAnswer()) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber()) {
            String answer = "";
            for (HtmlChoice choice : choices) {
                if (jsonElement.getAsInt() == choice.getId()) {
                    pendingShowSubAnswers = choice.getId();
                    this.answer.setId(choice.getId());
                    answer = choice.getText();
                    break;
                }
            }
            // When no choice id matches, the text is set to the empty string and true is still
            // returned.
            this.answer.setAnswer(answer, false);
            // Refreshes right away only when the view is on screen; otherwise the queued panel
            // waits for the next updateView.
            if (isViewActive()) {
                updateView();
            }
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    public void releaseWebViews() {
        try {
            // Each collected web view has its children removed and is then destroyed; any
            // exception ends the loop silently.
            for (OfflineWebView offlineWebView : mOfflineWebviews) {
                offlineWebView.removeAllViews();
                offlineWebView.destroy();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast holds because this listener is only attached to the radio buttons in
        // createRadioView.
        RadioButton rb = (RadioButton) v;

        // Acts only on a press of the option that is already checked, where no checked-change
        // event would fire. If that option has branchings, the dialog reopens and the touch is
        // consumed; otherwise false lets normal handling go on.
        if (rb.isChecked() && event.getAction() == MotionEvent.ACTION_DOWN) {

            for (int i = 0; i < rblist.length; i++) {
                if (rblist[i].isChecked()) {
                    if (!mCurrentPage.hasBranchings(choices[i].getId())) {
                        return false;
                    } else {
                        showDialogSubQuestions(choices[i].getId());
                        return true;
                    }
                }
            }

        }
        return false;
    }

    private void showDialogSubQuestions(final int id) {
        // Focus is taken off whatever view has it and moved to this element before the dialog
        // opens.
        if (mContext instanceof Activity) {
            View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        requestFocus();

        // The dialog is given the questionnaire id, this page's element id and the branching pages
        // stored for the chosen choice id.
        QuestionnaireDialogFragment fragment = QuestionnaireDialogFragment.newInstance(procedureManager.getQuestionnaireId(), mCurrentPage.element.id);
        fragment.setSubQuestions(mCurrentPage.branchings.get(id));
        fragment.show(procedureManager.getDialogFragmentManager(), "dialog");
        fragment.setOnQuestionnaireDialogListener(new QuestionnaireDialogFragment.OnQuestionnaireDialogListener() {
            @Override
            public void onDone() {
                try {
                    // On a top-level page, the answer panel is shown and the change is reported.
                    if (mCurrentPage.parentProcedure == null) {
                        showAnswersOfSubQuestions(id);
                        SingleSelectElement.this.onAnswerChanged();
                    } else {
                        // Counts the parent procedure's pages that are visible and are not text,
                        // label, formula, link or unsupported elements.
                        ProcedurePage[] procedurePages = mCurrentPage.parentProcedure.pages;
                        int depth = 0;
                        for (ProcedurePage page : procedurePages) {
                            if (page.element.isHidden || page.element instanceof TextElement
                                    || page.element instanceof LabelElement
                                    || page.element instanceof FormulaElement
                                    || page.element instanceof LinkElement
                                    || page.element instanceof UnsupportElement) continue;
                            depth++;
                        }
                        // When at most one such page exists, the inherited dialogFragment's done
                        // button is clicked in code instead of showing the panel. In both cases
                        // onAnswerChanged follows.
                        if (depth <= 1) {
                            try {
                                dialogFragment.btnDone.callOnClick();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            showAnswersOfSubQuestions(id);
                        }
                        SingleSelectElement.this.onAnswerChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling clears the answer, recomputes formulas and unchecks the radio button,
                // or shows the drop-down's placeholder again. Unchecking re-enters
                // onCheckedChanged, which returns early with nothing checked; the placeholder is
                // selected with the listeners suppressed.
                SingleSelectElement.this.answer = new Answer(procedureManager);
                procedureManager.calculateFormula();
                if (radioGroup != null) {
                    radioGroup.clearCheck();
                } else if (mSpinner != null) {
                    isIgnoreCheckedChanged = true;
                    mSpinner.setSelection(0);
                    isIgnoreCheckedChanged = false;
                }
                // Any answer panel is detached as well.
                removeAnswerSubQuestions();
            }
        });
    }

    private void removeAnswerSubQuestions() {
        if (answerSubQuestions != null) {
            // Detaches the panel from whatever parent holds it and keeps the object for reuse. It
            // does nothing when the panel was never built or is already detached.
            ViewGroup vg = (ViewGroup) answerSubQuestions.getParent();
            if (vg != null) {
                vg.removeView(answerSubQuestions);
            }
        }
    }

    private void showAnswersOfSubQuestions(final int id) {
        // Nothing is built when the chosen id has no branching pages.
        final ProcedurePage[] procedurePages = mCurrentPage.branchings.get(id);
        if (procedurePages != null) {
            // The first call creates the panel. Later calls detach and empty it first, so it is
            // never attached to two parents.
            if (answerSubQuestions == null) {
                answerSubQuestions = new LinearLayout(mContext);
                answerSubQuestions.setOrientation(LinearLayout.VERTICAL);
                answerSubQuestions.setPadding(60, 0, 0, 10);
            } else {
                removeAnswerSubQuestions();
                answerSubQuestions.removeAllViews();
            }
            // The tag is later compared with the picked choice id in onCheckedChanged.
            answerSubQuestions.setTag(id);
            // Tapping the panel reopens the sub-question dialog for the same choice.
            answerSubQuestions.setOnClickListener(v -> showDialogSubQuestions(id));

            for (final ProcedurePage procedurePage : procedurePages) {
                // Only visible input questions add an answer view.
                if (!procedurePage.element.isHidden() && procedurePage.element.isInputQuestion()) {
                    View view = procedurePage.element.buildAnswerView();
                    answerSubQuestions.addView(view, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

            // add answer subquestions in to radiogroup
            if (radioGroup != null) {
                // Finds the button tagged with this id and inserts the panel after it, stepping
                // past the option's html view if there is one. With children [rb1, html1, rb2] and
                // rb1 chosen, childIndex goes from 1 to 2, so the panel sits between html1 and
                // rb2. For a last button with no html, childIndex equals the child count and the
                // panel is appended.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    View view = radioGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        int tag = (int) view.getTag();
                        if (tag == id) {
                            int childIndex = i + 1;
                            if ( (childIndex < radioGroup.getChildCount()) && !(radioGroup.getChildAt(childIndex) instanceof RadioButton) ) {
                                childIndex += 1;
                            }
                            radioGroup.addView(answerSubQuestions, childIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            return;
                        }
                    }
                }
            } else if (mSpinner != null) {
                // In drop-down mode the panel goes at the end of the spinner's parent, and only
                // when that parent is a LinearLayout.
                if (mSpinner.getParent() instanceof LinearLayout) {
                    LinearLayout layout = (LinearLayout) mSpinner.getParent();
                    layout.addView(answerSubQuestions, layout.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Creates a view that shows only the answer to this questions
     */
    @Override
    public View buildAnswerView() {
        // Builds a read-only summary: the question in bold, then an indented block with the chosen
        // option and its nested sub-question answers.
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView questionText = new TextView(mContext);
        setTextSize(questionText);
        questionText.setTypeface(questionText.getTypeface(), Typeface.BOLD);
        questionText.setPadding(0, 0, 0, 10);
        questionText.setText(question);
        linearLayout.addView(questionText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout mOuterContainer = new LinearLayout(mContext);
        mOuterContainer.setOrientation(LinearLayout.VERTICAL);
        mOuterContainer.setPadding(60, 0, 0, 10);

        // Reads the stored answer as updateView does, so it serves the radio and the drop-down
        // layout alike, and also before the view is built.
        for (int i = 0; i < choices.length; i++) {
            // only add the choice that has been chosen
            if (choices[i].getText().equals(answer.getAnswer())) {
                TextView tv = new TextView(mContext);
                setTextSize(tv);
                tv.setPadding(0, 10, 0, 10);
                tv.setText(choices[i].getTranslatedText());
                mOuterContainer.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // Boxing the id gives the Integer key used to look up the branchings map below.
                Object tag = choices[i].getId();
                if (tag instanceof Integer) {
                    Integer id = (Integer) tag;

                    CharSequence html = choices[i].getHtml();
                    // The html is shown as plain text in a TextView even for rich-text options,
                    // and the choice text's bottom padding is removed so the two lines sit
                    // together.
                    if (!TextUtils.isEmpty(html)) {
                        tv.setPadding(0, 10, 0, 0);

                        TextView htmlView = new TextView(mContext);
                        htmlView.setPadding(0, 0, 0, 12);
                        htmlView.setTextSize(TypedValue.COMPLEX_UNIT_PX, htmlView.getContext()
                                .getResources().getDimension(R.dimen.text_size_16));
                        htmlView.setTextColor(htmlView.getResources().getColor(R.color.dark_gray));
                        htmlView.setText(html);
                        mOuterContainer.addView(htmlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }

                    // Sub-question answers are nested with a 60 px left margin by calling each
                    // one's own buildAnswerView, so deeper branchings nest further.
                    ProcedurePage[] procedurePages = mCurrentPage.branchings.get(id);
                    if (procedurePages != null) {
                        for (ProcedurePage procedurePage : procedurePages) {
                            if (!procedurePage.element.isHidden() && procedurePage.element.isInputQuestion()) {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.leftMargin = 60;
                                mOuterContainer.addView(procedurePage.element.buildAnswerView(), layoutParams);
                            }
                        }
                    }
                }
            }
        }
        linearLayout.addView(mOuterContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return linearLayout;
    }

    /**
     * The list holds the placeholder at index 0 and is the same list given to ArrayAdapter, so
     * getData positions match spinner positions.
     */
    class CustomAdapter extends ArrayAdapter<HtmlChoice> {

        private Context context;
        private List<HtmlChoice> data;

        public CustomAdapter(Context context, List<HtmlChoice> objects) {
            super(context, 0, objects);
            this.context = context;
            data = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder; // view lookup cache stored in tag
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.single_select_spinner_row, parent, false);
                viewHolder.textView = convertView.findViewById(R.id.single_select_text);
                setTextSize(viewHolder.textView);
                viewHolder.webView = convertView.findViewById(R.id.single_select_webview);
                // Only newly inflated rows add their web view to the release list; recycled rows
                // add none.
                mOfflineWebviews.add(viewHolder.webView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Position 0 is the placeholder, which gets the gray italic style.
            updateSpinner(viewHolder.textView, position != 0);

            viewHolder.textView.setText(data.get(position).getTranslatedText());
            String html = data.get(position).getHtml().toString();

            // The web view is hidden for empty html so a recycled row does not keep showing an
            // earlier option's markup.
            if (html.isEmpty()) {
                viewHolder.webView.setVisibility(View.GONE);
            } else {
                viewHolder.webView.setVisibility(View.VISIBLE);
                viewHolder.webView.setFullUrl(html);
                viewHolder.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder; // view lookup cache stored in tag
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                viewHolder.textView = convertView.findViewById(android.R.id.text1);
                setTextSize(viewHolder.textView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            updateSpinner(viewHolder.textView, position != 0);
            viewHolder.textView.setText(data.get(position).getTranslatedText());

            // Return the completed view to render on screen
            return convertView;
        }

        class ViewHolder {
            TextView textView;
            OfflineWebView webView;
        }

        public List<HtmlChoice> getData() {
            return data;
        }
    }

    /**
     * isSelectOption is false only for the placeholder row.
     */
    private void updateSpinner(TextView textView, boolean isSelectOption) {
        // The placeholder is drawn gray and italic; real options use the procedure text color and
        // a normal typeface.
        if (!isSelectOption) {
            textView.setTextColor(Color.GRAY);
            textView.setTypeface(null, Typeface.ITALIC);
        } else {
            textView.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public boolean isInputQuestion() {
        // Always true, so when this element is a sub-question, showAnswersOfSubQuestions and
        // buildAnswerView include its answer view.
        return true;
    }

    private void showError(String error) {
        // Shows the validator's message in a modal alert; the OK button has no listener and only
        // dismisses it.
        new AlertDialog.Builder(mContext)
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .setMessage(error)
                .create()
                .show();
    }
}
