package com.ralbelor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "options" of a question. Each entry of an option's "questions" array becomes one
 * SubQuestions, in option order and then question order.
 */
public class Options {
    private final List<SubQuestions> subQuestions = new ArrayList<>();

    public Options(JSONArray options) throws JSONException {
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            JSONArray questions = option.optJSONArray("questions");
            if (questions != null) {
                int optionId = option.getInt("id");
                for (int j = 0; j < questions.length(); j++) {
                    subQuestions.add(new SubQuestions(optionId, questions.getJSONObject(j)));
                }
            }
        }
    }

    public List<SubQuestions> getSubQuestions() {
        return subQuestions;
    }
}
