package com.ralbelor.procedure;

import android.content.Context;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time of day ("input" with subtype "time"), answered as "HH:mm".
 */
public class TimeElement extends DateTimeElement {

    public TimeElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question, "time");
    }
}
