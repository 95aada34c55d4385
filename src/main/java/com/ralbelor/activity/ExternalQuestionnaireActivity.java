package com.ralbelor.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.fragment.BaseWebFragment;
import com.ralbelor.fragment.ExternalQuestionnaireFragment;

/**
 * A questionnaire that is a web page. Extras: "external_link" (a full URL or a portal path),
 * "title", and KEEP_USER_AGENT (default false). Subclasses put their own page into R.id.container
 * by overriding initFragment.
 */
public class ExternalQuestionnaireActivity extends BaseActivity {
    public static final String KEEP_USER_AGENT = "KEEP_USER_AGENT";
    public static final String EXTERNAL_LINK = "external_link";
    public static final String TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_questionnaire);
        // After a recreation the fragment manager restores the page.
        if (savedInstanceState == null) {
            initFragment();
        }
    }

    protected void initFragment() {
        Fragment fragment = ExternalQuestionnaireFragment.newInstance(getIntent().getStringExtra(EXTERNAL_LINK),
                getIntent().getBooleanExtra(KEEP_USER_AGENT, false));
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getIntent().getStringExtra(TITLE));
    }

    /**
     * Back goes back through the pages of the questionnaire first.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseWebFragment && ((BaseWebFragment) fragment).back()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
