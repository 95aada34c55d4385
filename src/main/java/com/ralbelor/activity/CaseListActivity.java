/*
 * Shows a patient's cases, either as the native case list or, when SHOW_WEB_VIEW is set, as a web
 * page fragment. The screen title is built from the patient name and identifier extras.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralbelor.R;
import com.ralbelor.fragment.CaseListFragment;
import com.ralbelor.fragment.ViewCaseFragment;

public class CaseListActivity extends BaseActivity {
    public static final String SHOW_WEB_VIEW = "show_web_view";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_list);

        Intent intent = getIntent();
        if (intent.getBooleanExtra(SHOW_WEB_VIEW, false)) {
            loadWebView();
        } else {
            // commitAllowingStateLoss places the fragment even if state has already been saved, at
            // the cost of this transaction not surviving a restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fltContainer,
                            CaseListFragment.newInstance(getIntent().getLongExtra("patient_id", 0),
                                    getIntent().getStringExtra("patient_identifier")))
                    .commitAllowingStateLoss();
        }

        String patientName = intent.getStringExtra("patient_name");
        String patientIdentifier = intent.getStringExtra("patient_identifier");
        // Example: name "A" and identifier "P7" give "A - P7", only an identifier gives "P7", and
        // neither gives an empty title.
        String title = "";
        if (!TextUtils.isEmpty(patientName)) {
            title += patientName;
        }
        if (!TextUtils.isEmpty(patientIdentifier)) {
            if (!title.isEmpty()) {
                title += " - ";
            }
            title += patientIdentifier;
        }
        setActionBarTitle(title);
    }

    /**
     * Missing id extras default to 0, which fails the checks. Facility 3 and patient 12 give
     * "patients/view/3/12"; facility 3 with no patient id and identifier "P7" gives
     * "patients/view/3/P7". Without a facility, the path is "home/patient".
     */
    public void loadWebView() {
        Intent intent = getIntent();
        long patientId = intent.getLongExtra("patient_id", 0);
        int facilityId = intent.getIntExtra("facility_id", 0);
        String patientIdentifier = intent.getStringExtra("patient_identifier");
        String urlPath;
        if (facilityId > 0 && patientId > 0) {
            urlPath = String.format("patients/view/%s/%s", facilityId, patientId);
        } else if (facilityId > 0 && !TextUtils.isEmpty(patientIdentifier)){
            urlPath = String.format("patients/view/%s/%s", facilityId, patientIdentifier);
        } else {
            urlPath = "home/patient";
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fltContainer, ViewCaseFragment.newInstance(urlPath))
                .commitAllowingStateLoss();
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
