/*
 * Hosts the referral variant of the questionnaire: it builds its fragment from the launching
 * intent's extras, closes directly on back, and uses the close-style action bar.
 */
package com.ralbelor.activity;

import com.ralbelor.R;
import com.ralbelor.fragment.ReferralQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;

public class ReferralQuestionnaireActivity extends QuestionnaireActivity {
    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return ReferralQuestionnaireFragment.newInstance(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_close;
    }
}
