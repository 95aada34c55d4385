/*
 * Shows a ViewCaseFragment for the "url" extra, or redirects to LoginActivity when no user is
 * logged in. On first creation it marks the notification named by the "id" extra as read. On back
 * it broadcasts "back_to_home" locally unless the intent sets back_to_home to false.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.fragment.ViewCaseFragment;

public class ViewCaseActivity extends BaseActivity {
    public static final String BUNDLE_KEY_NOTIFICATION_ID = "id";
    public static final String BUNDLE_KEY_URL = "url";
    public static final String BUNDLE_KEY_BACK_TO_HOME = "back_to_home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_case);

        if (!UserInfo.isUserLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            String notificationId = getIntent().getStringExtra(BUNDLE_KEY_NOTIFICATION_ID);
            if (notificationId != null)
                ClickApplication.getInstance().markReadNotification(notificationId, "");

            ViewCaseFragment fragment = ViewCaseFragment.newInstance(getIntent().getStringExtra(BUNDLE_KEY_URL));
            getSupportFragmentManager().beginTransaction().replace(R.id.fltContainer, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle("");
    }

    @Override
    public void onBackPressed() {
        // The extra defaults to true, so the broadcast is sent unless the caller opts out. It goes
        // out before the activity is popped.
        if (getIntent().getBooleanExtra(BUNDLE_KEY_BACK_TO_HOME, true)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("back_to_home"));
        }
        super.onBackPressed();
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_view_case;
    }
}
