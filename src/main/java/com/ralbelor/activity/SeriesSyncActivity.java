/*
 * Shows one row per series question of a procedure, with its sync status and last update time.
 * Each row lets the user restart that question's sync, and rows refresh as sync progress is
 * broadcast. onCreate builds the rows from the procedure id in the intent and registers a local
 * receiver for "series_sync_updated"; onDestroy unregisters it. Each row is tagged with its search
 * id, so updateData can find the row a broadcast names and reread that question from storage. The
 * reset button deletes the question's stored options, resets its status and page, saves it, and
 * enqueues SeriesSyncService work for that search id.
 */
package com.ralbelor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.service.SeriesSyncService;
import com.ralbelor.util.DateUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SeriesSyncActivity extends BaseActivity {
    @BindView(R.id.container) LinearLayout container;
    /**
     * A broadcast without search_id yields -1, which only updates a row tagged -1.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int searchId = intent.getIntExtra("search_id", -1);
                updateData(searchId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_sync);
        ButterKnife.bind(this);

        long qxId = getIntent().getLongExtra("procedure_id", -1);
        loadQuestions(qxId);

        // Registered after the rows are built, so every update finds an already-filled container.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("series_sync_updated"));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to match the registration in onCreate, before the base class tears
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void loadQuestions(long qxId) {
        // An unknown procedure, including the -1 default, returns early and leaves the container
        // as inflated.
        ProcedureModel procedureModel = ProcedureModel.getById((int) qxId);
        if (procedureModel == null)
            return;

        // Any exception, such as a missing JSON key, stops building the remaining rows. Rows added
        // before it stay on screen, and the exception is logged and reported to Crashlytics.
        try {
            List<JSONObject> questions = procedureModel.getSeriesV2Questions();
            container.removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(this);

            for (JSONObject jq : questions) {
                int searchId = jq.getJSONObject("data_table").getInt("search_id");
                String text = jq.getString("question");
                SeriesQuestion question = SeriesQuestion.getBySearchId(searchId);

                // Questions without a local SeriesQuestion record get no row.
                if (question == null)
                    continue;

                View v = layoutInflater.inflate(R.layout.item_series_sync, container, false);
                TextView tvTitle = v.findViewById(com.ralbelor.dermutopia.R.id.tvTitle);
                TextView tvStatus = v.findViewById(R.id.tvStatus);
                TextView tvUpdatedAt = v.findViewById(R.id.tvUpdatedAt);

                View btnReset = v.findViewById(R.id.btnReset);
                // The listener keeps the question and searchId of its own row. It shows
                // "Syncing..." at once, and later broadcasts replace that text through updateData.
                btnReset.setOnClickListener(btnResetView -> {
                    SeriesOption.deleteBySearchId(question.searchId);
                    question.syncStatus = SeriesQuestion.SYNC_STATUS_NOT_SYNC_YET;
                    question.page = 1;
                    question.save();
                    tvStatus.setText("Syncing...");
                    Intent intent = new Intent(ClickApplication.getInstance(), SeriesSyncService.class);
                    intent.putExtra("search_id", searchId);
                    SeriesSyncService.enqueueWork(ClickApplication.getInstance(), intent);
                });

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                container.addView(v, layoutParams);

                // The tag is boxed as an Integer; updateData casts every child's tag back to int,
                // so each child of container needs one.
                v.setTag(searchId);
                tvTitle.setText(text);
                // A finished question shows "Sync completed"; otherwise the current page appears,
                // e.g. page 3 gives "Syncing... page 3".
                tvStatus.setText(question.syncStatus == SeriesQuestion.SYNC_STATUS_DONE ? "Sync completed" : "Syncing... page " + question.page);
                long updatedAt = question.updatedAt;
                // updatedAt is treated as epoch milliseconds and shown as the time followed by the
                // app's date format.
                String updatedAtText = DateUtil.dateToString(new Date(updatedAt), "HH:mm:ss " + ClickApplication.getDateFormat());
                tvUpdatedAt.setText(String.format("Updated at: %s", updatedAtText));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Scans the rows in order and stops at the first tag equal to searchId; no match changes
     * nothing. The status is reread from storage rather than taken from the broadcast.
     */
    private void updateData(int searchId) {
        for (int i = 0, total = container.getChildCount(); i < total; i++) {
            View itemView = container.getChildAt(i);
            int tag = (int) itemView.getTag();
            if (tag != searchId)
                continue;

            SeriesQuestion question = SeriesQuestion.getBySearchId(searchId);
            TextView tvStatus = itemView.findViewById(R.id.tvStatus);
            TextView tvUpdatedAt = itemView.findViewById(R.id.tvUpdatedAt);
            tvStatus.setText(question.syncStatus == SeriesQuestion.SYNC_STATUS_DONE ? "Sync completed" : "Syncing... page " + question.page);
            long updatedAt = question.updatedAt;
            String updatedAtText = DateUtil.dateToString(new Date(updatedAt), "HH:mm:ss " + ClickApplication.getDateFormat());
            tvUpdatedAt.setText(String.format("Updated at: %s", updatedAtText));

            break;
        }
    }
}
