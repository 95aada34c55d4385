/*
 * Builds one node of a question tree from a JSON question object and then walks that tree for
 * answers, fields and cleanup. The constructor first builds child pages for each option that
 * carries nested "questions", keyed by option id in branchings. It then picks a ProcedureElement
 * for this page, asking the procedure manager for a custom element before falling back to a chain
 * keyed on "type" and "subtype". Later calls recurse through the children after handling this
 * page's own element: injectAnswer merges answers into one shared JSONArray and collects bundled
 * resources, getPatientInfo and getFields copy keyed answers out, and destroy releases every
 * element.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralbelor.db.model.Patient;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Options;
import com.ralbelor.model.Procedure;
import com.ralbelor.model.SubQuestions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcedurePage {
    public static final String TAG = "ProcedurePage";

    /**
     * Assigned once by the constructor: either the custom element or one branch of the type chain,
     * ending in UnsupportElement. The other methods dereference it directly.
     */
    public ProcedureElement element;
    // If there are sub questions to this option, keep a reference here ...
    public HashMap<Integer, ProcedurePage[]> branchings;
    /**
     * The page whose constructor created this one as a sub-question; otherwise whatever the caller
     * passed in.
     */
    public ProcedurePage parent;
    public Procedure parentProcedure;
    /**
     * Stays 0 unless this page was built as an option's sub-question, in which case the parent's
     * constructor sets it to 1.
     */
    public int priority = 0;
    private View cachedView;

    /**
     * Child pages are built before this page's element is chosen, so each child receives this page
     * as its parent while this.element is still null.
     */
    public ProcedurePage(Context context, Procedure procedure, ProcedurePage parent, JSONObject jsonObject) throws ProcedureParseException {
        try {
            this.parent = parent;
            // Without an "options" array, branchings stays null; every recursive method except
            // hasBranchings checks for that.
            JSONArray options = jsonObject.optJSONArray("options");
            if (options != null) {
                List<SubQuestions> subQuestions = new Options(options).getSubQuestions();
                branchings = new HashMap<>(subQuestions.size());
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    // Only options with a "questions" array get an entry in branchings.
                    if (option.optJSONArray("questions") != null) {
                        List<ProcedurePage> list = new ArrayList<>();
                        for (int j = 0; j < subQuestions.size(); j++) {
                            // Every sub-question whose id equals the option's id becomes a child
                            // page. For example, option id 7 with two matching sub-questions maps
                            // 7 to an array of two pages. With no match, an empty array is stored,
                            // and a repeated option id overwrites the earlier entry.
                            if (subQuestions.get(j).getId() == option.getInt("id")) {
                                ProcedurePage procedurePage = new ProcedurePage(context, procedure, this, subQuestions.get(j).getData());
                                procedurePage.priority = 1;
                                list.add(procedurePage);
                            }
                        }
                        ProcedurePage[] pages = list.toArray(new ProcedurePage[list.size()]);
                        branchings.put(option.getInt("id"), pages);
                    }
                }
            }
            // getString throws if "type" is missing; that JSONException becomes a
            // ProcedureParseException below.
            final String type = jsonObject.getString("type");
            final String subtype = jsonObject.optString("subtype", "");
            // A non-null custom element wins and the built-in chain is skipped. The branchings
            // built above are kept either way.
            if (procedure.getProcedureManager() != null) {
                ProcedureElement proElement = procedure.getProcedureManager().createCustomQuestionElement(type, subtype, context, procedure, this, jsonObject);
                if (proElement != null) {
                    this.element = proElement;
                    return;
                }
            }
            // A date question uses NewDateElement only when "date_entry" is true; otherwise it
            // uses DateTimeElement, which also receives the subtype.
            if (type.equals("date") || (type.equals("input") && subtype.equals("date"))) {
                if (jsonObject.optBoolean("date_entry", false)) {
                    this.element = new NewDateElement(context, procedure, jsonObject);
                } else {
                    this.element = new DateTimeElement(context, procedure, jsonObject, subtype);
                }
            } else if (type.equals("input") && subtype.equals("time")) {
                this.element = new TimeElement(context, procedure, jsonObject);
            } else if (type.equals("input") && subtype.equals("datetime")) {
                this.element = new DateTimeElement(context, procedure, jsonObject, subtype);
            } else if (type.equals("input") && subtype.equals("numeric")) {
                this.element = new NumericElement(context, procedure, jsonObject);
            } else if (type.equals("input") && subtype.equals("timezone")) {
                this.element = new TimeZoneElement(context, procedure, jsonObject);
            } else if (type.equals("input") && subtype.equals("mask_input")) {
                this.element = new MaskInputElement(context, procedure, jsonObject);
            } else if (type.equals("input") && "load_series_question".equals(jsonObject.optString("api_search_function"))) {
                this.element = new MultiSelectTextElement(context, procedure, jsonObject);
            } else if (type.equals("entry") || type.equals("input")) {
                this.element = new TextEntryElement(context, procedure, jsonObject);
            } else if (type.equals("instruction") || type.equals("~instruction")) {
                this.element = new TextElement(context, procedure, jsonObject);
            } else if (type.equals("radio") || type.equals("multiple") || type.equals("select") || type.equals("boolean")) {
                this.element = new SingleSelectElement(context, procedure, jsonObject, this);
            } else if (type.equals("picture") || type.equals("image")) {
                this.element = new PictureElement(context, procedure, jsonObject);
            } else if (type.equals("multi_select")) {
                this.element = new MultiSelectElement(context, procedure, jsonObject, this);
            } else if (type.equals("link_instruction") && "image".equals(jsonObject.optString("link_type"))) {
                this.element = new ImageInstructionElement(context, procedure, jsonObject);
            } else if (type.equals("link") || type.equals("link_instruction")) {
                this.element = new LinkElement(context, procedure, jsonObject);
            } else if (type.equals("video")) {
                this.element = new VideoElement(context, procedure, jsonObject);
            } else if (type.equals("doc")) {
                // The presence of "app_schema" takes precedence over an "audio" subtype, which is
                // compared case-insensitively.
                if (jsonObject.has("app_schema")) {
                    this.element = new AppDocElement(context, procedure, jsonObject);
                } else if ("audio".equalsIgnoreCase(subtype)) {
                    this.element = new AudioElement(context, procedure, jsonObject);
                } else {
                    this.element = new AttachedFileElement(context, procedure, jsonObject);
                }
            } else if (type.equals("formula")) {
                this.element = new FormulaElement(context, procedure, jsonObject);
            } else if (type.equals("~label")) {
                this.element = new LabelElement(context, procedure, jsonObject);
            } else if (type.equals("countdown")) {
                this.element = new CountDownElement(context, procedure, jsonObject);
            } else if (type.equals("signature")) {
                this.element = new SignatureElement(context, procedure, jsonObject);
            } else if (type.equals("series")) {
                this.element = new SeriesElement(context, procedure, this, jsonObject);
            } else if (type.equals("series1")) {
                this.element = new DropdownElement(context, procedure, jsonObject);
            } else if (type.equals("page")) {
                this.element = new PageElement(context, procedure, jsonObject);
            } else if (type.equals("table_header")) {
                this.element = new BNDTableHeaderElement(context, procedure, jsonObject);
            } else if (type.equals("rating")) {
                this.element = new RatingElement(context, procedure, jsonObject);
            } else if (type.equals("series_v2")) {
                this.element = new SeriesV2Element(context, procedure, this, jsonObject);
            } else if (type.equals("state_list")) {
                this.element = new StateListElement(context, procedure, jsonObject);
            } else if (type.equals("user_picker")) {
                this.element = new UserPickerElement(context, procedure, jsonObject);
            } else if (type.equals("series_v2_part")) {
                this.element = new SeriesV2PartElement(context, procedure, jsonObject);
            } else if (type.equals("iframe")) {
                this.element = new IFrameElement(context, procedure, jsonObject);
            } else if (type.equals("event_color")) {
                this.element = new EventColorElement(context, procedure, jsonObject);
            }else {
                // Any type not matched above still gets an element, so parsing does not fail on
                // unknown types.
                this.element = new UnsupportElement(context, procedure, jsonObject);
            }
        } catch (JSONException e) {
            // Only the exception's text is carried into the new exception.
            throw new ProcedureParseException("Got invalid JSON: " + e.toString());
        }
    }

    /**
     * Asks the element for its view once and reuses it afterwards. Passing null to setCachedView
     * makes the next call ask the element again.
     */
    public View getView() {
        if (cachedView == null) {
            cachedView = element.getView();
        }
        return cachedView;
    }

    public void setCachedView(View view) {
        cachedView = view;
    }

    /**
     * Flattens the subtree in pre-order, with each child page followed by its own descendants. The
     * order across options follows HashMap iteration, not JSON order. With no branchings, the list
     * is empty.
     */
    public List<ProcedurePage> getSubPages() {
        List<ProcedurePage> result = new LinkedList<ProcedurePage>();
        if (branchings != null) {
            for (Integer id : branchings.keySet()) {
                ProcedurePage[] pages = branchings.get(id);
                for (int i = 0; i < pages.length; i++) {
                    result.add(pages[i]);
                    result.addAll(pages[i].getSubPages());
                }
            }
        }

        return result;
    }

    /**
     * A page marked removeInProfile returns at once, so neither its answer, its bundled resources
     * nor any child page is added.
     */
    public void injectAnswer(JSONArray answerData, List<ProcedureElement.BundledResource> bundle) throws JSONException {
        if (element.removeInProfile) {
            return;
        }
        // Merge this page's answer into an existing entry for the same question, or append it
        JSONObject myAnswer = element.contentsToJSON();
        if (myAnswer != null) {
            PROCEDURE:
            {
                // optInt yields 0 when "id" is absent, so such an answer matches entries whose id
                // is 0 or missing.
                int questionId = myAnswer.optInt("id");
                try {
                    for (int i = 0; i < answerData.length(); i++) {
                        JSONObject entry = answerData.getJSONObject(i);
                        if (entry.optInt("id") == questionId) {
                            // An existing entry counts as empty when its "answer" text is empty
                            // and it has no "answers" array. Removing it and appending myAnswer
                            // moves that question to the end of the array.
                            if (entry.optString("answer", "").isEmpty() && !entry.has("answers")) {
                                // The existing entry has no answer: replace it with this one
                                answerData.remove((i));
                                answerData.put(myAnswer);
                            } else if (myAnswer.optString("answer", "").isEmpty() && !myAnswer.has("answers")) {
                                // Nothing to merge, keep the existing entry
                            } else {
                                // Merges into parallel arrays on the entry. For example, an entry
                                // with answerIds [3] and answers ["A"] plus myAnswer {answerId 5,
                                // answer "B"} becomes answerIds [3, 5] and answers ["A", "B"], and
                                // the single-value keys are then removed.
                                JSONArray answerIds = entry.has("answerIds") ? entry.getJSONArray("answerIds") : new JSONArray();
                                JSONArray answers = entry.has("answers") ? entry.getJSONArray("answers") : new JSONArray();

                                if (myAnswer.has("answerId")) {
                                    answerIds.put(myAnswer.optInt("answerId"));
                                    answers.put(myAnswer.optString("answer", ""));
                                } else if (myAnswer.has("answerIds")) {
                                    // Reads myAnswer's "answerIds" and "answers" as index-aligned
                                    // lists. A missing or shorter "answers" array throws, and the
                                    // exception is caught below.
                                    JSONArray tempAnswerIds = myAnswer.getJSONArray("answerIds");
                                    JSONArray tempAnswers = myAnswer.getJSONArray("answers");
                                    for (int j = 0; j < tempAnswerIds.length(); j++) {
                                        answerIds.put(tempAnswerIds.get(j));
                                        answers.put(tempAnswers.get(j));
                                    }
                                }
                                entry.remove("answerId");
                                entry.remove("answer");
                                entry.put("answerIds", answerIds);
                                entry.put("answers", answers);
                            }
                            // Only the first entry with a matching id is considered. The labelled
                            // break also skips the append below, so a matched question never gets
                            // a second entry.
                            break PROCEDURE;
                        }
                    }
                    // Reached only when no entry has this question's id.
                    answerData.put(myAnswer);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // Resources are collected even when contentsToJSON returned null.
        element.putBundledResources(bundle);

        // Children are handled after this page, so the parent's entry is placed or merged before
        // its sub-questions' entries.
        if (branchings != null) {
            for (ProcedurePage[] pages : branchings.values()) {
                if (pages != null) {
                    for (ProcedurePage page : pages) {
                        if (page != null) {
                            page.injectAnswer(answerData, bundle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases this element, then every child page depth-first.
     */
    public void destroy() {
        element.onDestroy();

        if (branchings != null) {
            for (Integer id : branchings.keySet()) {
                ProcedurePage[] pages = branchings.get(id);
                if (pages != null) {
                    for (ProcedurePage page : pages) {
                        page.destroy();
                    }
                }
            }
        }
    }

    /**
     * Skips elements whose field key is empty or the literal text "null" in any case, and skips
     * null answers. Child pages are visited afterwards, so for a shared key a child's value is set
     * after its parent's.
     */
    public void getPatientInfo(Patient p) {
        String key = element.field;
        if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
            Answer answer = element.getAnswer();
            if (answer != null) {
                p.setValueForField(key, answer.getAnswer());
            }
        }

        if (branchings != null) {
            for (ProcedurePage[] pages : branchings.values()) {
                if (pages != null) {
                    for (ProcedurePage page : pages) {
                        if (page != null) {
                            page.getPatientInfo(p);
                        }
                    }
                }
            }
        }
    }

    /**
     * For multi-answer elements, TextUtils.join uses each Answer's toString, so two answers give
     * "first;second" in that form. Because children are visited after this page, a child with the
     * same key replaces the parent's map value.
     */
    public void getFields(Map<String, String> fields) {
        String key = element.field;
        if (!TextUtils.isEmpty(key) && !"null".equalsIgnoreCase(key)) {
            if (element.isMultiple()) {
                Answer[] array = element.getAnswers();
                String join = TextUtils.join(";", array);
                fields.put(key, join);
            } else {
                Answer answer = element.getAnswer();
                if (answer != null) {
                    fields.put(key, answer.getAnswer());
                }
            }
        }

        if (branchings != null) {
            for (ProcedurePage[] pages : branchings.values()) {
                if (pages != null) {
                    for (ProcedurePage page : pages) {
                        if (page != null) {
                            page.getFields(fields);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the option id has at least one child page whose element is not hidden
     * and is shown. It reads branchings without a null check, so it relies on the page's JSON
     * having had an "options" array.
     */
    public boolean hasBranchings(int id) {
        if (branchings.isEmpty() || branchings.get(id) == null) {
            return false;
        }
        for (ProcedurePage procedurePage : branchings.get(id)) {
            if (!procedurePage.element.isHidden && procedurePage.element.isShow) {
                return true;
            }
        }
        return false;
    }
}
