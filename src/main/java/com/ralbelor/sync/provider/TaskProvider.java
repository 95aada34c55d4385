/*
 * Binds TableProvider's queries, writes and all-or-nothing batches to Task.TABLE_NAME; CONTENT_URI
 * ends with that same name, so its path and getTable agree.
 */
package com.ralbelor.sync.provider;

import android.net.Uri;

import com.ralbelor.db.model.Task;

/**
 * The Task table (db.model.Task) for sync.helper.TaskSyncHelper.
 */
public class TaskProvider extends TableProvider {
    private static final String AUTHORITY = "com.ralbelor.dermutopia.provider.TaskProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Task.TABLE_NAME);

    @Override
    protected String getTable() {
        return Task.TABLE_NAME;
    }
}
