/*
 * Shows the same HelpFragment pages in R.id.help_container, titled with R.string.help and using
 * the questionnaire screens' action bar layout.
 */
package com.ralbelor.activity;

import android.os.Bundle;

import com.ralbelor.R;
import com.ralbelor.fragment.HelpFragment;

/**
 * Help from the login screen: the same pages as the Help tab (about, FAQ, contact).
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // On first creation only: after a recreation the fragment manager restores the
        // HelpFragment, and adding another here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.help_container, new HelpFragment())
                    .commit();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.help));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
