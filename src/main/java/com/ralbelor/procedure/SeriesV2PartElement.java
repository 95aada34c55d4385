/*
 * Hidden sub-page element that holds one series question's answer, linked to its visible view
 * through seriesQuestion by SeriesV2Element. The first non-empty answer arriving from JSON or
 * populateAnswer while a view is linked is pushed into that view once; isPopulated then blocks
 * later pushes.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.model.Procedure;
import com.ralbelor.view.SeriesQuestion;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesV2PartElement extends ProcedureElement {
    public SeriesQuestion seriesQuestion;
    private boolean isPopulated = false;

    public SeriesV2PartElement(Context context, Procedure procedure, JSONObject tree) throws JSONException {
        super(context, procedure, tree);
    }

    @Override
    public void updateView() {

    }

    @Override
    protected View createView() {

        // A bare TextView; the answer is chosen in the linked series question.
        return new TextView(mContext);
    }

    @Override
    public void contentsFromJSON(JSONObject tree, int questionnaireId) throws JSONException {
        super.contentsFromJSON(tree, questionnaireId);
        String answer = this.answer.getAnswer();
        if (seriesQuestion != null) {
            if (!TextUtils.isEmpty(answer) && !isPopulated) {
                isPopulated = true;
                seriesQuestion.setSelectedOption(answer);
            }
        }
    }

    @Override
    public void populateAnswer(String answer) {
        super.populateAnswer(answer);
        if (seriesQuestion != null) {
            if (!TextUtils.isEmpty(answer) && !isPopulated) {
                isPopulated = true;
                seriesQuestion.setSelectedOption(answer);
            }
        }
    }
}
