package com.ralbelor.procedure;

import android.content.Context;
import android.util.Pair;

import com.ralbelor.model.Procedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The table of child questionnaires built for "table_header" questions. Besides rows the user adds,
 * a formula's preset_table(...) presets a row: the child questions given get the values given.
 */
public class BNDTableHeaderElement extends TableHeaderElement {
    // The last preset applied; formulas run again on every answer change.
    private String lastPreset;

    public BNDTableHeaderElement(Context context, Procedure procedure, JSONObject jsonObject) throws JSONException {
        super(context, procedure, jsonObject);
    }

    /**
     * Adds one row whose child question questionIds[i] is answered values[i], through the host,
     * which creates the child questionnaire and shows it in this table. A preset equal to the last
     * one adds nothing.
     */
    @Override
    public void presetData(int[] questionIds, String[] values) {
        String preset = Arrays.toString(questionIds) + Arrays.toString(values);
        if (preset.equals(lastPreset)) {
            return;
        }
        lastPreset = preset;
        List<Integer> ids = new ArrayList<>();
        for (int questionId : questionIds) {
            ids.add(questionId);
        }
        List<Pair<List<Integer>, List<String>>> cells = new ArrayList<>();
        cells.add(new Pair<>(ids, Arrays.asList(values)));
        procedureManager.createSubQuestionnairesForTable(id, cells);
    }
}
