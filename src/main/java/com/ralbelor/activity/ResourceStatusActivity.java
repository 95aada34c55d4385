/*
 * Lists the current user's resources in one section per file category, above a progress bar of
 * finished downloads. onCreate builds the sectioned list once and sets the bar's maximum to the
 * user's total resource count. It then starts UpdateTask, which loops every 500 ms so the UI
 * thread can re-read the finished count, until onDestroy cancels it. Tapping a tagged row opens
 * the resource viewer, passing the tag's text as the URL.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.adapter.ResourceAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Resource;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ResourceUtil;
import com.cogini.SeparatedListCursorAdapter;

import java.util.List;

public class ResourceStatusActivity extends BaseActivity {
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mProgressNumber;
    private SeparatedListCursorAdapter mSeparatedListAdapter;
    private String currentUsername;
    private UpdateTask mUpdateTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resource_status);

        mListView = findViewById(R.id.resource_listview);
        mProgressBar = findViewById(R.id.resource_progress);
        mProgressNumber = findViewById(R.id.resource_progress_number);

        mSeparatedListAdapter = new SeparatedListCursorAdapter(this, R.layout.list_header);
        // Tints the progress bar with the app's primary colour.
        mProgressBar.getProgressDrawable().setColorFilter(ResourceUtil.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        currentUsername = UserInfo.getUsername();
        // The maximum is read once here, so resources added later do not change it.
        setMaxValueProgressBar();
        updateListView(true);

        mListView.setAdapter(mSeparatedListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose view has no tag do nothing when tapped.
                if (view.getTag() != null) {
                    Intent intent = new Intent(ResourceStatusActivity.this, ResourceViewerActivity.class);
                    intent.putExtra("INTENT_ACTION_RESOURCE_URL", view.getTag().toString());
                    startActivity(intent);
                }
            }
        });

        mUpdateTask = new UpdateTask();
        // The thread-pool executor keeps this endless loop off AsyncTask's default serial
        // executor, where it would block other tasks queued there.
        mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setActionBarTitle(getString(R.string.resource_status_title));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the sleep. The loop swallows the InterruptedException, sees
        // isCancelled and ends.
        mUpdateTask.cancel(true);
        mUpdateTask = null;
    }

    private void setMaxValueProgressBar() {
        List<Resource> resources = Resource.getByUsername(currentUsername);
        mProgressBar.setMax(resources != null ? resources.size() : 0);
    }

    /**
     * Adds one section per entry of FILE_CATEGORIES, in array order. "pending" and "not download"
     * (case-insensitive) use their own queries, and every other category is queried by name. The
     * list is built once, and only the progress bar is refreshed afterwards.
     */
    private void updateListView(boolean checkSource) {
        String[] categories = IOUtil.FILE_CATEGORIES;
        for (int i = 0; i < categories.length; i++) {
            List<Resource> resources;
            if (categories[i].equalsIgnoreCase("pending")) {
                resources = Resource.getPendingResources(currentUsername);
            } else if (categories[i].equalsIgnoreCase("not download")) {
                resources = Resource.getErrorResources(currentUsername);
            } else {
                resources = Resource.getByCategory(currentUsername, categories[i]);
            }
            ResourceAdapter adapter = new ResourceAdapter(this, resources);
            mSeparatedListAdapter.addSection(categories[i], adapter);
        }
    }

    /**
     * Shows the finished count against the fixed maximum. With 3 of 10 finished, the bar is at 3
     * and the format string receives 3 and 10.
     */
    private void updateProgressBar() {
        int value = Resource.getNumberFinished(currentUsername);

        mProgressBar.setProgress(value);
        mProgressNumber.setText(getString(R.string.filesDownloadedFormat, value, mProgressBar.getMax()));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Sleeps 500 ms and then publishes, repeating until the task is cancelled.
            while (!isCancelled()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }

                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread, where progress bar and text updates have to happen.
            updateProgressBar();
        }

    }
}
