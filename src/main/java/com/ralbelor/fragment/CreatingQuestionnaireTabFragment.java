package com.ralbelor.fragment;

import android.view.View;

import com.ralbelor.R;

/**
 * A tab of a table row's form. The row is saved with its parent form, so it has no draft.
 */
public class CreatingQuestionnaireTabFragment extends QuestionnaireTabFragment {

    public static CreatingQuestionnaireTabFragment newInstance(String name, int position, boolean showNavigation, boolean isUploadOnly) {
        CreatingQuestionnaireTabFragment fragment = new CreatingQuestionnaireTabFragment();
        fragment.setArguments(QuestionnaireTabFragment.newInstance(name, position, showNavigation, isUploadOnly, false).getArguments());
        return fragment;
    }

    @Override
    protected View setupControlButton(View layoutRoot) {
        View doneLayout = super.setupControlButton(layoutRoot);
        layoutRoot.findViewById(R.id.procedure_done_draft).setVisibility(View.GONE);
        return doneLayout;
    }
}
