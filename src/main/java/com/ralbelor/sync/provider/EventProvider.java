/*
 * Binds the shared TableProvider queries, writes and transactional batches to the table "Event";
 * the path of CONTENT_URI names the same table.
 */
package com.ralbelor.sync.provider;

import android.net.Uri;

/**
 * The Event table (db.model.Event) for sync.helper.EventSyncHelper.
 */
public class EventProvider extends TableProvider {
    private static final String AUTHORITY = "com.ralbelor.dermutopia.provider.EventProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Event");

    @Override
    protected String getTable() {
        return "Event";
    }
}
