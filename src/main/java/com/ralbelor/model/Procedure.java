package com.ralbelor.model;

import android.content.Context;

import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.ProcedureParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form being filled: its procedure id, title, author and group, and one ProcedurePage per
 * question of its definition, in definition order. The manager is set first, because each
 * element asks the procedure for it while it is built.
 */
public class Procedure {
    public int procedureId;
    public String title;
    public String author;
    public int groupId;
    public ProcedurePage[] pages;
    private final ProcedureManager procedureManager;

    /**
     * Parses a questionnaire definition, a JSON array of question objects.
     */
    public Procedure(Context context, ProcedureManager procedureManager, int procedureId, String title,
                     String author, int groupId, JSONArray questions) throws ProcedureParseException {
        this.procedureManager = procedureManager;
        this.procedureId = procedureId;
        this.title = title;
        this.author = author;
        this.groupId = groupId;
        pages = new ProcedurePage[questions.length()];
        try {
            for (int i = 0; i < questions.length(); i++) {
                pages[i] = new ProcedurePage(context, this, null, questions.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new ProcedureParseException("Got invalid JSON: " + e.toString());
        }
    }

    /**
     * A procedure over pages already built, such as the sub questions of an option shown in a
     * dialog. Each page gets this procedure as its parent procedure.
     */
    public Procedure(ProcedureManager procedureManager, int procedureId, String title, String author,
                     int groupId, ProcedurePage[] pages) throws ProcedureParseException {
        if (pages == null) {
            throw new ProcedureParseException("No pages for procedure " + procedureId);
        }
        this.procedureManager = procedureManager;
        this.procedureId = procedureId;
        this.title = title;
        this.author = author;
        this.groupId = groupId;
        this.pages = pages;
        for (ProcedurePage page : pages) {
            if (page != null) {
                page.parentProcedure = this;
            }
        }
    }

    public ProcedureManager getProcedureManager() {
        return procedureManager;
    }

    public int getPageCount() {
        return pages.length;
    }

    /**
     * The element id of the first page; only called when there is at least one page.
     */
    public int getFirstId() {
        return pages[0].element.id;
    }

    /**
     * The page whose element has this id: a top-level page first, else a branch page, or null.
     */
    public ProcedurePage getPage(int elementId) {
        for (ProcedurePage page : pages) {
            if (page != null && page.element.id == elementId) {
                return page;
            }
        }
        for (ProcedurePage page : getAllPages()) {
            if (page.element.id == elementId) {
                return page;
            }
        }
        return null;
    }

    /**
     * Every page, each top-level page followed by its branch pages.
     */
    private List<ProcedurePage> getAllPages() {
        List<ProcedurePage> all = new ArrayList<>();
        for (ProcedurePage page : pages) {
            if (page != null) {
                all.add(page);
                all.addAll(page.getSubPages());
            }
        }
        return all;
    }

    /**
     * Restores answers from an answers object {"questions":[{"id":q,...}, ...]}: each entry goes
     * to every page (branch pages included) whose element has its id. The questionnaire id is handed
     * on to the elements as it is.
     */
    public void contentsFromJSON(JSONObject json, int questionnaireId) throws JSONException {
        JSONArray questions = json.optJSONArray("questions");
        if (questions == null) {
            return;
        }
        List<ProcedurePage> all = getAllPages();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject entry = questions.getJSONObject(i);
            int questionId = entry.optInt("id", -1);
            for (ProcedurePage page : all) {
                if (page.element.id == questionId) {
                    page.element.contentsFromJSON(entry, questionnaireId);
                }
            }
        }
    }

    public void destroy() {
        for (ProcedurePage page : pages) {
            if (page != null) {
                page.destroy();
            }
        }
    }
}
