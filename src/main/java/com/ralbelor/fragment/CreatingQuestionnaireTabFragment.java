package com.ralbelor.fragment;

import android.os.Bundle;
import android.view.View;

import com.ralbelor.R;

/**
 * A tab of a table row's form. The row is saved with its parent form, so it has no draft.
 */
public class CreatingQuestionnaireTabFragment extends QuestionnaireTabFragment {

    public static CreatingQuestionnaireTabFragment newInstance(String name, int position, boolean showNavigation, boolean isUploadOnly) {
        CreatingQuestionnaireTabFragment fragment = new CreatingQuestionnaireTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString(QUESTIONNAIRE_TAB_KEY, name);
        bundle.putInt(QUESTIONNAIRE_TAB_POSITION, position);
        bundle.putBoolean(QUESTIONNAIRE_TAB_SHOW_NAVIGATION, showNavigation);
        bundle.putBoolean(QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON, isUploadOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View setupControlButton(View layoutRoot) {
        View doneLayout = super.setupControlButton(layoutRoot);
        layoutRoot.findViewById(R.id.procedure_done_draft).setVisibility(View.GONE);
        return doneLayout;
    }
}
