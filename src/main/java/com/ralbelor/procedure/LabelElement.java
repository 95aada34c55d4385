/*
 * Shows a heading with no input: the question is wrapped around an empty placeholder view in a
 * vertical layout, and since nothing is answered, updateView has nothing to refresh.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A heading ("~label") over the questions that follow. Nothing is answered.
 */
public class LabelElement extends ProcedureElement {

    public LabelElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        return encapsulateQuestion(new View(mContext), LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
    }
}
