package com.ralbelor.fragment;

import android.os.Bundle;
import android.view.View;

import com.ralbelor.R;

/**
 * A tab of the user's profile form. A profile is saved or left as it is: it has no draft and
 * nothing to discard.
 */
public class ProfileQuestionnaireTabFragment extends QuestionnaireTabFragment {

    public static ProfileQuestionnaireTabFragment newInstance(String name, int position, boolean showNavigation, boolean isUploadOnly) {
        ProfileQuestionnaireTabFragment fragment = new ProfileQuestionnaireTabFragment();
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
        layoutRoot.findViewById(R.id.procedure_done_discard).setVisibility(View.GONE);
        return doneLayout;
    }
}
