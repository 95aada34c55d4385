package com.ralbelor.model;

import org.json.JSONObject;

/**
 * One sub question of an option: the option's id and the question's JSON definition.
 */
public class SubQuestions {
    private final int id;
    private final JSONObject data;

    public SubQuestions(int id, JSONObject data) {
        this.id = id;
        this.data = data;
    }

    /**
     * The id of the option the question belongs to.
     */
    public int getId() {
        return id;
    }

    public JSONObject getData() {
        return data;
    }
}
