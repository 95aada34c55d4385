/*
 * Hosts the questionnaire form on the referral screen, with no changes to the form itself.
 */
package com.ralbelor.fragment;

import android.os.Bundle;

import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;

/**
 * The questionnaire form as the referral screen hosts it.
 */
public class ReferralQuestionnaireFragment extends QuestionnaireFragment {

    public static ReferralQuestionnaireFragment newInstance(Bundle arguments) {
        ReferralQuestionnaireFragment fragment = new ReferralQuestionnaireFragment();
        // The bundle is set as given, so the caller supplies every argument the form reads.
        fragment.setArguments(arguments);
        return fragment;
    }
}
