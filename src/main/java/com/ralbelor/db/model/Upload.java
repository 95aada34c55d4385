/*
 * Stores upload records in the Uploads table through ActiveAndroid and offers static queries over
 * them by status, parent upload and local case. Each row carries a status string from Status,
 * along with its progress, size and timestamps. Callers pick pending or errored rows with the
 * query helpers and prune finished or lingering writing rows with removeOldUploads. The column
 * name constants mirror the @Column names so that raw cursors and SQL can refer to the same
 * columns.
 */
package com.ralbelor.db.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

/**
 * The primary key column is named _id, so a Cursor over this table fits Android cursor adapters,
 * which look up a column of that name.
 */
@Table(id = "_id", name = "Uploads")
public class Upload extends Model {

    @Column(name = "questionnaire_title")
    public String questionnaireTitle;

    @Column(name = "questionnaire_id")
    public long questionnaireId;

    @Column(name = "local_case_id")
    public long localCaseId;

    @Column(name = "ignore_next_page_url")
    public boolean ignoreNextPageUrl;

    @Column(name = "local_event_id")
    public long localEventId;

    @Column(name = "create_online")
    public boolean createOnline;

    @Column(name = "parent_upload_id")
    public long parentUploadId;

    @Column(name = "uuid")
    public String uuid;

    @Column(name = "upload_status")
    public String status;

    @Column(name = "message")
    public String message;

    @Column(name = "upload_percentage")
    public int percentage;

    @Column(name = "patient_id")
    public String patientId;

    @Column(name = "username")
    public String userName;

    @Column(name = "upload_submitter")
    public String submiter;

    @Column(name = "size")
    public long size;

    @Column(name = "upload_create_time")
    public Date createTime;

    @Column(name = "upload_end_time")
    public Date endTime;

    public static final String QUESTIONNAIRE_TITLE = "questionnaire_title";
    public static final String UUID = "uuid";
    public static final String STATUS = "upload_status";
    public static final String  PATIENT_ID= "patient_id";
    public static final String SUBMITTER = "upload_submitter";
    public static final String USERNAME = "username";
    public static final String SIZE = "size";
    public static final String MESSAGE = "message";
    public static final String PERCENTAGE = "upload_percentage";
    public static final String CREATE_TIME = "upload_create_time";
    public static final String END_TIME = "upload_end_time";

    /**
     * Each value has a two-digit prefix, so sorting the strings gives the order listed here, from
     * in progress to writing.
     */
    public interface Status {
        String INPROGRESS = "10_inprogress";
        String READY = "20_ready";
        String ERROR_DELAY = "30_error_delay";
        String ERROR_STOP = "40_error_stop";
        String FINISHED = "50_finished";
        String WRITING = "60_writing";
    }

    /**
     * True for both error states, so a row in ERROR_STOP counts as an error even though the
     * pending query leaves it out.
     */
    public boolean isError() {
        return Status.ERROR_DELAY.equals(status) || Status.ERROR_STOP.equals(status);
    }

    /**
     * Pending means ready, in progress or delayed error. ERROR_STOP, FINISHED and WRITING rows are
     * never returned.
     */
    public static List<Upload> getAllPendingUpload() {
        return new Select().from(Upload.class).where("upload_status = ? OR upload_status = ? OR upload_status = ?", Status.READY, Status.INPROGRESS, Status.ERROR_DELAY).execute();
    }

    /**
     * Only delayed errors are returned and ERROR_STOP rows are left out, unlike isError, which
     * covers both.
     */
    public static List<Upload> getErrorUploads() {
        return new Select().from(Upload.class).where("upload_status = ?", Status.ERROR_DELAY).execute();
    }

    public static List<Upload> getByParentUploadId(long parentUploadId) {
        return new Select().from(Upload.class).where("parent_upload_id = ?", parentUploadId).execute();
    }

    public static void removeOldUploads() {
        // The clock is cut to whole seconds and turned back into a Date for the query; with now at
        // 100000 s the cutoff is 13600 s.
        long time = System.currentTimeMillis() / 1000;
        long oldTime = time - 24 * 3600; // uploads older than 24h
        // Finished rows age from their end time and writing rows from their create time; rows in
        // any other state are never removed here.
        List<Upload> uploads = new Select().from(Upload.class).where("(upload_status = ? AND upload_end_time < ?) OR (upload_status = ? AND upload_create_time < ?)", Status.FINISHED, new Date(oldTime * 1000), Status.WRITING, new Date(oldTime * 1000)).execute();
        if (uploads != null && uploads.size() > 0) {
            // Each row is removed through its own model delete rather than through one bulk Delete
            // query.
            for (Upload upload : uploads) {
                upload.delete();
            }
        }
    }

    public static List<Upload> getNotWritingUpload() {
        // SQL <> never matches NULL, so rows with no status are left out along with WRITING rows.
        return new Select().from(Upload.class).where("upload_status <> ?", Status.WRITING).execute();
    }

    public static void deleteByLocalCaseId(long localCaseId) {
        // Bulk delete run straight in SQL, without loading the rows first.
        new Delete().from(Upload.class).where("local_case_id = ?", localCaseId).execute();
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first.
     */
    public static Upload fromCursor(Cursor cursor) {
        Upload upload = new Upload();
        upload.loadFromCursor(cursor);
        return upload;
    }
}
