package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralbelor.R;
import com.ralbelor.model.Answer;
import com.ralbelor.model.HtmlChoice;
import com.ralbelor.model.Procedure;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One option picked from a drop-down list ("series1"). The options are the definition's "options"
 * ({"id", "text", "languages"}); rows show the translated text, the answer keeps the option's id
 * and its untranslated text, like a single choice.
 */
public class DropdownElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {
    protected HtmlChoice[] choices;
    protected Spinner spinner;

    public DropdownElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
        JSONArray options = question.optJSONArray("options");
        choices = new HtmlChoice[options == null ? 0 : options.length()];
        for (int i = 0; i < choices.length; i++) {
            JSONObject option = options.getJSONObject(i);
            choices[i] = new HtmlChoice(option.getInt("id"), "", option.optString("text"), null, option.optJSONArray("languages"));
        }
    }

    @Override
    protected View createView() {
        return encapsulateQuestion(createInputView());
    }

    protected View createInputView() {
        // Row 0 is the "choose" row, so row p shows choices[p - 1].
        List<String> rows = new ArrayList<>(choices.length + 1);
        rows.add(mContext.getString(R.string.choose_option));
        for (HtmlChoice choice : choices) {
            rows.add(choice.getTranslatedText());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(mContext);
        spinner.setAdapter(adapter);
        spinner.setEnabled(!viewOnly);
        spinner.setSelection(indexOfAnswer() + 1, false);
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    /**
     * @return the index in choices of the option whose text is the answer, -1 for none
     */
    protected int indexOfAnswer() {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].getText().equals(answer.getAnswer())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
        // The spinner also reports the row set from the answer, which is no change. An answer that
        // is no option shows the "choose" row and is kept until the user picks.
        if (position - 1 == indexOfAnswer()) {
            return;
        }
        isUserInput = true;
        if (position > 0) {
            HtmlChoice choice = choices[position - 1];
            answer = new Answer(choice.getId(), choice.getText(), procedureManager);
        } else {
            answer = new Answer(procedureManager);
        }
        onChoiceChanged();
        procedureManager.calculateFormula();
        onAnswerChanged();
    }

    /**
     * Called after the user picked another row and the answer was replaced.
     */
    protected void onChoiceChanged() {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void updateView() {
        if (spinner != null) {
            spinner.setSelection(indexOfAnswer() + 1);
        }
    }

    /**
     * A prepopulated text that names an option also takes that option's id.
     */
    @Override
    public void populateAnswer(String answerText) {
        super.populateAnswer(answerText);
        if (!isUserInput) {
            int index = indexOfAnswer();
            answer.setId(index < 0 ? -1 : choices[index].getId());
        }
    }

    /**
     * A prior answer of a choice is the chosen option's id; one naming no option is not taken.
     */
    @Override
    public boolean populatePriorAnswer(JsonElement jsonElement) {
        if (!isUserInput && TextUtils.isEmpty(answer.getAnswer()) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber()) {
            for (HtmlChoice choice : choices) {
                if (choice.getId() == jsonElement.getAsInt()) {
                    answer = new Answer(choice.getId(), choice.getText(), procedureManager);
                    if (isViewActive()) {
                        updateView();
                    }
                    return true;
                }
            }
            return false;
        }
        return super.populatePriorAnswer(jsonElement);
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}
