package com.ralbelor.fragment.questionnaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.PDFViewerActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.models.PriorAnswer;
import com.ralbelor.api.service.ApiService;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.db.model.Image;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.Upload;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserRole;
import com.ralbelor.helper.ProcedureHelper;
import com.ralbelor.model.Procedure;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.net.ApiTask;
import com.ralbelor.procedure.FormulaElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.ProcedureParseException;
import com.ralbelor.procedure.TableHeaderElement;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.CaseUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.Util;
import com.cogini.AutoIntent;
import com.cogini.DetachableProgressTask;
import com.cogini.DownloadFileTask;
import com.cogini.OnNewIntentListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one questionnaire: builds its Procedure from the stored definition (argument
 * procedure_id), restores answers (a table row being edited, a case in edit mode, or the saved
 * draft), prefills from the launch fields, the patient and prior cases, runs the formulas, and
 * saves or submits. A submission is kept as a Questionnaire row and a local Case row, packed by
 * CaseUtil.encryptCase into the file of a new Upload row, and handed to the upload receiver. A
 * table row (isPendingCase) is only saved; its parent's upload takes it along.
 *
 * The elements use getQuestionnaireId(), which is the procedure id, to key their pictures and
 * files and as the parent id of table rows.
 */
public abstract class BaseQuestionnaireFragment extends Fragment implements ProcedureManager {
    private static final String ACTION_UPLOAD = "com.ralbelor.akomapa.intent.action.UPLOAD";
    private static final String QUESTIONNAIRE_ID_EXTRA_KEY = "QUESTIONNAIRE_ID_EXTRA_KEY";

    /**
     * Bundled resources are kept with their source as a URI string (written here, read back by
     * UploadCaseWorker for a table row's upload).
     */
    public static final Gson RESOURCES_GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonSerializer<Uri>) (src, type, context) -> new JsonPrimitive(src.toString()))
            .registerTypeAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString()))
            .create();

    protected int mCurrentPageId = -1;
    protected Procedure mProcedure;
    protected boolean isUploadOnly;
    protected boolean isInstruction;
    protected boolean isEditMode;
    /**
     * Request code of a launched activity to the id of the question that launched it.
     */
    protected Map<Integer, Integer> mPendingActivityResults = new HashMap<>();
    protected ProcedureHelper procedureHelper;
    protected Questionnaire mQuestionnaire;
    protected long parentProcedureModelId;
    protected int mFacilityId;
    protected long mProcedureModelId;
    protected LoadPatientTask loadPatientTask;

    private ProcedureModel mProcedureModel;
    private String mPatientId;
    private long mCaseId;
    private long mLocalCaseId;
    private boolean isPendingCase;
    private int parentQuestionId;
    private String userRole;
    private boolean isUserRoleRead;
    private boolean isCalculating;
    private final Set<Long> subQuestionnaireIds = new LinkedHashSet<>();
    private Disposable priorDataDisposable;
    private SubmitTask submitTask;

    protected abstract int getLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mProcedureModelId = args.getLong("procedure_id", -1);
        mPatientId = args.getString("ralbelor.PatientId");
        mFacilityId = args.getInt("ralbelor.FacilityId", 0);
        parentProcedureModelId = args.getLong("parent_procedure_id", 0);
        isPendingCase = args.getBoolean("isPendingCase", false);
        parentQuestionId = args.getInt("parentQuestionId", 0);
        // a table row gets the extras of its parent form too; the case being edited is the parent's
        if (!isPendingCase) {
            isEditMode = args.getBoolean("IS_EDIT_MODE", false);
            mCaseId = args.getLong("case_id", 0);
            mLocalCaseId = args.getLong("local_case_id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    /**
     * The form is built after the subclass has found its views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mProcedure == null) {
            view.post(this::loadData);
        }
    }

    private void loadData() {
        Activity activity = getActivity();
        if (activity == null || mProcedure != null) {
            return;
        }
        mProcedureModel = ProcedureModel.getById((int) mProcedureModelId);
        if (mProcedureModel == null) {
            Toast.makeText(activity, R.string.form_not_found, Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        isUploadOnly = mProcedureModel.isUploadOnly;
        isInstruction = "tutorial".equalsIgnoreCase(mProcedureModel.type);
        try {
            mProcedure = new Procedure(activity, this, mProcedureModel.procedureId, mProcedureModel.getTitle(),
                    mProcedureModel.author, mProcedureModel.groupId, new JSONArray(mProcedureModel.procedure));
        } catch (ProcedureParseException | JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, getString(R.string.form_invalid, e.getMessage()), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        procedureHelper = new ProcedureHelper();
        procedureHelper.setProcedure(mProcedure);
        procedureHelper.setQuestionnaireId(getQuestionnaireId());
        restoreAnswers();

        String phone = getArguments() != null ? getArguments().getString("ralbelor.phone") : null;
        if (!TextUtils.isEmpty(phone) && activity instanceof QuestionnaireActivity) {
            ((QuestionnaireActivity) activity).setPhoneActionButton(phone);
        }
        onLoadDataCompleted();
    }

    /**
     * Answers come from the table row being edited (QUESTIONNAIRE_ID_EXTRA_KEY), else the case
     * being edited, else the draft of this questionnaire saved for the same patient.
     */
    private void restoreAnswers() {
        String answers = null;
        try {
            long questionnaireRowId = getArguments() != null ? getArguments().getLong(QUESTIONNAIRE_ID_EXTRA_KEY, -1) : -1;
            if (questionnaireRowId > 0) {
                mQuestionnaire = Questionnaire.load(Questionnaire.class, questionnaireRowId);
                if (mQuestionnaire != null) {
                    answers = mQuestionnaire.answers;
                }
            } else if (isEditMode) {
                Case editedCase = Case.load(Case.class, mLocalCaseId);
                if (editedCase != null && !TextUtils.isEmpty(editedCase.getQuestions())) {
                    answers = new JSONObject().put("questions", new JSONArray(editedCase.getQuestions())).toString();
                }
            } else if (!isPendingCase) {
                QuestionnaireInstance draft = ActivityUtil.getQuestionnaire(getActivity());
                if (draft != null && draft.getId() == mProcedureModelId
                        && TextUtils.equals(nz(draft.getPatientId()), nz(mPatientId))) {
                    answers = draft.getAnswers();
                }
            }
            if (!TextUtils.isEmpty(answers)) {
                mProcedure.contentsFromJSON(new JSONObject(answers), getQuestionnaireId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefills from the launch fields ("ralbelor.Fields", by field name), and for a new form of a
     * known patient from the patient's record (questions marked populate) and from the patient's
     * prior cases (questions marked use_prior_data). Prefilling never overwrites an answer.
     */
    protected void onLoadDataCompleted() {
        Serializable fields = getArguments() != null ? getArguments().getSerializable("ralbelor.Fields") : null;
        if (fields instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) fields).entrySet()) {
                if (field.getKey() != null && field.getValue() != null) {
                    procedureHelper.populateAnswerByField(field.getKey().toString(), field.getValue().toString());
                }
            }
        }
        if (isEditMode || TextUtils.isEmpty(mPatientId)) {
            return;
        }
        if (procedureHelper.isNeedAutoPopulation()) {
            loadPatientTask = new LoadPatientTask(getActivity());
            loadPatientTask.executeInParallel();
        }
        if (procedureHelper.isNeedPopulatePriorData()) {
            loadPriorData();
        }
    }

    private void loadPriorData() {
        String url = Uri.withAppendedPath(ActivityUtil.getBaseUri(getActivity()), "api/prior_case_data").toString();
        priorDataDisposable = RestClient.Companion.getInstance().createService(ApiService.class)
                .getPriorCaseData(url, "", UserInfo.getAccessToken(), mPatientId, getQuestionnaireId(),
                        mFacilityId > 0 ? mFacilityId : null)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isOk() && response.getData() != null && response.getData().has("answers")) {
                        List<PriorAnswer> answers = new Gson().fromJson(response.getData().get("answers"),
                                new TypeToken<List<PriorAnswer>>() {
                                }.getType());
                        if (answers != null && procedureHelper.populatePriorAnswers(answers)) {
                            calculateFormula();
                        }
                    }
                }, Throwable::printStackTrace);
    }

    public void onNewIntent(Intent intent) {
        if (procedureHelper == null) {
            return;
        }
        for (ProcedurePage page : procedureHelper.getAllPages()) {
            if (page.element instanceof OnNewIntentListener && ((OnNewIntentListener) page.element).onNewIntent(intent)) {
                return;
            }
        }
    }

    // ---- saving and submitting ----

    /**
     * Saves a draft (isDraft) or submits the answers. The password the name speaks of is the one
     * given at login: the signing key it unlocked comes with the launch extras.
     */
    public void requestPassword(boolean isDraft) {
        if (mProcedure == null || getActivity() == null) {
            return;
        }
        if (isDraft) {
            saveDraft();
        } else {
            submitAnswers();
        }
    }

    /**
     * The answer items of every top-level page with their branch pages; the bundled resources of
     * the elements are added to bundledResources.
     */
    protected JSONArray getAnswers(List<ProcedureElement.BundledResource> bundledResources) throws JSONException {
        JSONArray answers = new JSONArray();
        for (ProcedurePage page : mProcedure.pages) {
            page.injectAnswer(answers, bundledResources);
        }
        return answers;
    }

    /**
     * The patient attributes the answers give (questions with a "field").
     */
    protected Patient getPatientInfo() {
        Patient patient = new Patient();
        for (ProcedurePage page : mProcedure.pages) {
            page.getPatientInfo(patient);
        }
        return patient;
    }

    /**
     * The calendar event the answers describe (questions with an event "field").
     */
    protected Event getEventInfo() {
        HashMap<String, String> fields = new HashMap<>();
        for (ProcedurePage page : mProcedure.pages) {
            page.getFields(fields);
        }
        return Event.fromFields(fields);
    }

    /**
     * Called once the answers are saved (and, unless this is a table row, queued for upload), with
     * the id of the Questionnaire row. The activity ends with RESULT_OK and that id.
     */
    protected void onUploadCreated(long questionnaireId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(QUESTIONNAIRE_ID_EXTRA_KEY, questionnaireId);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    protected void showConfirmDiscardDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.form_discard_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (!isPendingCase) {
                        ActivityUtil.saveQuestionnaire(activity, null);
                        ActivityUtil.forgetCaseData(activity);
                    }
                    deleteMedia(activity, true);
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The draft is the upload's answers object, kept with the patient and facility, so that opening
     * this questionnaire again goes straight to the form and restores it.
     */
    private void saveDraft() {
        Activity activity = getActivity();
        try {
            JSONObject answers = answersObject(getAnswers(new ArrayList<>()), currentCaseId(), mProcedureModelId);
            ActivityUtil.saveQuestionnaire(activity, new QuestionnaireInstance(mProcedureModelId, mPatientId, mFacilityId, answers.toString()));
            ActivityUtil.savePatientId(activity, nz(mPatientId));
            ActivityUtil.saveFacilityId(activity, mFacilityId);
            Toast.makeText(activity, R.string.form_draft_saved, Toast.LENGTH_SHORT).show();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, getString(R.string.form_save_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private void submitAnswers() {
        Activity activity = getActivity();
        List<ProcedureElement.BundledResource> bundled = new ArrayList<>();
        JSONObject answers;
        try {
            answers = answersObject(getAnswers(bundled), currentCaseId(), mProcedureModelId);
            addMediaResources(answers.getJSONArray("questions"), bundled);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, getString(R.string.form_save_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        if (isPendingCase) {
            savePendingCase(answers, bundled);
            return;
        }
        if (submitTask != null) {
            return;
        }
        Event event = mProcedureModel.isCalendar ? getEventInfo() : null;
        submitTask = new SubmitTask(activity, answers, bundled, event);
        submitTask.executeInParallel();
    }

    /**
     * A table row: saved under the parent procedure, its pictures and files listed as resources
     * for when the parent's upload packs it.
     */
    private void savePendingCase(JSONObject answers, List<ProcedureElement.BundledResource> bundled) {
        UploadInfo info = getUploadInfo();
        Questionnaire questionnaire = fillQuestionnaire(answers, bundled, info);
        questionnaire.parentProcedureId = (int) parentProcedureModelId;
        questionnaire.save();
        mQuestionnaire = questionnaire;
        // the files stay: the row's resources point at them
        deleteMedia(getActivity(), false);
        onUploadCreated(questionnaire.getId());
    }

    private Questionnaire fillQuestionnaire(JSONObject answers, List<ProcedureElement.BundledResource> bundled, UploadInfo info) {
        Questionnaire questionnaire = mQuestionnaire != null ? mQuestionnaire : new Questionnaire();
        questionnaire.procedureId = (int) mProcedureModelId;
        questionnaire.facilityId = mFacilityId;
        questionnaire.patientId = mPatientId;
        questionnaire.userName = UserInfo.getUsername();
        questionnaire.caseId = (int) answers.optLong("case_id");
        questionnaire.answers = answers.toString();
        questionnaire.uploadInfo = new Gson().toJson(info, UploadInfo.class);
        questionnaire.resources = RESOURCES_GSON.toJson(bundled);
        return questionnaire;
    }

    /**
     * The answers object the server reads: the answer items, the case (0 for a new one), the
     * submitting user, patient, facility and procedure, this app's identity and the device id.
     */
    private JSONObject answersObject(JSONArray questions, long caseId, long procedureId) throws JSONException {
        Context context = getActivity();
        JSONObject answers = new JSONObject();
        answers.put("questions", questions);
        answers.put("case_id", caseId);
        answers.put("requester", UserInfo.getUserLoggedIn().userId);
        answers.put("patient_id", mPatientId);
        answers.put("facility_id", mFacilityId);
        answers.put("procedure_id", procedureId);
        answers.put("user_agent", ContextUtil.getFullIdentifier(context));
        answers.put("device_unique_number", Util.getDeviceId(context));
        answers.put("extra_fields", new JSONObject());
        return answers;
    }

    private long currentCaseId() {
        if (isEditMode && mCaseId > 0) {
            return mCaseId;
        }
        return mQuestionnaire != null ? mQuestionnaire.caseId : 0;
    }

    /**
     * The pictures and files the answer items name (pictures "<question>_<image id>.jpg", files by
     * their file name) whose files are on this device, bundled under those names unless an element
     * bundled that name already.
     */
    private void addMediaResources(JSONArray questions, List<ProcedureElement.BundledResource> bundled) {
        Context context = getActivity();
        Set<String> names = new LinkedHashSet<>();
        for (ProcedureElement.BundledResource resource : bundled) {
            names.add(resource.bundledName);
        }
        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONArray images = item.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                String filename = images.optJSONObject(j) != null ? images.optJSONObject(j).optString("filename") : "";
                int separator = filename.indexOf('_');
                int extension = filename.lastIndexOf('.');
                if (separator >= 0 && extension > separator + 1 && TextUtils.isDigitsOnly(filename.substring(separator + 1, extension))) {
                    addResource(IOUtil.getImageFile(context, filename.substring(separator + 1, extension)), filename, names, bundled);
                }
            }
            JSONArray files = item.optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++) {
                String filename = files.optJSONObject(j) != null ? files.optJSONObject(j).optString("filename") : "";
                if (!filename.isEmpty()) {
                    addResource(IOUtil.getFile(context, filename), filename, names, bundled);
                }
            }
        }
    }

    private static void addResource(File file, String name, Set<String> names, List<ProcedureElement.BundledResource> bundled) {
        if (file.exists() && names.add(name)) {
            bundled.add(new ProcedureElement.BundledResource(Uri.fromFile(file), name));
        }
    }

    /**
     * Removes the picture and file rows of this questionnaire, and with deleteFiles their files.
     */
    private void deleteMedia(Context context, boolean deleteFiles) {
        List<Image> images = Image.getByQuestionnaire(getQuestionnaireId());
        if (images != null) {
            for (Image image : images) {
                if (deleteFiles) {
                    IOUtil.getImageFile(context, image.getId() + "").delete();
                }
                image.delete();
            }
        }
        List<FileModel> files = FileModel.getByQuestionnaire(getQuestionnaireId());
        if (files != null) {
            for (FileModel file : files) {
                if (deleteFiles) {
                    IOUtil.getFile(context, file.filename).delete();
                }
                file.delete();
            }
        }
    }

    /**
     * Saves the Questionnaire and local Case rows (and the event of a calendar questionnaire),
     * creates the Upload row and has CaseUtil pack the answers and resources into the upload's file
     * (which makes the upload ready to send). Runs off the main thread. On failure the rows that
     * would show the answers as sent are removed again.
     */
    private class SubmitTask extends DetachableProgressTask<Void, Exception> {
        private final JSONObject answers;
        private final List<ProcedureElement.BundledResource> bundled;
        private final Event event;
        private final Context appContext;

        SubmitTask(Activity activity, JSONObject answers, List<ProcedureElement.BundledResource> bundled, Event event) {
            super(activity, 0, R.string.processing);
            this.answers = answers;
            this.bundled = bundled;
            this.event = event;
            this.appContext = activity.getApplicationContext();
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            Upload upload = null;
            Case newCase = null;
            try {
                UploadInfo info = getUploadInfo();
                Questionnaire questionnaire = fillQuestionnaire(answers, bundled, info);
                questionnaire.save();
                mQuestionnaire = questionnaire;

                newCase = saveLocalCase(questionnaire);
                info.localCaseId = mLocalCaseId;
                questionnaire.uploadInfo = new Gson().toJson(info, UploadInfo.class);
                questionnaire.save();
                if (event != null) {
                    event.save();
                }

                upload = new Upload();
                upload.questionnaireTitle = info.procedureTitle;
                upload.questionnaireId = questionnaire.getId();
                upload.localCaseId = mLocalCaseId;
                upload.localEventId = event != null ? event.getId() : 0;
                upload.createOnline = NetworkUtil.hasNetConnectivity(appContext);
                upload.uuid = UUID.randomUUID().toString();
                upload.status = Upload.Status.WRITING;
                upload.message = "";
                upload.percentage = 0;
                upload.patientId = mPatientId;
                upload.userName = info.username;
                upload.submiter = info.realName;
                upload.size = 0;
                upload.createTime = new Date();
                upload.endTime = new Date(0);
                upload.save();

                // the upload becomes ready to send once its file is written
                CaseUtil.encryptCase(appContext, upload.getId().toString(), info.signingId, info.devicePubKey,
                        info.signingKey, answers.toString(), (int) mProcedureModelId,
                        bundled.toArray(new ProcedureElement.BundledResource[0]), null);

                // the table rows of this form go up after it, once it has a case
                for (Long id : subQuestionnaireIds) {
                    Questionnaire row = Questionnaire.load(Questionnaire.class, id);
                    if (row != null) {
                        row.parentUploadId = upload.getId();
                        row.save();
                    }
                }
                return null;
            } catch (Exception e) {
                // nothing is left that would show the answers as sent
                e.printStackTrace();
                if (upload != null && upload.getId() != null) {
                    appContext.deleteFile(upload.getId().toString());
                    upload.delete();
                }
                if (event != null && event.getId() != null) {
                    event.delete();
                }
                if (newCase != null) {
                    newCase.delete();
                    mLocalCaseId = 0;
                }
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            submitTask = null;
            if (e != null) {
                Toast.makeText(appContext, appContext.getString(R.string.form_save_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                return;
            }
            deleteMedia(appContext, true);
            ActivityUtil.saveQuestionnaire(appContext, null);
            ActivityUtil.forgetCaseData(appContext);
            Intent intent = new Intent(appContext, UploadReceiver.class);
            intent.setAction(ACTION_UPLOAD);
            appContext.sendBroadcast(intent);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("case_submitted"));
            if (isAdded()) {
                onUploadCreated(mQuestionnaire.getId());
            }
        }
    }

    /**
     * The case as the patient's case list shows it until the server's copy arrives: the edited
     * case, or a new one whose case id is a negative placeholder (minus the Questionnaire row id)
     * until the upload gives the real one. Returns the case when it is new.
     */
    private Case saveLocalCase(Questionnaire questionnaire) throws JSONException {
        Case localCase = mLocalCaseId > 0 ? Case.load(Case.class, mLocalCaseId) : null;
        Date now = new Date();
        boolean isNew = localCase == null;
        if (isNew) {
            localCase = new Case();
            localCase.setCaseId(mCaseId > 0 ? mCaseId : -questionnaire.getId());
            localCase.setCreateAt(now);
        }
        localCase.setQuestionnaireId((int) mProcedureModelId);
        localCase.setFacilityId(mFacilityId);
        localCase.setPatientIdentifier(mPatientId);
        Patient patient = TextUtils.isEmpty(mPatientId) ? null : Patient.getByIdentifier(mPatientId);
        if (patient != null) {
            localCase.setPatientId(patient.getPatientId());
        }
        localCase.setQuestions(new JSONObject(questionnaire.answers).getJSONArray("questions").toString());
        localCase.setUpdatedAt(now);
        localCase.save();
        mLocalCaseId = localCase.getId();
        return isNew ? localCase : null;
    }

    // ---- ProcedureManager ----

    /**
     * Evaluates every formula of the form (branch pages included), each after the formulas it
     * refers to, and shows and hands on the results.
     */
    @Override
    public void calculateFormula() {
        if (procedureHelper == null || isCalculating) {
            return;
        }
        isCalculating = true;
        try {
            List<FormulaElement> formulas = procedureHelper.getFormulaElements();
            for (FormulaElement formula : inDependencyOrder(formulas, Util.getFormulaDependencies(formulas))) {
                try {
                    formula.setResult(Util.evaluateJsExpression(this, formula.getFormula(), null));
                    formula.updateResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            isCalculating = false;
        }
    }

    /**
     * dependents maps a formula id to the formulas that use it; a formula comes after all formulas
     * it uses, and otherwise keeps its place. Formulas left in a cycle come last.
     */
    private static List<FormulaElement> inDependencyOrder(List<FormulaElement> formulas, Map<Integer, List<FormulaElement>> dependents) {
        Map<FormulaElement, Integer> waiting = new HashMap<>();
        for (FormulaElement formula : formulas) {
            waiting.put(formula, 0);
        }
        for (List<FormulaElement> users : dependents.values()) {
            for (FormulaElement user : users) {
                waiting.put(user, waiting.get(user) + 1);
            }
        }
        List<FormulaElement> ordered = new ArrayList<>();
        ArrayDeque<FormulaElement> ready = new ArrayDeque<>();
        for (FormulaElement formula : formulas) {
            if (waiting.get(formula) == 0) {
                ready.add(formula);
            }
        }
        while (!ready.isEmpty()) {
            FormulaElement formula = ready.poll();
            ordered.add(formula);
            List<FormulaElement> users = dependents.get(formula.id);
            if (users != null) {
                for (FormulaElement user : users) {
                    int left = waiting.get(user) - 1;
                    waiting.put(user, left);
                    if (left == 0) {
                        ready.add(user);
                    }
                }
            }
        }
        for (FormulaElement formula : formulas) {
            if (!ordered.contains(formula)) {
                ordered.add(formula);
            }
        }
        return ordered;
    }

    /**
     * The procedure id of this form.
     */
    @Override
    public int getQuestionnaireId() {
        return (int) mProcedureModelId;
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return mQuestionnaire;
    }

    /**
     * The formula variables: "q<id>" for each question, "q<id>_value" for user pickers.
     */
    @Override
    public Map<String, Object> getAnswers() {
        return procedureHelper != null ? procedureHelper.getInputs() : new HashMap<>();
    }

    @Override
    public ProcedureHelper getProcedureHelper() {
        return procedureHelper;
    }

    /**
     * The child fragment manager, so that a dialog shown with it has this fragment as its parent.
     */
    @Override
    public FragmentManager getDialogFragmentManager() {
        return getChildFragmentManager();
    }

    /**
     * Nothing in the app asks for this.
     */
    @Override
    public void addPendingIntent(int requestCode) {
    }

    /**
     * A web link opens in the app's web view (or the video call screen); any other scheme opens the
     * app that handles it.
     */
    @Override
    public void handleCustomUrl(String url) {
        Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Util.openUrl(activity, url);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, getString(R.string.form_no_app_for_link, url), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getFacilityId() {
        return mFacilityId;
    }

    /**
     * Downloads the request into file, showing the progress on progressBar; with autoFinish the
     * file is opened once it is there (a PDF in the app's viewer, anything else in the app that
     * handles its type).
     */
    @Override
    public DownloadFileTask downloadForFile(File file, HttpUriRequest request, ProgressBar progressBar, boolean autoFinish) {
        final Activity activity = getActivity();
        DownloadFileTask task = new DownloadFileTask(NetworkUtil.httpClientWithoutPin(activity), request, file, progressBar) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (autoFinish && result != null && isAdded()) {
                    openFile(activity, result);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private static void openFile(Activity activity, File file) {
        String extension = IOUtil.getFileExtension(file.getName());
        if ("pdf".equalsIgnoreCase(extension)) {
            Intent intent = new Intent(activity, PDFViewerActivity.class);
            intent.putExtra("file_path", file.getAbsolutePath());
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
            new AutoIntent(activity, 0, R.string.link_question_app_install_prompt).run(intent, 0);
        }
    }

    @Override
    public void populateAnswer(int questionId, String answer) {
        if (procedureHelper != null) {
            procedureHelper.populateAnswer(questionId, answer);
        }
    }

    /**
     * Prefills the questions marked populate from data, by their field (or populate_field).
     */
    protected void populateAnswer(JSONObject data) {
        if (procedureHelper != null) {
            procedureHelper.populateAnswer(data);
        }
    }

    @Override
    public String getPatientId() {
        return mPatientId;
    }

    /**
     * The name of the logged-in user's role, or null without one.
     */
    @Override
    public String getUserRole() {
        if (!isUserRoleRead) {
            isUserRoleRead = true;
            User user = UserInfo.getUserLoggedIn();
            if (user != null) {
                UserRole role = new Select().from(UserRole.class).where("user = ?", user.getId()).executeSingle();
                if (role != null && role.role != null) {
                    userRole = role.role.name;
                }
            }
        }
        return userRole;
    }

    @Override
    public void executeFormula(String formula, Map<String, Object> variables, ValueCallback<String> value) {
        String result;
        try {
            result = Util.evaluateJsExpression(this, formula, variables);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        if (value != null) {
            value.onReceiveValue(result);
        }
    }

    @Override
    public boolean isNewUI() {
        return mProcedureModel != null && mProcedureModel.newUI;
    }

    @Override
    public void submit() {
        requestPassword(false);
    }

    @Override
    public void addSubQuestionnaire(long questionnaireId) {
        subQuestionnaireIds.add(questionnaireId);
    }

    @Override
    public void removeSubQuestionnaire(long questionnaireId) {
        subQuestionnaireIds.remove(questionnaireId);
    }

    /**
     * What the upload of a table row of this form needs: the submitter (from the login extras),
     * the signing key and the server's public key. procedureTitle is this form's title;
     * questionId is the table question this form fills a row of (0 for a top-level form).
     */
    @Override
    public UploadInfo getUploadInfo() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        UploadInfo info = new UploadInfo();
        info.realName = args.getString("ralbelor.RealName");
        info.username = args.getString("ralbelor.Username", UserInfo.getUsername());
        info.signingId = args.getString("ralbelor.SigningId");
        info.signingKey = args.getString("ralbelor.PrivateKey");
        info.devicePubKey = ContextUtil.getPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences", "device_public_key");
        info.procedureTitle = mProcedureModel != null ? mProcedureModel.getTitle() : null;
        info.localCaseId = 0;
        info.questionId = parentQuestionId;
        return info;
    }

    /**
     * Hands preset values to a table question: the columns and the value for each.
     */
    @Override
    public void presetTable(int flowSheetId, int[] columnIds, String[] cellValues) {
        ProcedurePage page = procedureHelper != null ? procedureHelper.getProcedurePage(flowSheetId) : null;
        if (page != null && page.element instanceof TableHeaderElement) {
            ((TableHeaderElement) page.element).presetData(columnIds, cellValues);
        }
    }

    /**
     * Replaces the rows of a table question: one row questionnaire per pair of (question ids of
     * the row's form, their answers). Rows of an editable table are saved as pending rows.
     */
    @Override
    public List<Questionnaire> createSubQuestionnairesForTable(Integer questionnaireId, List<Pair<List<Integer>, List<String>>> cells) {
        List<Questionnaire> rows = new ArrayList<>();
        ProcedurePage page = procedureHelper != null ? procedureHelper.getProcedurePage(questionnaireId) : null;
        if (page == null || !(page.element instanceof TableHeaderElement)) {
            return rows;
        }
        TableHeaderElement table = (TableHeaderElement) page.element;
        UploadInfo info = getUploadInfo();
        info.questionId = questionnaireId;
        ProcedureModel rowForm = ProcedureModel.getById((int) table.childProcedureId);
        info.procedureTitle = rowForm != null ? rowForm.getTitle() : null;
        for (Pair<List<Integer>, List<String>> cell : cells) {
            try {
                JSONArray questions = new JSONArray();
                for (int i = 0; i < cell.first.size(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("id", cell.first.get(i));
                    item.put("answer", i < cell.second.size() ? cell.second.get(i) : "");
                    questions.put(item);
                }
                Questionnaire row = new Questionnaire();
                row.procedureId = (int) table.childProcedureId;
                row.parentProcedureId = getQuestionnaireId();
                row.facilityId = mFacilityId;
                row.patientId = mPatientId;
                row.userName = UserInfo.getUsername();
                row.answers = answersObject(questions, 0, table.childProcedureId).toString();
                row.uploadInfo = new Gson().toJson(info, UploadInfo.class);
                if (!table.viewOnly) {
                    row.save();
                }
                rows.add(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        table.addItems(rows, true);
        return rows;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadPatientTask != null) {
            loadPatientTask.cancel(true);
        }
        if (priorDataDisposable != null) {
            priorDataDisposable.dispose();
        }
        if (submitTask != null) {
            submitTask.detach();
        }
        if (procedureHelper != null) {
            procedureHelper.destroy();
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Looks the patient up on the server ("api/search_patient" by identifier) and prefills the
     * questions marked populate from the patient's attributes.
     */
    public class LoadPatientTask extends ApiTask {

        public LoadPatientTask(Activity activity) {
            super(activity);
        }

        @Override
        protected String getApiLink() {
            return "api/search_patient";
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();
            params.add(new BasicNameValuePair("name", mPatientId));
            if (mFacilityId > 0) {
                params.add(new BasicNameValuePair("fid", String.valueOf(mFacilityId)));
            }
            return params;
        }

        @Override
        protected void onSuccess(JSONObject json) {
            JSONArray data = json != null ? json.optJSONArray("data") : null;
            if (data == null) {
                return;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject patient = data.optJSONObject(i);
                if (patient != null && mPatientId != null && mPatientId.equalsIgnoreCase(patient.optString("id"))) {
                    populateAnswer(patient);
                    calculateFormula();
                    return;
                }
            }
        }
    }
}
