/*
 * Defines what a procedure element can ask of the screen that hosts the form. Elements reach it
 * through Procedure.getProcedureManager to change other questions (required state, visibility,
 * tabs, formulas, prefilled answers), to read context such as the questionnaire, facility, patient
 * and user role, and to hand off platform work like starting activities, downloads, custom URLs,
 * sub-questionnaires and submission. ProcedureElement passes it to each Answer it creates and uses
 * getUserRole for role-based hiding.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.helper.ProcedureHelper;
import com.ralbelor.model.Procedure;
import com.cogini.DownloadFileTask;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public interface ProcedureManager {

    void setRequiredQuestions(boolean status, List<Integer> changedIds);

    void showQuestions(boolean status, List<Integer> changedIds);

    void calculateFormula();

    void showTab(boolean status, List<Integer> changedIds);

    int getQuestionnaireId();

    Questionnaire getQuestionnaire();

    Map<String, Object> getAnswers();

    ProcedureHelper getProcedureHelper();

    FragmentManager getDialogFragmentManager();

    void startActivityForResult(Intent intent, int requestCode);

    void addPendingIntent(int requestCode);

    void handleCustomUrl(String url);

    void customValidation(boolean canNext, String msg, String title, String button, String confirm);

    int getFacilityId();

    DownloadFileTask downloadForFile(File file, HttpUriRequest request, ProgressBar progressBar, boolean autoFinish);

    void populateAnswer(int questionId, String answer);

    String getPatientId();

    /**
     * ProcedureElement skips role-based hiding when this returns null.
     */
    String getUserRole();

    /**
     * The result comes back through the callback rather than as a return value.
     */
    void executeFormula(String formula, Map<String, Object> variables, ValueCallback<String> value);

    boolean isNewUI();

    void submit();

    void goNextQuestion();

    void addSubQuestionnaire(long questionnaireId);

    void removeSubQuestionnaire(long questionnaireId);

    UploadInfo getUploadInfo();

    ProcedureElement createCustomQuestionElement(String type, String subtype, Context context, Procedure procedure, ProcedurePage page, JSONObject jsonQuestion) throws JSONException;

    void presetTable(int flowSheetId, int[] columnIds, String[] cellValues);

    List<Questionnaire> createSubQuestionnairesForTable(Integer questionnaireId, List<Pair<List<Integer>, List<String>>> cells);
}
