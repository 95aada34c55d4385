package com.ralbelor.fragment;

import android.view.View;

import com.ralbelor.R;

/**
 * A tab of the user's profile form. A profile is saved or left as it is: it has no draft and
 * nothing to discard.
 */
public class ProfileQuestionnaireTabFragment extends QuestionnaireTabFragment {

    public static ProfileQuestionnaireTabFragment newInstance(String name, int position, boolean showNavigation, boolean isUploadOnly) {
        ProfileQuestionnaireTabFragment fragment = new ProfileQuestionnaireTabFragment();
        fragment.setArguments(QuestionnaireTabFragment.newInstance(name, position, showNavigation, isUploadOnly, false).getArguments());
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
