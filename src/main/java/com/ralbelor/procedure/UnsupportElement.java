package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for a question type this version of the app does not know: the question is shown with
 * a note that it cannot be answered here.
 */
public class UnsupportElement extends ProcedureElement {

    public UnsupportElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        TextView tvNote = new TextView(mContext);
        setTextSize(tvNote);
        tvNote.setTypeface(null, Typeface.ITALIC);
        tvNote.setText(R.string.element_unsupported);
        return encapsulateQuestion(tvNote, LinearLayout.VERTICAL);
    }

    @Override
    public void updateView() {
    }
}
