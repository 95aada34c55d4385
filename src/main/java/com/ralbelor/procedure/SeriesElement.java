package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drop-down list ("series") whose options lead on to further questions: the sub questions of the
 * chosen option (its "questions", the page's branch pages) are shown right under the list, and
 * they are validated with it. Choosing another option clears the answers given to the previous
 * option's sub questions.
 */
public class SeriesElement extends DropdownElement {
    private final ProcedurePage page;
    private LinearLayout subQuestions;
    private ProcedurePage[] shownPages;

    public SeriesElement(Context context, Procedure procedure, ProcedurePage page, JSONObject question) throws JSONException {
        super(context, procedure, question);
        this.page = page;
    }

    @Override
    protected View createInputView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.createInputView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subQuestions = new LinearLayout(mContext);
        subQuestions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(subQuestions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showSubQuestions();
        return layout;
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void updateView() {
        super.updateView();
        showSubQuestions();
    }

    @Override
    protected void onChoiceChanged() {
        if (shownPages != null) {
            for (ProcedurePage subPage : shownPages) {
                subPage.element.clearAnswers();
                if (subPage.element.isViewActive()) {
                    subPage.element.updateView();
                }
            }
        }
        showSubQuestions();
    }

    /**
     * Shows the branch pages of the option the answer names; none for no option.
     */
    private void showSubQuestions() {
        if (subQuestions == null) {
            return;
        }
        int index = indexOfAnswer();
        ProcedurePage[] pages = index < 0 || page.branchings == null ? null : page.branchings.get(choices[index].getId());
        if (pages == shownPages) {
            return;
        }
        subQuestions.removeAllViews();
        shownPages = pages;
        if (pages == null) {
            return;
        }
        for (ProcedurePage subPage : pages) {
            if (subPage.element.removeInProfile) {
                continue;
            }
            View view = subPage.getView();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            subQuestions.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Fails when the list itself fails or any shown sub question fails; every one of them is
     * checked, so each failing title turns red.
     */
    @Override
    public boolean validate() {
        boolean valid = super.validate();
        if (shownPages != null) {
            for (ProcedurePage subPage : shownPages) {
                if (!subPage.element.isHidden() && !subPage.element.validate()) {
                    valid = false;
                }
            }
        }
        return valid;
    }
}
