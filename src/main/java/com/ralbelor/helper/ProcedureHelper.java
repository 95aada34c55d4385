/*
 * Flattens a procedure's pages and their sub-pages into one cached list, and offers lookups and
 * updates on the question elements of those pages by id, field name, question text or element
 * type. setProcedure clears the caches and rebuilds the list at once to set the two population
 * flags. Every other method reaches pages through getAllPages, so they all share that one list.
 * getInputs turns the current answers into a map keyed "q" plus the question id. The populate
 * methods write answers in from a JSON object, from single values or from prior answers.
 */
package com.ralbelor.helper;

import android.text.TextUtils;

import com.ralbelor.api.models.PriorAnswer;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.FormulaElement;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.UserPickerElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcedureHelper {
    /**
     * Flat list cached by getAllPages; null means it has not yet been built for the current
     * procedure.
     */
    protected List<ProcedurePage> pages;
    protected Procedure procedure;
    /**
     * Formula elements cached by getFormulaElements; setProcedure resets this to null.
     */
    protected List<FormulaElement> formula_elements;
    /**
     * Set by setProcedure when at least one element has populate set.
     */
    protected boolean isNeedAutoPopulation;
    /**
     * Set by setProcedure when at least one element has usePriorData set.
     */
    protected boolean isNeedPopulatePriorData;
    /**
     * Stored by setQuestionnaireId; no method in this class reads it.
     */
    protected int questionnaireId;

    /**
     * Builds a map from "q<id>" to each element's answer, dropping empty answers. When the same id
     * appears on several pages, the values merge into one list. For example, a first page stores
     * "A" under q5 as a String, and a later page with answers "B" and "C" turns it into ["A", "B",
     * "C"].
     */
    public Map<String, Object> getInputs() {
        // Because the field is reassigned from getAllPages, the cached list stays as it is and is
        // built only when still null.
        pages = getAllPages();
        Map<String, Object> inputs = new HashMap<>();
        for (ProcedurePage page : pages) {
            Answer[] answers = page.element.getAnswers();
            String key = "q" + page.element.id;
            if (inputs.containsKey(key)) {
                Object existing = inputs.get(key);
                // A String here came from a single-answer page; it becomes a list, and the old
                // value is kept only when it is non-empty.
                if (existing instanceof String) {
                    List<String> ans = new ArrayList<>();
                    String value = (String) existing;
                    if (!TextUtils.isEmpty(value)) {
                        ans.add(value);
                    }

                    for (Answer answer : answers) {
                        if (answer != null && !TextUtils.isEmpty(answer.getAnswer())) {
                            ans.add(answer.getAnswer());
                        }
                    }
                    inputs.put(key, ans);
                } else if (existing instanceof List) {
                    // Appends in place, so the list already in the map grows without another put.
                    List<String> ans = (List<String>) existing;
                    for (Answer answer : answers) {
                        if (answer != null && !TextUtils.isEmpty(answer.getAnswer())) {
                            ans.add(answer.getAnswer());
                        }
                    }
                }
            } else {
                Object answer;
                if (page.element.isMultiple()) {
                    ArrayList<String> ans = new ArrayList<>();
                    for (Answer a : answers) {
                        if (a != null && !TextUtils.isEmpty(a.getAnswer())) {
                            ans.add(a.getAnswer());
                        }
                    }
                    answer = ans;
                } else {
                    // Single-answer elements store the first answer's toString rather than
                    // getAnswer, and need at least one entry in the array.
                    answer = answers[0].toString();
                }

                inputs.put(key, answer);
            }

            // A picker element gets both "q<id>" and "q<id>_value" keys.
            if (page.element instanceof UserPickerElement) {
                inputs.put(
                        String.format(Locale.ENGLISH, "q%d_value", page.element.id),
                        ((UserPickerElement) page.element).getValue()
                );
            }
        }

        return inputs;
    }

    /**
     * Builds the list once: each non-null top-level page is followed directly by the sub-pages it
     * returns. For example, P1 (with sub-pages S1 and S2) and P2 give P1, S1, S2, P2. With no
     * procedure, an empty list is cached until setProcedure resets it.
     */
    public List<ProcedurePage> getAllPages() {
        if (pages != null) {
            return pages;
        }

        pages = new LinkedList<>();
        if (procedure != null) {
            for (int i = 0; i < procedure.pages.length; i++) {
                ProcedurePage page = procedure.pages[i];
                if (page != null) {
                    pages.add(page);
                    pages.addAll(page.getSubPages());
                }
            }
        }

        return pages;
    }

    /**
     * Collects the elements of all pages that are FormulaElements, in page order, once; the result
     * stays cached until setProcedure.
     */
    public List<FormulaElement> getFormulaElements() {
        if (formula_elements != null) {
            return formula_elements;
        }

        pages = getAllPages();
        formula_elements = new LinkedList<>();
        for (ProcedurePage page : pages) {
            if (page.element instanceof FormulaElement) {
                formula_elements.add((FormulaElement) page.element);
            }
        }

        return formula_elements;
    }

    /**
     * Applies to every page whose element has this id, not only the first.
     */
    public void showQuestion(int questionId, boolean status) {
        for (ProcedurePage page : getAllPages()) {
            if (page.element.id == questionId) {
                page.element.show(status);
            }
        }
    }

    /**
     * Null or empty values are ignored, so this can't clear an answer; every page with the id
     * receives the value.
     */
    public void populateAnswer(int qid, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.id == qid) {
                page.element.populateAnswer(value);
            }
        }
    }

    public void populateAnswerByField(String field_name, String value) {
        int qid = getQuestionIdByFieldName(field_name);
        // The lookup returns -1 when no field matches, and this check also skips an id of zero.
        if (qid > 0) {
            populateAnswer(qid, value);
        }
    }

    /**
     * Fills the elements marked populate from the JSON object. Each element reads its field, or
     * its populateField when field is empty. Pages are visited in descending priority, so
     * priorities 1, 5, 3 are visited as 5, 3, 1. A value that getString can't read is logged and
     * skipped, and the other pages still proceed.
     */
    public void populateAnswer(JSONObject data) {
        List<ProcedurePage> pages = getAllPages();
        // Sorts the cached list itself, so later lookups see this order; the sort is stable, so
        // equal priorities keep their earlier order.
        Collections.sort(pages, (a, b) -> Integer.compare(b.priority, a.priority));
        for (ProcedurePage page : pages) {
            if (page.element.populate) {
                if (!TextUtils.isEmpty(page.element.field) || !TextUtils.isEmpty(page.element.populateField)) {
                    String field = !TextUtils.isEmpty(page.element.field) ? page.element.field : page.element.populateField;
                    if (data.has(field)) {
                        try {
                            String value = data.getString(field);
                            page.element.populateAnswer(value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The first page with the id decides; if its answer is null, the result is null even when a
     * later page with that id has an answer.
     */
    public String getAnswer(int questionId) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.id == questionId) {
                if (page.element.getAnswer() != null) {
                    return page.element.getAnswer().getAnswer();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public String getAnswerByQuestionName(String question) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            // equals is called on the element's question text, so each element visited before a
            // match needs non-null question text.
            if (page.element.question.equals(question)) {
                if (page.element.getAnswer() != null) {
                    return page.element.getAnswer().getAnswer();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public ProcedurePage getProcedurePage(int questionId) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.id == questionId) {
                return page;
            }
        }
        return null;
    }

    /**
     * Returns the first page whose element is an instance of the given class or of one of its
     * subclasses.
     */
    public ProcedurePage getProcedurePageByType(Class<?> elementType) {
        for (ProcedurePage page : getAllPages()) {
            if (elementType.isInstance(page.element)) {
                return page;
            }
        }
        return null;
    }

    public String getAnswerByFieldName(String fieldName) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            // Elements with a null field are skipped, so a null fieldName matches nothing; the
            // first match decides even when its answer is null.
            if (page.element.field != null && page.element.field.equals(fieldName)) {
                Answer answer = page.element.getAnswer();
                if (answer != null) {
                    return answer.getAnswer();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public String getQuestionNameByFieldName(String field_name) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.field != null && page.element.field.equals(field_name)) {
                return page.element.question;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no element has this field name.
     */
    public int getQuestionIdByFieldName(String field_name) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.field != null && page.element.field.equals(field_name)) {
                return page.element.id;
            }
        }
        return -1;
    }

    public void destroy() {
        if (procedure != null) {
            procedure.destroy();
        }
    }

    /**
     * Rebuilds the page list at once and raises each flag if any element asks for auto population
     * or for prior data; a null procedure leaves both flags false.
     */
    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;
        // Pages, formulas and flags of an earlier procedure are dropped.
        pages = null;
        formula_elements = null;
        isNeedAutoPopulation = false;
        isNeedPopulatePriorData = false;
        if (procedure != null) {
            for (ProcedurePage page : getAllPages()) {
                if (page.element.populate) {
                    isNeedAutoPopulation = true;
                }
                if (page.element.usePriorData) {
                    isNeedPopulatePriorData = true;
                }
            }
        }
    }

    public boolean isNeedAutoPopulation() {
        return isNeedAutoPopulation;
    }

    public boolean isNeedPopulatePriorData() {
        return isNeedPopulatePriorData;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaireId = questionnaireId;
    }

    /**
     * For each element with usePriorData, in descending priority, applies the first prior answer
     * with the same question id and ignores the rest. Returns true if any element reports that it
     * took a value. An exception stops the loop, is logged, and whatever was gathered up to then
     * is returned.
     */
    public boolean populatePriorAnswers(List<PriorAnswer> answers) {
        boolean hasPopulatedData = false;
        try {
            List<ProcedurePage> pages = getAllPages();
            // Like the JSON path, this reorders the cached list itself.
            Collections.sort(pages, (a, b) -> Integer.compare(b.priority, a.priority));
            for (ProcedurePage page : pages) {
                if (page.element.usePriorData == false) {
                    continue;
                }
                for (PriorAnswer answer : answers) {
                    if (answer.getQuestionId() == page.element.id) {
                        boolean result = page.element.populatePriorAnswer(answer.getValue());
                        if (result) {
                            hasPopulatedData = true;
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hasPopulatedData;
    }

    /**
     * Only the first element with the field changes, and isHidden is set directly, whereas
     * showQuestion calls show on every match.
     */
    public void showQuestionByFieldName(String field, boolean isShow) {
        for (ProcedurePage page : getAllPages()) {
            if (page.element.field != null && page.element.field.equals(field)) {
                page.element.isHidden = !isShow;
                break;
            }
        }
    }

    /**
     * Maps each non-empty field name to its non-empty answer; if two elements share a field, the
     * later page in list order wins.
     */
    public HashMap<String, String> extractFields() {
        HashMap<String, String> fields = new HashMap<>();
        for (ProcedurePage page : getAllPages()) {
            if (!TextUtils.isEmpty(page.element.field) && page.element.getAnswer() != null) {
                String answer = page.element.getAnswer().getAnswer();
                if (!TextUtils.isEmpty(answer)) {
                    fields.put(page.element.field, answer);
                }
            }
        }
        return fields;
    }

    /**
     * Every page with the id is updated, not only the first.
     */
    public void setRequiredQuestion(int qid, boolean isRequired) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.id == qid) {
                page.element.setRequired(isRequired);
            }
        }
    }

    /**
     * Every page with the id gets the message.
     */
    public void setValidationQuestion(int qid, String message) {
        List<ProcedurePage> pages = getAllPages();
        for (ProcedurePage page : pages) {
            if (page.element.id == qid) {
                page.element.setValidationMessage(message);
            }
        }
    }
}
