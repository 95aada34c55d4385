package com.ralbelor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;

/**
 * Sets the customer id: the organisation's id, which the next sign-in resolves to its server, or
 * the address of a server in the form IPv4:port. A changed id is stored without a server URL; the
 * next sync (auth/SynchronizeTask) finds and stores the URL again.
 */
public class CustomerIdActivity extends BaseActivity {
    private EditText edtCustomerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_id);
        edtCustomerId = findViewById(R.id.customerId_edtCustomerId);
        String customerId = ActivityUtil.getCustomerId(this);
        edtCustomerId.setText(customerId);
        edtCustomerId.setSelection(edtCustomerId.getText().length());
        findViewById(R.id.customerId_btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        String customerId = edtCustomerId.getText().toString().trim();
        if (TextUtils.isEmpty(customerId)) {
            edtCustomerId.setError(getString(R.string.screens_customer_id_empty));
            edtCustomerId.requestFocus();
            return;
        }
        if (!customerId.equals(ActivityUtil.getCustomerId(this))) {
            ActivityUtil.setCustomerId(this, customerId, null);
        }
        finish();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.screens_customer_id_title));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
