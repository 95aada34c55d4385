/*
 * Exposes procedure-screen actions to formula scripts run by Rhino: each @JSFunction method is
 * callable from a script and acts on the ProcedureManager held in a static weak reference.
 * setProcedureManager must run before a script calls any of them, and Util.evaluateJsExpression
 * does so before each evaluation. The show, hide, addTableRow and loadSeriesQuestion functions
 * post their work to the main looper, so the change happens after the calling script has gone on.
 * Any exception in that work is printed and sent to Crashlytics instead of reaching the script.
 * getInlineTablePopulateData runs at once on the calling thread, since its value is returned to
 * the script.
 */
package com.ralbelor.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.procedure.MultiSelectTextElement;
import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.TableHeaderElement;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

public class JSHandler extends ScriptableObject {

    private static final long serialVersionUID = 438270592527335642L;

    /**
     * Weak, so holding it here doesn't keep a manager alive; each posted task checks get() for
     * null and then does nothing.
     */
    private static WeakReference<ProcedureManager> procedureManager;

    /**
     * Holds the last values string given to addTableRow for each question name, so a repeated call
     * with the same values skips rebuilding rows. It is emptied only when a different manager is
     * set.
     */
    private static Map<String, String> tableValues = new HashMap<>();

    /**
     * Compares by identity. A new or collected manager replaces the reference and clears
     * tableValues. Setting the same manager again keeps the cache, so repeated evaluations with
     * unchanged table values post nothing.
     */
    public static void setProcedureManager(ProcedureManager manager) {
        if (JSHandler.procedureManager == null || JSHandler.procedureManager.get() != manager) {
            JSHandler.procedureManager = new WeakReference<>(manager);
            tableValues = new HashMap<>();
        }

    }

    @JSConstructor
    public JSHandler() {
    }

    /**
     * Rhino registers the class under this name in defineClass, and Util.evaluateJsExpression
     * looks up its prototype by the same string, so the two must match.
     */
    @Override
    public String getClassName() {
        return "JSHandler";
    }

    /**
     * Accepts what parseIds reads, e.g. "q3", "q3,q4" or "[q3, q4]". An empty id is dropped inside
     * the posted task.
     */
    @JSFunction
    public void showQuestions(final String questionsID) {
        Log.i("showQuestions", questionsID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(questionsID))
                return;
            if (procedureManager.get() != null) {
                try {
                    procedureManager.get().showQuestions(true, parseIds(questionsID));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JSFunction
    public void hideQuestions(final String questionsID) {
        Log.i("hideQuestions", questionsID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(questionsID))
                return;
            if (procedureManager.get() != null) {
                try {
                    procedureManager.get().showQuestions(false, parseIds(questionsID));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JSFunction
    public void checkRequiredQuestions() {

    }

    /**
     * Has no empty check: an empty id makes parseIds throw NumberFormatException, which the task
     * catches and reports.
     */
    @JSFunction
    public void showStepyTab(final String stepyID) {
        Log.i("showStepyTab", stepyID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    procedureManager.get().showTab(true, parseIds(stepyID));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JSFunction
    public void hideStepyTab(final String stepyID) {
        Log.i("hideStepyTab", stepyID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    procedureManager.get().showTab(false, parseIds(stepyID));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * values is a comma-separated list. Each non-empty piece becomes one row, a pair of [1] and
     * [piece], and the rows go to the first id parsed from questionName. Example: "a,,b" for "q7"
     * gives rows (1,"a") and (1,"b") for question 7.
     */
    @JSFunction
    public void addTableRow(String questionName, final String values) {
        Log.i("addTableRow", questionName + values);
        // The cache check runs on the script thread before anything is posted. Null values, or the
        // same string as last time, do nothing, and the new string is stored before the task runs.
        String oldValues = tableValues.get(questionName);
        if (values != null && !values.equals(oldValues)) {
            tableValues.put(questionName, values);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (procedureManager.get() != null) {
                    try {
                        String[] questionsValue = values.split(",");
                        List<Pair<List<Integer>, List<String>>> data = new ArrayList<>();
                        for (int i = 0; i < questionsValue.length; i++) {
                            String value = questionsValue[i];
                            if (!TextUtils.isEmpty(value)) {
                                List<Integer> rowInfos = new ArrayList<>();
                                rowInfos.add(1);
                                List<String> rowValues = new ArrayList<>();
                                rowValues.add(value);
                                data.add(new Pair<>(rowInfos, rowValues));
                            }

                        }
                        // Only the first parsed id is used, so "[q7,q8]" builds rows for question
                        // 7.
                        procedureManager.get().createSubQuestionnairesForTable(parseIds(questionName).get(0), data);

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    @JSFunction
    public void loadSeriesQuestion(String questions, final int searchId, final String data, int position) {
        Log.i("loadSeriesQuestion", questions);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    // "q15" or " q15 " parses to 15. Other text throws and is reported. The other
                    // arguments reach only a MultiSelectTextElement.
                    int qId = Integer.parseInt(questions.replace("q", "").trim());
                    ProcedurePage page = procedureManager.get().getProcedureHelper().getProcedurePage(qId);
                    // Pages whose element is not a MultiSelectTextElement are left as they are.
                    if (page.element instanceof MultiSelectTextElement) {
                        ((MultiSelectTextElement) page.element).loadData(searchId, position, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Looks up the child procedure of a TableHeaderElement page and finds the first object in its
     * JSON whose "field" equals action. It returns that item's answers as a JSON array string.
     * Example: child JSON [{"id":12,"field":"cost"}] with action "cost" gives actionId 12, and
     * answers "5" and "7" give ["5","7"]. Any failure or no match returns "[]".
     */
    @JSFunction()
    public String getInlineTablePopulateData(String questions, String action) {
        Log.i("getTablePopulateData", questions);
        JSONArray jsonArray = new JSONArray();
        try {
            int qId = Integer.parseInt(questions.replace("q", "").trim());
            ProcedurePage page = procedureManager.get().getProcedureHelper().getProcedurePage(qId);
            if (page.element instanceof TableHeaderElement) {
                ProcedureModel childModel = ProcedureModel.getById((int) ((TableHeaderElement) page.element).childProcedureId);
                JSONArray procedureJsonData = new JSONArray(childModel.procedure);
                int actionId = -1;
                for (int i = 0; i < procedureJsonData.length(); i++) {
                    JSONObject jsonObject = procedureJsonData.getJSONObject(i);
                    if (action.equals(jsonObject.optString("field"))) {
                        actionId = jsonObject.getInt("id");
                        break;
                    }
                }

                if (actionId != -1) {

                    List<String> data = ((TableHeaderElement) page.element).getAnswerOfItems(actionId);
                    for (String value : data) {
                        jsonArray.put(value);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        return jsonArray.toString();
    }

    /**
     * Removes every [ and ], splits on commas, skips empty pieces and strips each 'q' before
     * parsing. So "[q3,,q5,]" gives 3 and 5, since split drops the trailing empty piece. Text that
     * is still not a number throws NumberFormatException to the caller.
     */
    private List<Integer> parseIds(String questionsID) {
        List<Integer> ids = new ArrayList<>();
        String value = questionsID.replaceAll("\\[", "").replaceAll("]", "").trim();
        if (value.contains(",")) {
            String[] array = value.split(",");
            for (int i = 0; i < array.length; i++) {
                if (TextUtils.isEmpty(array[i])) continue;
                int id = Integer.parseInt(array[i].replace("q", "").trim());
                ids.add(id);
            }
        } else {
            int id = Integer.parseInt(value.replace("q", "").trim());
            ids.add(id);
        }
        return ids;
    }

}
