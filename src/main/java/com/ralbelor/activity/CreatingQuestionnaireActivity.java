package com.ralbelor.activity;

import com.ralbelor.fragment.questionnaire.CreatingQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;

/**
 * The form of one row of a table question (TableHeaderElement, request 6409). When the row's
 * questionnaire is saved, CreatingQuestionnaireFragment finishes this activity with RESULT_OK and
 * the row's local questionnaire id in "QUESTIONNAIRE_ID_EXTRA_KEY".
 */
public class CreatingQuestionnaireActivity extends QuestionnaireActivity {

    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return CreatingQuestionnaireFragment.newInstance(getIntent().getExtras());
    }
}
