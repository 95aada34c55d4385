package com.ralbelor.procedure;

import android.content.Context;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A state picked from the list the definition gives ("state_list", its "options"), in a drop-down
 * list.
 */
public class StateListElement extends DropdownElement {

    public StateListElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }
}
