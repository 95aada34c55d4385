/*
 * A questionnaire screen that shows the new-user profile fragment in place of the default one.
 * When AUTO_CLOSE is true or absent, it hides the back image in the action bar. Back presses close
 * the screen directly instead of going to the fragment.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.ImageView;

import com.ralbelor.dermutopia.R;
import com.ralbelor.fragment.NewUserProfileQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;

public class ProfileQuestionnaireActivity extends QuestionnaireActivity {
    public static final String AUTO_CLOSE = "auto_close";

    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return NewUserProfileQuestionnaireFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        // The default is true, so the back image is hidden unless the caller passes false.
        if (!getIntent().getBooleanExtra(AUTO_CLOSE, true)) {
            return;
        }

        ImageView imgBack = actionBar.getCustomView().findViewById(R.id.imgBack);
        if (imgBack != null) {
            imgBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the parent's behaviour of passing back presses to the fragment.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
