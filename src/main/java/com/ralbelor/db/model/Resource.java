/*
 * Keeps one row per resource file of a user with its download progress, outcome and file details,
 * and offers queries that select rows by name, by user, by status group or by category. Each query
 * filters on the username column, except getByName, and the status groups come from Upload.Status:
 * pending rows are WRITING or INPROGRESS, error rows are ERROR_DELAY or ERROR_STOP, and category
 * listings take only FINISHED rows.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

/**
 * A resource file of a user (login reply "resources"), downloaded by service.DownloadService to
 * IOUtil.getResourceFileByUrl(url). status takes the Upload.Status values: WRITING (queued),
 * INPROGRESS (downloading), FINISHED, ERROR_DELAY (failed; tried again at the next start).
 */
@Table(name = "Resource")
public class Resource extends Model {
    @Column(name = "status")
    public String status;

    @Column(name = "percentage")
    public int percentage;

    /**
     * Why the last download failed.
     */
    @Column(name = "message")
    public String message;

    /**
     * Bytes.
     */
    @Column(name = "size")
    public int size;

    @Column(name = "create_time")
    public Date createTime;

    @Column(name = "end_time")
    public Date endTime;

    /**
     * IOUtil.createNameFromURL(url).
     */
    @Column(name = "name", index = true)
    public String name;

    /**
     * IOUtil.fileNameFromURL(url).
     */
    @Column(name = "file_name")
    public String fileName;

    @Column(name = "url")
    public String url;

    @Column(name = "username")
    public String username;

    /**
     * One of IOUtil.FILE_CATEGORIES.
     */
    @Column(name = "category")
    public String category;

    public Resource() {
    }

    /**
     * Fills every column but does not store the row; the caller must call save() from Model for it
     * to reach the table.
     */
    public Resource(String status, int percentage, String message, int size, Date createTime, Date endTime,
                    String name, String fileName, String url, String username, String category) {
        this.status = status;
        this.percentage = percentage;
        this.message = message;
        this.size = size;
        this.createTime = createTime;
        this.endTime = endTime;
        this.name = name;
        this.fileName = fileName;
        this.url = url;
        this.username = username;
        this.category = category;
    }

    /**
     * The name column is not unique in the table, so when several rows match, executeSingle
     * returns the first one the query yields; with no match it returns null.
     */
    public static Resource getByName(String name) {
        return new Select().from(Resource.class).where("name = ?", name).executeSingle();
    }

    public static List<Resource> getByUsername(String username) {
        // Ordering by the local row id lists the rows in the order they were first saved.
        return new Select().from(Resource.class).where("username = ?", username).orderBy("Id ASC").execute();
    }

    /**
     * Queued or downloading.
     */
    public static List<Resource> getPendingResources(String username) {
        // Oldest rows come first, so rows still waiting come back in the order they were queued.
        return new Select().from(Resource.class)
                .where("username = ? AND status IN (?, ?)", username, Upload.Status.WRITING, Upload.Status.INPROGRESS)
                .orderBy("Id ASC").execute();
    }

    public static List<Resource> getErrorResources(String username) {
        // Takes both ERROR_DELAY and ERROR_STOP rows, while the pending query covers neither of
        // them.
        return new Select().from(Resource.class)
                .where("username = ? AND status IN (?, ?)", username, Upload.Status.ERROR_DELAY, Upload.Status.ERROR_STOP)
                .orderBy("Id ASC").execute();
    }

    /**
     * The downloaded resources of one category.
     */
    public static List<Resource> getByCategory(String username, String category) {
        // Sorted by file name rather than by row id, so the listing is alphabetical.
        return new Select().from(Resource.class)
                .where("username = ? AND category = ? AND status = ?", username, category, Upload.Status.FINISHED)
                .orderBy("file_name ASC").execute();
    }

    public static int getNumberFinished(String username) {
        // Counts in SQL instead of loading the rows.
        return new Select().from(Resource.class)
                .where("username = ? AND status = ?", username, Upload.Status.FINISHED).count();
    }
}
