/*
 * Tracks one series search in the SeriesQuestion table: its name, current page and sync state,
 * looked up again by search id.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

@Table(name = "SeriesQuestion")
public class SeriesQuestion extends Model {
    /**
     * Allowed values for syncStatus; new questions start at SYNC_STATUS_NOT_SYNC_YET.
     */
    public static final int SYNC_STATUS_DONE = 2;
    public static final int SYNC_STATUS_IN_PROGRESS = 1;
    public static final int SYNC_STATUS_NOT_SYNC_YET = 0;

    @Column(name = "name")
    public String name;

    @Column(name = "page")
    public int page;

    @Column(name = "sync_status")
    public int syncStatus;

    @Column(name = "search_id")
    public int searchId;

    @Column(name = "updated_at")
    public long updatedAt;

    public SeriesQuestion() {
    }

    /**
     * A new question starts on page 1 and unsynced; updatedAt stays 0 until set.
     */
    public SeriesQuestion(String name, int searchId) {
        this.name = name;
        this.searchId = searchId;
        page = 1;
        syncStatus = SYNC_STATUS_NOT_SYNC_YET;
    }

    /**
     * No ordering, so with several rows for one search id, SQLite decides which one comes back;
     * null when none exist.
     */
    public static SeriesQuestion getBySearchId(int searchId) {
        From selection = new Select().from(SeriesQuestion.class)
                .where("search_id = ?", searchId);
        return selection.executeSingle();
    }
}
