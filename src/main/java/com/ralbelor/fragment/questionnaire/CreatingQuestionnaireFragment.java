/*
 * Questionnaire variant used when creating an entry. It supplies creation-mode tab pages and, once
 * an upload is created, returns an OK result and closes the activities involved. getExitMessage
 * picks the form's exit prompt.
 */
package com.ralbelor.fragment.questionnaire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.fragment.CreatingQuestionnaireTabFragment;
import com.ralbelor.fragment.QuestionnaireTabFragment;
import com.ralbelor.model.CommonModelClass;

public class CreatingQuestionnaireFragment extends QuestionnaireFragment {
    public static CreatingQuestionnaireFragment newInstance(Bundle args) {
        CreatingQuestionnaireFragment fragment = new CreatingQuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected QuestionnaireTabFragment getTabFragment(String name, int position, boolean showNextButton) {
        // Forwards the inherited isUploadOnly flag so every tab page gets the same mode.
        return CreatingQuestionnaireTabFragment.newInstance(name, position, showNextButton, isUploadOnly);
    }

    @Override
    protected void onUploadCreated(long questionnaireId) {
        Intent intent = new Intent();
        // The ID extra is added only when a questionnaire is loaded and parentProcedureModelId is
        // positive. Otherwise the caller gets RESULT_OK with an empty intent.
        if (mQuestionnaire != null && parentProcedureModelId > 0) {
            intent.putExtra("QUESTIONNAIRE_ID_EXTRA_KEY", mQuestionnaire.getId().longValue());
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        // Also finishes the activity stored in the CommonModelClass singleton, unless it is a
        // BaseHomeActivity, so the home screen stays open.
        Activity resultActivity = CommonModelClass.getSingletonObject().getbaseActivity();
        if (resultActivity != null && !(resultActivity instanceof BaseHomeActivity)) {
            resultActivity.finish();
        }
    }

    @Override
    protected int getExitMessage() {
        return R.string.notify_exit_medication_form;
    }
}
