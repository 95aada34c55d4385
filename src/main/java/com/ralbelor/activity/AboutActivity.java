/*
 * Shows the app name and version above the contact page in a WebViewFragment, whose URL is built
 * from the customer id and the contact path.
 */
package com.ralbelor.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.fragment.WebViewFragment;
import com.ralbelor.util.ActivityUtil;

/**
 * The login screen's contact button: the app's name and version, and the contact page.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tvVersion = findViewById(R.id.about_tvVersion);
        tvVersion.setText(getString(R.string.screens_about_version, getString(R.string.app_name), ActivityUtil.getVersion(this)));
        // Only on a first start: after a recreation the fragment manager restores the existing
        // fragment, and replacing it would reload the page.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.about_container, WebViewFragment.newInstance(getString(R.string.url_format, ActivityUtil.getCustomerId(this), getString(R.string.contact_url))))
                    .commit();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.login_contact));
    }

    @Override
    protected int getActionBarLayout() {
        // Uses the questionnaire screen's action bar layout, with the contact label set as its
        // title.
        return R.layout.actionbar_questionnaire;
    }
}
