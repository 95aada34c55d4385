package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time zone picked from the zones the device knows ("input" with subtype "timezone"). The answer
 * is the zone id, for example "Europe/Paris".
 */
public class TimeZoneElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {

    private final List<String> zoneIds = Arrays.asList(TimeZone.getAvailableIDs());
    private Spinner spinner;

    public TimeZoneElement(Context context, Procedure procedure, JSONObject question) throws JSONException {
        super(context, procedure, question);
    }

    @Override
    protected View createView() {
        // Row 0 is the "choose" row, so row p shows zoneIds[p - 1].
        List<String> rows = new ArrayList<>(zoneIds.size() + 1);
        rows.add(mContext.getString(R.string.choose_option));
        rows.addAll(zoneIds);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(mContext);
        spinner.setAdapter(adapter);
        spinner.setEnabled(!viewOnly);
        spinner.setSelection(zoneIds.indexOf(answer.getAnswer()) + 1, false);
        spinner.setOnItemSelectedListener(this);
        return encapsulateQuestion(spinner);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
        // The spinner also reports the row set from the answer, which is no change. An answer
        // that is no known zone shows the "choose" row and is kept until the user picks.
        if (position - 1 == zoneIds.indexOf(answer.getAnswer())) {
            return;
        }
        isUserInput = true;
        answer.setAnswer(position > 0 ? zoneIds.get(position - 1) : "");
        onAnswerChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void updateView() {
        if (spinner != null) {
            spinner.setSelection(zoneIds.indexOf(answer.getAnswer()) + 1);
        }
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}
