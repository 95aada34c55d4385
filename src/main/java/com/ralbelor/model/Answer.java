package com.ralbelor.model;

import com.ralbelor.procedure.ProcedureManager;

/**
 * The answer an element holds: the id of the chosen option (-1 when there is none) and the answer
 * text, which toString() returns, so the text is what formulas and joins see. The text is never
 * null. setAnswer(String) is the user's change and has the manager recalculate the formulas;
 * setAnswer(String, false) only stores.
 */
public class Answer {
    private int id = -1;
    private String answer = "";
    private final ProcedureManager procedureManager;

    public Answer(ProcedureManager procedureManager) {
        this.procedureManager = procedureManager;
    }

    public Answer(int id, String answer, ProcedureManager procedureManager) {
        this.id = id;
        this.answer = answer == null ? "" : answer;
        this.procedureManager = procedureManager;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        setAnswer(answer, true);
    }

    /**
     * With notifyChange, the manager (when there is one) recalculates the formulas, which read the
     * new text.
     */
    public void setAnswer(String answer, boolean notifyChange) {
        this.answer = answer == null ? "" : answer;
        if (notifyChange && procedureManager != null) {
            procedureManager.calculateFormula();
        }
    }

    @Override
    public String toString() {
        return answer;
    }
}
