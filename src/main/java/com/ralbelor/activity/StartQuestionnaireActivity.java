/*
 * Collects a patient ID and a facility, then launches a questionnaire for the procedure whose id
 * arrives in the "procedure_id" extra. onCreate can skip the input screen and go straight to the
 * questionnaire. It does so when ActivityUtil already holds a patient ID, or when the procedure's
 * patientIdOption is "auto_populate". Otherwise the user types, scans, generates or searches for
 * an ID and picks a facility in the spinner, which mFacilityId tracks, before pressing start.
 * startQuestionnaireForm then opens either a web view of the patient or QuestionnaireActivity, and
 * an OK result from the questionnaire is passed back to this activity's caller.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.ralbelor.R;
import com.ralbelor.adapter.FacilityAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.net.ApiTask;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StartQuestionnaireActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Request codes that tell the questionnaire result apart from the patient search result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_QUESTIONNAIRE = 17188;
    private static final int REQUEST_CODE_SEARCH = 17189;

    private EditText edtId;
    private int mFacilityId;
    private ProcedureModel procedureModel;

    private CheckIdTask checkIdTask;

    /**
     * Registered in a field initializer because AndroidX result launchers must be registered
     * before the activity is started. A scanned value replaces the ID text and puts the cursor at
     * its end; a cancelled scan gives null contents and leaves the field unchanged.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                if (result != null) {
                    String contents = result.getContents();
                    if (contents != null) {
                        edtId.setText(contents);
                        edtId.setSelection(contents.length());
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_id);

        // A missing extra gives -1, which is narrowed to int for the lookup. A null model closes
        // the screen after logging the id and user to Crashlytics.
        long id = getIntent().getLongExtra("procedure_id", -1);
        procedureModel = ProcedureModel.getById((int) id);

        if (procedureModel == null) {
            Toast.makeText(this, "Questionnaire not found", Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Questionnaire not found: " + id + ", user: " + UserInfo.getUsername()));
            finish();
            return;
        }

        // When ActivityUtil already holds a patient ID, that ID and its stored facility are
        // forwarded and this activity finishes at once, so nothing here waits for the
        // questionnaire's result.
        if (!TextUtils.isEmpty(ActivityUtil.getPatientId(this))) {
            Bundle bundle = new Bundle();
            bundle.putString("ralbelor.PatientId", ActivityUtil.getPatientId(this));
            bundle.putInt("ralbelor.FacilityId", ActivityUtil.getFacilityId(this));
            startQuestionnaireForm(bundle);
            finish();
            return;
        }

        edtId = findViewById(R.id.edtPhoneNumber);
        TextView edtSearch = findViewById(R.id.edtSearch);
        final Spinner spnFacility = findViewById(R.id.spnFacility);
        final Button btnStart = findViewById(R.id.procedure_begin);

        edtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search needs a real facility because SearchPatientActivity receives it as an
                // extra; id 0 is the placeholder row.
                if (mFacilityId > 0) {
                    Intent intent = new Intent(StartQuestionnaireActivity.this, SearchPatientActivity.class);
                    intent.putExtra("ralbelor.FacilityId", mFacilityId);
                    startActivityForResult(intent, REQUEST_CODE_SEARCH);
                } else {
                    Toast.makeText(StartQuestionnaireActivity.this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnStart.setOnClickListener(this);

        if (!TextUtils.isEmpty(procedureModel.idPlaceHolder))
            edtId.setHint(procedureModel.idPlaceHolder);

        if (!TextUtils.isEmpty(procedureModel.searchPlaceholder))
            edtSearch.setText(procedureModel.searchPlaceholder);

        // patientIdOption chooses the layout: empty or "helper_text" hides search, "auto_populate"
        // skips input entirely, "search_only" hides the ID row, and any other value keeps both.
        String patientIdOption = procedureModel.patientIdOption;
        if (TextUtils.isEmpty(patientIdOption) || patientIdOption.equals("helper_text")) {
            edtSearch.setVisibility(View.GONE);
        } else if (patientIdOption.equals("auto_populate")) {
            // The ID is taken in priority order: the intent extra, then the logged-in patient's
            // "id" field, then the intent's username.
            String patientId = getIntent().getStringExtra("ralbelor.PatientId");
            if (TextUtils.isEmpty(patientId)) {
                patientId = UserInfo.getPatientField("id");
                if (TextUtils.isEmpty(patientId))
                    patientId = getIntent().getStringExtra("ralbelor.Username");
            }

            Bundle bundle = new Bundle();
            bundle.putString("ralbelor.PatientId", patientId);
            // The facility is attached only under auto-selection. The view-only path of
            // startQuestionnaireForm otherwise falls back to mFacilityId, which is still 0 at this
            // point.
            if (UserInfo.getUserLoggedIn().isAutoSelectFacility() && procedureModel.facilityId > 0)
                bundle.putInt("ralbelor.FacilityId", procedureModel.facilityId);

            startQuestionnaireForm(bundle);

            finish();
            return;
        } else if (patientIdOption.equals("search_only")) {
            ((View) edtId.getParent()).setVisibility(View.GONE);
        }

        // With auto-selection the facility is fixed and the spinner row is hidden, so
        // onItemSelected is never wired and cannot change mFacilityId.
        if (UserInfo.getUserLoggedIn().isAutoSelectFacility() && procedureModel.facilityId > 0) {
            mFacilityId = procedureModel.facilityId;
            ((View) spnFacility.getParent()).setVisibility(View.GONE);
        } else {
            List<Facility> facilities = new ArrayList<>();
            // Row 0 is a placeholder with id 0, which onClick treats as no facility chosen.
            facilities.add(new Facility(0, getString(R.string.procedure_runner_no_facility_selected)));
            facilities.addAll(UserFacility.getFacilities(getIntent().getIntExtra("ralbelor.UserId", 0)));

            int index = 0;
            // The preferred facility comes from the intent extra first, then from the one stored
            // by ActivityUtil; values of zero or below mean none.
            int facilityId = getIntent().getIntExtra("ralbelor.FacilityId", -1);
            if (facilityId <= 0)
                facilityId = ActivityUtil.getFacilityId(this);

            if (facilityId > 0) {
                mFacilityId = facilityId;

                for (int i = 0; i < facilities.size(); i++) {
                    Facility facility = facilities.get(i);
                    if (facility.getFacilityId() == mFacilityId) {
                        index = i;
                        break;
                    }
                }
            }

            // Falls back to the first real facility when nothing matched or none was given.
            // Example: rows [placeholder, 12, 30] with stored id 99 give index 1 and mFacilityId
            // 12. With only the placeholder, index stays 0 and mFacilityId becomes 0.
            if (index == 0 && facilities.size() > 1)
                index = 1;

            mFacilityId = facilities.get(index).getFacilityId();
            spnFacility.setAdapter(new FacilityAdapter(this, facilities));
            // mFacilityId is already set above, so when the listener reports this initial
            // selection it reassigns the same id.
            spnFacility.setSelection(index);
            spnFacility.setOnItemSelectedListener(this);
        }

        findViewById(R.id.imgScan).setOnClickListener(this);
        findViewById(R.id.imgGenerateId).setOnClickListener(this);

        setActionBarTitle(procedureModel.getTitle());

        edtId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION isolates the action bits, so the keyboard's Go key
                // behaves like pressing start.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO) {
                    onClick(btnStart);
                    return true;
                }
                return false;
            }
        });

        //Pre Populate PatientId from Bundle
        String patientId = getIntent().getStringExtra("ralbelor.PatientId");
        if (patientId != null) {
            edtId.setText(patientId);
        }

        // A supplied ID makes search unnecessary. An empty-string extra clears the field but keeps
        // search visible.
        if (!TextUtils.isEmpty(patientId)) {
            edtSearch.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Facility Select", StartQuestionnaireActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any ID check still running when the activity is destroyed and drops the
        // reference to it.
        if (checkIdTask != null) {
            checkIdTask.cancel(true);
            checkIdTask = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                // The search result's extras become the questionnaire arguments, with the facility
                // used for the search added. View-only mode reads "ralbelor.internalId" from them
                // to build the URL.
                Bundle bundle = data.getExtras();
                bundle.putInt("ralbelor.FacilityId", mFacilityId);
                startQuestionnaireForm(bundle);
            }
        } else if (requestCode == REQUEST_CODE_QUESTIONNAIRE) {
            // This screen closes whenever the questionnaire returns. RESULT_OK is forwarded only
            // when the questionnaire returned OK together with data.
            if (resultCode == Activity.RESULT_OK && data != null)
                setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgGenerateId:
                // The generated ID is upper-cased, and the field is made unfocusable so the value
                // is not edited afterwards.
                edtId.setText(ActivityUtil.getLocalPatientId(this).toUpperCase(Locale.ENGLISH));
                edtId.setFocusable(false);
                break;

            case R.id.imgScan:
                barcodeLauncher.launch(new ScanOptions());
                break;

            case R.id.procedure_begin:
                String id = edtId.getText().toString().trim();

                // Checks run in order: empty ID, then missing facility, then a server uniqueness
                // check only when isNeedCheckId is true and a network connection exists. In every
                // other case the questionnaire starts directly.
                if (id.isEmpty()) {
                    Toast.makeText(this, R.string.procedure_runner_patient_id_toast, Toast.LENGTH_SHORT).show();
                } else if (mFacilityId == 0) {
                    Toast.makeText(this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
                } else {
                    if (isNeedCheckId() && NetworkUtil.hasNetConnectivity(this)) {
                        checkIdTask = new CheckIdTask(this, id);
                        checkIdTask.executeInParallel();
                    } else {
                        ActivityUtil.hideKeyboard(this, edtId);
                        onStartQuestionnaire();
                    }
                }
        }
    }

    private void onStartQuestionnaire() {
        String patientId = edtId.getText().toString().trim();
        //Encode PatientId
        patientId = patientId.replace(" ", "");
        patientId = patientId.toUpperCase(Locale.ENGLISH);

        Bundle bundle = new Bundle();
        bundle.putString("ralbelor.PatientId", patientId);
        bundle.putInt("ralbelor.FacilityId", mFacilityId);

        startQuestionnaireForm(bundle);
    }

    private void startQuestionnaireForm(Bundle bundle) {
        // View-only procedures open a patient page in ExternalQuestionnaireActivity and finish
        // this screen. Other procedures launch QuestionnaireActivity for a result.
        if (procedureModel.viewOnly) {
            User user = UserInfo.getUserLoggedIn();
            String urlPart = "%sm/home/mobileLogin/patients/view/%s/%s";
            int facilityId = bundle.getInt("ralbelor.FacilityId", mFacilityId);
            // An org identifier adds a path segment after "m/". Example: with customer base B,
            // facility 5 and internal id 9, no org gives B +
            // "m/home/mobileLogin/patients/view/5/9". A missing internal id formats as 0.
            String url = TextUtils.isEmpty(user.orgIdentifier) ?
                    String.format(urlPart, ActivityUtil.getCustomerUrl(this), facilityId, bundle.getInt("ralbelor.internalId")) :
                    String.format("%sm/%s/home/mobileLogin/patients/view/%s/%s", ActivityUtil.getCustomerUrl(this), user.orgIdentifier, facilityId, bundle.getInt("ralbelor.internalId"));
            Intent intent = new Intent(StartQuestionnaireActivity.this, ExternalQuestionnaireActivity.class);
            intent.putExtra("external_link", url);
            intent.putExtra("title", procedureModel.title);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(StartQuestionnaireActivity.this, QuestionnaireActivity.class);

            // The launching intent's extras are copied first and the given bundle second, so its
            // patient and facility values override keys with the same names.
            Bundle argumentsBundle = getIntent().getExtras();
            if (argumentsBundle != null)
                intent.putExtras(argumentsBundle);

            if (bundle != null)
                intent.putExtras(bundle);

            startActivityForResult(intent, REQUEST_CODE_QUESTIONNAIRE);
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A toast appears only when a real facility is replaced by the placeholder, not when the
        // placeholder is selected first.
        boolean hasFacility = mFacilityId != 0;
        mFacilityId = ((Facility) parent.getItemAtPosition(position)).getFacilityId();
        if (hasFacility && mFacilityId == 0)
            Toast.makeText(this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (mFacilityId != 0)
            Toast.makeText(this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
        // Losing the selection resets the facility to 0, so start refuses until a facility is
        // chosen again.
        mFacilityId = 0;
    }

    /**
     * Posts the entered ID to "api/check_id_unique" through ApiTask, showing the checking_id
     * message while it runs. The questionnaire starts only when success and data.is_valid are both
     * true. A false is_valid or missing data shows the duplicate-ID dialog, and a false success
     * shows a generic error.
     */
    private class CheckIdTask extends ApiTask {
        private String id;

        public CheckIdTask(Activity activity, String id) {
            super(activity, activity.getString(R.string.checking_id));
            this.id = id;
        }

        @Override
        protected String getApiLink() {
            return "api/check_id_unique";
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            // Adds to the parameter list returned by ApiTask instead of building a new one.
            ArrayList<NameValuePair> nameValuePairs = super.getParams();
            nameValuePairs.add(new BasicNameValuePair("id", id));
            return nameValuePairs;
        }

        @Override
        protected void onSuccess(JSONObject jObject) {
            if (jObject.optBoolean("success")) {
                JSONObject data = jObject.optJSONObject("data");
                boolean isValid = data != null && data.optBoolean("is_valid");
                if (isValid)
                    StartQuestionnaireActivity.this.onStartQuestionnaire();
                else
                    showNotifyIdExist();
            } else {
                showError();
            }
        }
    }

    private void showError() {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, null)
                .setMessage(R.string.unknown_error)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Not cancelable, so the user must dismiss it with OK.
     */
    private void showNotifyIdExist() {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, null)
                .setMessage(R.string.id_exist)
                .setCancelable(false)
                .create()
                .show();
    }

    private boolean isNeedCheckId() {
        return false;
    }
}
