package com.ralbelor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.fragment.HomeFragment;

import java.util.List;

/**
 * Home screen built on BaseHomeActivity that keeps a notification badge in the custom action bar
 * up to date and reacts to local broadcasts. Three receivers are registered in onCreate and
 * unregistered in onDestroy: badge counts refresh the badge, payment requests open
 * PaymentActivity, and case submissions are received but ignored. initActionBar finds the badge
 * view and seeds it from UserInfo, and the tab list adds a help tab and swaps in HomeFragment for
 * the "home" tab.
 */
public class HomeActivity extends BaseHomeActivity {
    private TextView tvBadgeCount;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing count defaults to 0, which hides the badge.
            int count = intent.getIntExtra(ClickApplication.BUNDLE_KEY_BADGE_COUNT, 0);
            updateBadgeView(count);
        }
    };

    private BroadcastReceiver paymentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing invoice id, and such broadcasts are ignored; for example, id 42
            // opens PaymentActivity with url "/invoices/pay/42".
            int invoiceId = intent.getIntExtra("invoice_id", -1);
            if (invoiceId != -1) {
                Intent paymentIntent = new Intent(HomeActivity.this, PaymentActivity.class);
                paymentIntent.putExtra("url", "/invoices/pay/" + invoiceId);
                startActivity(paymentIntent);
            }
        }
    };
    /**
     * Registered so "case_submitted" broadcasts are received, but they currently do nothing.
     */
    private BroadcastReceiver caseSubmittedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerNotification();
        // Local broadcasts stay inside this app process; each registration is paired with an
        // unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(ClickApplication.ACTION_UPDATE_BADGE_COUNT));
        LocalBroadcastManager.getInstance(this).registerReceiver(paymentBroadcastReceiver,
                new IntentFilter("payment_required"));
        LocalBroadcastManager.getInstance(this).registerReceiver(caseSubmittedBroadcastReceiver,
                new IntentFilter("case_submitted"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering all three receivers keeps them from outliving this activity and updating
        // views that are gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(caseSubmittedBroadcastReceiver);
    }

    @Override
    protected boolean enableBiometricAuth() {
        return false;
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        actionBar.getCustomView().findViewById(R.id.imgNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the launching intent so its extras and flags carry over to
                // NotificationActivity.
                Intent intent = new Intent(getIntent());
                intent.setClass(HomeActivity.this, NotificationActivity.class);
                startActivity(intent);
            }
        });
        // The badge view is looked up here, so badge updates depend on initActionBar having run
        // first.
        tvBadgeCount = actionBar.getCustomView().findViewById(R.id.tvBadgeCount);
        updateBadgeView(UserInfo.getBadgeCount());
    }

    private void updateBadgeView(int count) {
        // Zero or negative counts hide the badge; for example, 3 shows "3".
        if (count > 0) {
            tvBadgeCount.setText(String.valueOf(count));
            tvBadgeCount.setVisibility(View.VISIBLE);
        } else {
            tvBadgeCount.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isShowUploadTab() {
        return false;
    }

    @Override
    protected List<TabInfo> getTabs() {
        // The help tab is appended after the base class's tabs.
        List<TabInfo> tabs = super.getTabs();
        tabs.add(getTabById("help"));
        return tabs;
    }

    @Override
    protected TabInfo getTabById(String tabId) {
        // The match ignores case, so "Home" and "HOME" both get HomeFragment; every other id goes
        // to the base class.
        if (tabId.equalsIgnoreCase("home")) {
            return new TabInfo("Home", getString(R.string.main_home), R.drawable.selector_tab_home, HomeFragment.class);
        }
        return super.getTabById(tabId);
    }
}
