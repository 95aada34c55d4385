/*
 * Holds users' tasks in the local Task table through ActiveAndroid. fromJson turns a JSON task
 * object, with an optional nested patient object, into an unsaved Task. toContentValues flattens a
 * Task into column values, with dates as epoch milliseconds. The static queries read one user's
 * open tasks inside a due-date range, open tasks without a due date, and done tasks;
 * getPatientName builds a display name from the patient fields.
 */
package com.ralbelor.db.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralbelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Task.TABLE_NAME)
public class Task extends Model {
    public static final String TABLE_NAME = "Task";
    public static final String ID = "task_id";

    /**
     * Task id from the JSON, separate from the row Id that Model manages.
     */
    @Column(name = "task_id")
    public int id;

    @Column(name = "task_name")
    public String taskName;

    @Column(name = "action")
    public String action;

    @Column(name = "task_owner")
    public String taskOwner;

    @Column(name = "task_status")
    public String taskStatus;

    @Column(name = "task_description")
    public String taskDescription;

    @Column(name = "next_form_id")
    public int nextFormId;

    @Column(name = "facility_id")
    public int facilityId;

    @Column(name = "due_date")
    public Date dueDate;

    @Column(name = "created_at")
    public Date createAt;

    @Column(name = "updated_at")
    public Date updatedAt;

    @Column(name = "owner_id")
    public int ownerId;

    @Column(name = "patient_id")
    public int patientId;

    @Column(name = "patient_identifier")
    public String patientIdentifier;

    @Column(name = "patient_dob")
    public String patientDob;

    @Column(name = "patient_gender")
    public String patientGender;

    @Column(name = "patient_surname")
    public String patientSurname;

    @Column(name = "patient_given_name")
    public String patientGivenName;

    @Column(name = "patient_phone")
    public String patientPhone;

    /**
     * Not set by fromJson; it stays 0 unless the caller assigns it, and all three list queries
     * filter on it.
     */
    @Column(name = "user_id")
    public int userId;

    public Task() {
        super();
    }

    /**
     * Requires an integer id, otherwise getInt throws JSONException. isNull is true for both a
     * missing key and JSON null, so those cases take the defaults: [Untitled] for task_name, an
     * empty description, 0 for next_form_id and facility_id, and null for owner and status.
     */
    public static Task fromJson(JSONObject taskJson) throws JSONException {
        Task task = new Task();
        task.id = taskJson.getInt("id");

        if (!taskJson.isNull("task_name")) {
            task.taskName = taskJson.optString("task_name");
        } else {
            task.taskName = "[Untitled]";
        }
        task.action = taskJson.optString("action");

        if (!taskJson.isNull("task_owner")) {
            task.taskOwner = taskJson.optString("task_owner");
        }

        if (!taskJson.isNull("task_status")) {
            task.taskStatus = taskJson.optString("task_status");
        }

        if (!taskJson.isNull("task_description")) {
            task.taskDescription = taskJson.optString("task_description");
        } else {
            task.taskDescription = "";
        }

        if (!taskJson.isNull("next_form_id")) {
            task.nextFormId = taskJson.optInt("next_form_id", 0);
        } else {
            task.nextFormId = 0;
        }

        if (!taskJson.isNull("facility_id")) {
            task.facilityId = taskJson.optInt("facility_id", 0);

        } else {
            task.facilityId = 0;
        }

        // The due date uses DateUtil's without-time-zone parser, while created and updated dates
        // use stringToDate, all with the same pattern.
        task.dueDate = DateUtil.stringToDateWithoutTimeZone(taskJson.optString("due_date"), "yyyy-MM-dd'T'HH:mm:ss");
        task.createAt = DateUtil.stringToDate(taskJson.optString("created_at"), "yyyy-MM-dd'T'HH:mm:ss");
        task.updatedAt = DateUtil.stringToDate(taskJson.optString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
        task.ownerId = taskJson.optInt("owner_id");
        task.patientId = taskJson.optInt("patient_id");

        // Patient fields are filled only when a patient object is present; otherwise all of them,
        // patientIdentifier included, stay null.
        JSONObject patientObject = taskJson.optJSONObject("patient");
        if (patientObject != null) {
            // optString gives the text null for a JSON null value, which getPatientName screens
            // out.
            task.patientDob = patientObject.optString("dob");
            task.patientGender = patientObject.optString("gender");
            task.patientSurname = patientObject.optString("surname");
            task.patientGivenName = patientObject.optString("given_name");
            task.patientPhone = patientObject.optString("phone");

            if (!patientObject.isNull("identifier")) {
                task.patientIdentifier = patientObject.optString("identifier");
            } else {
                task.patientIdentifier = "";
            }
        }

        return task;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("task_id", this.id);
        values.put("task_name", this.taskName);
        values.put("action", this.action);
        values.put("task_owner", this.taskOwner);
        values.put("task_status", this.taskStatus);
        values.put("task_description", this.taskDescription);
        values.put("next_form_id", this.nextFormId);
        values.put("facility_id", this.facilityId);

        values.put("patient_identifier", this.patientIdentifier);

        if (this.dueDate != null)
            values.put("due_date", this.dueDate.getTime());

        if (this.createAt != null)
            values.put("created_at", this.createAt.getTime());

        if (this.updatedAt != null)
            values.put("updated_at", this.updatedAt.getTime());

        values.put("owner_id", this.ownerId);
        values.put("patient_id", this.patientId);
        values.put("patient_dob", this.patientDob);
        values.put("patient_gender", this.patientGender);
        values.put("patient_surname", this.patientSurname);
        values.put("patient_given_name", this.patientGivenName);
        values.put("patient_phone", this.patientPhone);

        values.put("user_id", this.userId);

        return values;
    }

    public static Task getById(int id) {
        From selection = new Select().from(Task.class).where("task_id = ?", id);
        return selection.executeSingle();
    }

    /**
     * Joins given name and surname with one space, skipping any part that is empty or the text
     * null in any case. For example, Ana and null give Ana, Ana and Lee give Ana Lee, and both
     * missing give an empty string.
     */
    public String getPatientName() {
        String name = "";

        if (!TextUtils.isEmpty(patientGivenName) && !patientGivenName.equalsIgnoreCase("null")) {
            name += patientGivenName;
        }

        if (!TextUtils.isEmpty(patientSurname) && !patientSurname.equalsIgnoreCase("null")) {
            if (!name.isEmpty())
                name += " ";
            name += patientSurname;
        }
        return name;
    }

    /**
     * A task is open when its status is NULL or anything other than Done; the IS NULL test is
     * needed because NULL <> 'Done' is not true in SQL. The due-date range includes both ends and
     * is compared in milliseconds.
     */
    public static List<Task> getTasks(int userId, Date startDate, Date endDate) {
        From selection = new Select().distinct().from(Task.class)
                .where("user_id = ? AND (task_status IS NULL OR task_status <> 'Done')" +
                        " AND due_date IS NOT NULL AND due_date >= ? AND due_date <= ?", userId, startDate.getTime(), endDate.getTime());
        List<Task> tasks = selection.execute();
        List<Task> filteredTasks = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // DISTINCT compares whole rows, so rows that repeat a task_id with other values get
        // through; this loop keeps the first row per task id.
        for (Task task : tasks) {
            if (!ids.contains(task.id)) {
                ids.add(task.id);
                filteredTasks.add(task);
            }
        }
        return filteredTasks;
    }

    /**
     * Open tasks with no due date, with no range and no duplicate removal.
     */
    public static List<Task> getNoDueDateTasks(int userId) {
        From selection = new Select().from(Task.class)
                .where("user_id = ? AND (task_status IS NULL OR task_status <> 'Done')" +
                        " AND due_date IS NULL", userId);
        return selection.execute();
    }

    /**
     * Done tasks inside the inclusive range, plus every done task with no due date, whatever the
     * range.
     */
    public static List<Task> getDoneTasks(int userId, Date startDate, Date endDate) {
        From selection = new Select().from(Task.class)
                .where("user_id = ? AND task_status = 'Done'" +
                        " AND (due_date IS NULL OR (due_date >= ? AND due_date <= ?))", userId, startDate.getTime(), endDate.getTime());
        return selection.execute();
    }
}
