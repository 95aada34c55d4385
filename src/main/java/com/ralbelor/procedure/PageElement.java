package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a new tab ("page") titled by its section; the questions after it fill that tab. Inside a
 * tab it has no view of its own; elsewhere (a sub question dialog) it shows its question as a
 * heading. Nothing is answered.
 */
public class PageElement extends ProcedureElement {

    public PageElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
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
