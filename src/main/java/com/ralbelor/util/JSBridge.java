/*
 * Receives calls from page JavaScript through @JavascriptInterface methods and forwards them to a
 * ProcedureManager. The calls show or hide questions and tabs, mark questions required, fill
 * answers, report custom validation, add table rows and load series data. JavaScript calls arrive
 * on a WebView background thread, so the void methods post their work to the main looper.
 * getInlineTablePopulateData runs on the calling thread because it must return its JSON string at
 * once. setProcedureManager must be called before any bridge call, because every method
 * dereferences the weak reference field. Question ids arrive as text such as "q12" or "[q1,q2]",
 * and parseIds turns them into integers.
 */
package com.ralbelor.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.JavascriptInterface;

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

public class JSBridge {
    /**
     * Held weakly: once the manager has been collected, get() returns null and each posted action
     * does nothing.
     */
    private WeakReference<ProcedureManager> procedureManager;
    /**
     * The last data string seen per table id, used by addTableRow to skip repeated calls.
     */
    private Map<String, String> tableValues = new HashMap<>();

    public void setProcedureManager(ProcedureManager manager) {
        this.procedureManager = new WeakReference<>(manager);
        // The cache is replaced with the manager, so rows remembered for an earlier manager cannot
        // suppress rows for the new one.
        this.tableValues = new HashMap<>();
    }

    @JavascriptInterface
    public void showQuestions(final String value) {
        Log.i("showQuestions", value);
        new Handler(Looper.getMainLooper()).post(() -> {
            // The empty check runs inside the posted runnable, after the value has already been
            // logged.
            if (TextUtils.isEmpty(value))
                return;

            if (procedureManager.get() != null) {
                try {
                    // A malformed id makes parseIds throw. The catch below prints the error and
                    // records it to Crashlytics, so no questions change.
                    List<Integer> values = parseIds(value);
                    procedureManager.get().showQuestions(true, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void hideQuestions(final String value) {
        Log.i("hideQuestions", value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(value))
                return;

            if (procedureManager.get() != null) {
                try {
                    List<Integer> values = parseIds(value);
                    procedureManager.get().showQuestions(false, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void showStepyTab(final String value) {
        Log.i("showStepyTab", value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    // Unlike showQuestions there is no empty check here. An empty value reaches
                    // parseIds, where Integer.parseInt("") throws NumberFormatException, which is
                    // caught and reported.
                    List<Integer> values = parseIds(value);
                    procedureManager.get().showTab(true, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void hideStepyTab(final String value) {
        Log.i("hideStepyTab", value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    List<Integer> values = parseIds(value);
                    procedureManager.get().showTab(false, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void addTableRow(final String id, final String data) {
        Log.i("addTableRow", id + data);
        // The duplicate check and cache update happen on the JavaScript thread before posting.
        // Data is marked as seen even if the posted work later fails or the manager is gone, so
        // resending the same data does nothing.
        String oldData = tableValues.get(id);
        if (data == null || data.equals(oldData))
            return;

        tableValues.put(id, data);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    // Each non-empty comma-separated entry becomes one pair of key list [1] and
                    // answer list [entry]. For example, "a,,b" yields ([1],[a]) and ([1],[b]).
                    // Only the first id that parseIds returns is used.
                    String[] datas = data.split(",");
                    List<Pair<List<Integer>, List<String>>> values = new ArrayList<>();
                    for (int i = 0; i < datas.length; i++) {
                        String value = datas[i];
                        if (!TextUtils.isEmpty(value)) {
                            List<Integer> keys = new ArrayList<>();
                            keys.add(1);
                            List<String> answers = new ArrayList<>();
                            answers.add(value);
                            values.add(new Pair<>(keys, answers));
                        }
                    }
                    procedureManager.get().createSubQuestionnairesForTable(parseIds(id).get(0), values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void loadSeriesQuestion(final String id, final int searchId, final String data, final int position) {
        Log.i("loadSeriesQuestion", id);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    // Every "q" is stripped before parsing, so "q15" becomes 15. Only pages whose
                    // element is a MultiSelectTextElement receive the data; other element types
                    // are ignored.
                    int idInt = Integer.parseInt(id.replace("q", "").trim());
                    ProcedurePage page = procedureManager.get().getProcedureHelper().getProcedurePage(idInt);
                    if (page.element instanceof MultiSelectTextElement) {
                        MultiSelectTextElement element = (MultiSelectTextElement) page.element;
                        element.loadData(searchId, position, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public String getInlineTablePopulateData(final String id, final String fieldName) {
        // Runs synchronously on the JavaScript thread and reads the manager's page data there. Any
        // failure, a collected manager, or a page that is not a TableHeaderElement leaves the
        // array empty, so the caller gets "[]".
        Log.i("getTablePopulateData", id);
        JSONArray dataJArr = new JSONArray();
        try {
            int idInt = Integer.parseInt(id.replace("q", "").trim());
            ProcedurePage page = procedureManager.get().getProcedureHelper().getProcedurePage(idInt);

            if (page.element instanceof TableHeaderElement) {
                TableHeaderElement element = (TableHeaderElement) page.element;
                ProcedureModel procedure = ProcedureModel.getById((int) element.childProcedureId);
                JSONArray arr = new JSONArray(procedure.procedure);
                int subQId = -1;
                // Scans the child procedure's JSON array for the first object whose "field" equals
                // fieldName and takes its "id". If no object matches, subQId stays -1 and no
                // answers are added.
                for (int i =0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    if (fieldName.equals(obj.optString("field"))) {
                        subQId = obj.getInt("id");
                        break;
                    }
                }

                if (subQId != -1)
                    for (String data : ((TableHeaderElement) page.element).getAnswerOfItems(subQId)) {
                        dataJArr.put(data);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return dataJArr.toString();
    }

    @JavascriptInterface
    public void populate(final String id, final String value) {
        Log.i("populate", String.format("%s: %s", id, value));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    // The id is parsed like loadSeriesQuestion's, by stripping "q"; the value is
                    // passed on unparsed.
                    int idInt = Integer.parseInt(id.replace("q", "").trim());
                    procedureManager.get().populateAnswer(idInt, value);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void customValidation(final String isValid, final String mode, final String id, final String validationText, final String messageText) {
        Log.i("custom_validation:", String.format("%s, %s, %s, %s, %s", isValid, mode, id, validationText, messageText));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    // Boolean.parseBoolean treats only "true", in any case, as true; anything
                    // else, including null, is false.
                    procedureManager.get().customValidation(Boolean.parseBoolean(isValid), mode, id, validationText, messageText);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void checkRequiredQuestions(final String value) {
        Log.i("checkRequired", value);
        // Unlike showQuestions, the empty check runs before posting, so nothing is queued for an
        // empty value.
        if (TextUtils.isEmpty(value))
            return;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    List<Integer> values = parseIds(value);
                    procedureManager.get().setRequiredQuestions(true, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void uncheckRequiredQuestions(final String value) {
        Log.i("uncheckRequired", value);
        // Same early empty check as checkRequiredQuestions; the only difference is the false flag
        // passed to setRequiredQuestions.
        if (TextUtils.isEmpty(value))
            return;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (procedureManager.get() != null) {
                try {
                    List<Integer> values = parseIds(value);
                    procedureManager.get().setRequiredQuestions(false, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    private List<Integer> parseIds(String value) {
        List<Integer> values = new ArrayList<>();
        // Square brackets are removed first, so JSON-style arrays and bare lists are handled the
        // same way.
        value = value.replaceAll("\\[", "").replaceAll("]", "").trim();
        if (value.contains(",")) {
            // Each part has every "q" removed and is trimmed, so "[q1, q2,,q3]" gives [1, 2, 3].
            // Empty parts are skipped only in this comma branch.
            String[] questionIdsStr = value.split(",");
            for (int i = 0; i < questionIdsStr.length; i++) {
                if (!TextUtils.isEmpty(questionIdsStr[i])) {
                    int questionId = Integer.parseInt(questionIdsStr[i].replace("q", "").trim());
                    values.add(questionId);
                }
            }
        } else {
            // A single id without commas is parsed directly, so an empty or non-numeric value
            // throws NumberFormatException to the caller.
            int questionId = Integer.parseInt(value.replace("q", "").trim());
            values.add(questionId);
        }
        return values;
    }
}
