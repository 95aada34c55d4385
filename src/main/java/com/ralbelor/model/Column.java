package com.ralbelor.model;

import com.google.gson.annotations.SerializedName;

/**
 * One column of a table_header question, read with Gson from "table.columns":
 * {"title":"Dose","question_id":302,"width":1}. The cells of the column show the answer to
 * question_id of each row's questionnaire.
 */
public class Column {
    private String title;
    @SerializedName("question_id")
    private int questionId;
    private int width;

    public Column(String title, int questionId, int width) {
        this.title = title;
        this.questionId = questionId;
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public int getQuestionId() {
        return questionId;
    }
}
