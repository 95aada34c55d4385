package com.ralbelor.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.ralbelor.R;
import com.ralbelor.fragment.ViewCaseFragment;

/**
 * The portal's page to pay an invoice. Extras: "url" (relative, e.g. "/invoices/pay/42") and
 * NEED_SHOW_ALERT (default true): when a submission raised the invoice, an alert first says that
 * a payment is required; a payment link the user opened needs no such alert.
 */
public class PaymentActivity extends BaseActivity {
    public static final String URL = "url";
    public static final String NEED_SHOW_ALERT = "NEED_SHOW_ALERT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.payment_container, ViewCaseFragment.newInstance(getIntent().getStringExtra(URL)))
                    .commit();
            if (getIntent().getBooleanExtra(NEED_SHOW_ALERT, true)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.screens_payment_required_title)
                        .setMessage(R.string.screens_payment_required_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.screens_payment_title));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
