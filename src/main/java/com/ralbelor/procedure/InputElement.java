package com.ralbelor.procedure;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element answered through a text field. The field exists once createView() has run.
 */
public abstract class InputElement extends ProcedureElement {
    protected EditText et;

    protected InputElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        super(context, procedure, json);
    }

    public boolean isMultipleLine() {
        return et != null && (et.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    }

    /**
     * The keyboard's action key closes the keyboard instead of moving to the next field.
     */
    public void setDoneImeOption() {
        if (et != null) {
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }
}
