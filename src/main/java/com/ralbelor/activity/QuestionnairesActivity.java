package com.ralbelor.activity;

import android.os.Bundle;

import com.ralbelor.R;
import com.ralbelor.fragment.QuestionnairesFragment;

/**
 * Picks a questionnaire to fill for the patient in the extras ("ralbelor.PatientId",
 * "ralbelor.FacilityId", "ralbelor.CaseId"). The list is QuestionnairesFragment; opening a form
 * through QuestionnaireHelper carries these extras over and finishes this activity.
 */
public class QuestionnairesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaires);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.questionnairesActivity_container, new QuestionnairesFragment())
                    .commit();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.screens_choose_questionnaire));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
