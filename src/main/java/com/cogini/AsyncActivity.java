package com.cogini;

import com.ralbelor.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that keeps track of the DetachableProgressTasks it started, and detaches those still
 * running when it is destroyed, so that they never show anything on a dead activity.
 */
public abstract class AsyncActivity extends BaseActivity {
    private final List<DetachableProgressTask<?, ?>> tasks = new ArrayList<>();

    public void startAsyncTask(DetachableProgressTask<?, ?> task) {
        tasks.add(task);
    }

    @Override
    protected void onDestroy() {
        for (DetachableProgressTask<?, ?> task : tasks) {
            task.detach();
        }
        tasks.clear();
        super.onDestroy();
    }
}
