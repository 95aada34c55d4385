/*
 * ActiveAndroid table of case records, each holding a patient link, a questionnaire, a facility,
 * timestamps and the answered questions as a JSON string. Rows arrive either from the server,
 * converted to ContentValues by fromJson, or from local edits, which setUpdatedAt marks as local
 * and stamps with the logged-in user. Static queries fetch a case by its server id, find the
 * newest server-side update time for the current user, list a patient's latest case per
 * questionnaire with its ProcedureModel title, and trim the table to 20000 rows.
 */
package com.ralbelor.db.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = Case.TABLE_NAME)
public class Case extends Model {
    public static final String TABLE_NAME = "NewCaseData";
    public static final String PATIENT_ID = "patient_id";
    public static final String ID = "case_id";
    public static final String QUESTIONNAIRE_ID = "questionnaire_id";
    public static final String FACILITY_ID = "facility_id";
    public static final String QUESTIONS = "questions";
    public static final String PATIENT_IDENTIFIER = "patient_identifier";

    /**
     * ActiveAndroid's own primary key column, used to pick rows when trimming.
     */
    public static final String LOCAL_ID = "Id";
    public static final String _ID = "_id";
    public static final String UPDATED_AT = "updated_at";

    /**
     * Unique server case id, so inserting a row with an existing case id replaces the old row.
     */
    @Column(name = ID, unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long caseId;
    @Column(name = PATIENT_ID)
    private long patientId;
    @Column(name = QUESTIONNAIRE_ID)
    private int questionnaireId;
    @Column(name = FACILITY_ID)
    private int facilityId;
    @Column(name = "created_at")
    private Date createAt;
    @Column(name = "updated_at")
    private Date updatedAt;
    @Column(name = QUESTIONS)
    private String questions;

    @Column(name = PATIENT_IDENTIFIER)
    private String patientIdentifier;

    /**
     * True for rows created or changed on the device; fromJson sets it from its isLocal argument
     * for server rows.
     */
    @Column(name = "is_local")
    public boolean isLocal;
    /**
     * Owner of the row; getLastUpdatedTime filters on it.
     */
    @Column(name = "user_id")
    public int userId;
    @Column(name = "event_local_id")
    public long eventLocalId;
    /**
     * Not a column: filled by getByPatientId from the matching ProcedureModel title, and null
     * otherwise.
     */
    private String questionnaireName;

    public long getCaseId() {
        return caseId;
    }

    public void setCaseId(long caseId) {
        this.caseId = caseId;
    }

    public long getPatientId() {
        return patientId;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public int getQuestionnaireId() {
        return questionnaireId;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaireId = questionnaireId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Besides the timestamp, marks the row as a local change and stamps the logged-in user's id,
     * so a user must be logged in.
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        this.isLocal = true;
        this.userId = UserInfo.getUserLoggedIn().userId;
    }

    public String getQuestions() {
        return questions;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public String getQuestionnaireName() {
        return questionnaireName;
    }

    public String getPatientIdentifier() {
        return patientIdentifier;
    }

    public void setPatientIdentifier(String patientIdentifier) {
        this.patientIdentifier = patientIdentifier;
    }

    public void setQuestionnaireName(String name) {
        questionnaireName = name;
    }

    public static Case getById(long id) {
        Select select = new Select();
        return select.from(Case.class)
                .where(ID + " = ?", id)
                .executeSingle();
    }

    /**
     * Returns the updated_at of the logged-in user's newest row with is_local not 1, in epoch
     * milliseconds, or 0 when there is no such row or its timestamp is null.
     */
    public static long getLastUpdatedTime() {
        int userId = UserInfo.getUserLoggedIn().userId;
        Select select = new Select();
        Case latest = select.from(Case.class).where("is_local != ? AND user_id = ?", 1, userId)
                .orderBy(UPDATED_AT + " DESC").limit(1)
                .executeSingle();
        if (latest != null && latest.updatedAt != null) return latest.updatedAt.getTime();

        return 0;
    }

    /**
     * Best-effort trim: any failure is only printed.
     */
    public static void checkToDeleteOldData() {
        try {
            // count the cached rows
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) as total FROM " + Case.TABLE_NAME, null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            Log.i("Case", "record count: " + count);
            // keep at most 20000 rows, dropping the oldest ones
            if (count > 20000) {
                // Deletes just the overflow, oldest updated_at first; e.g. 20500 rows delete the
                // 500 oldest and leave 20000.
                int deleteNum = count - 20000;
                String sql = String.format("DELETE FROM %s WHERE %s IN (SELECT id FROM %s ORDER BY %s ASC LIMIT %s)",
                        Case.TABLE_NAME, LOCAL_ID, Case.TABLE_NAME, UPDATED_AT, deleteNum);
                ActiveAndroid.execSQL(sql);
                Log.i("Case", "deleted count: " + deleteNum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static List<Case> getByPatientId(long patientID, String patientIdentifier) {
        List<Case> list = null;
        // With a server patient id, match rows carrying that id, or rows without one whose
        // identifier matches; otherwise match by identifier alone.
        if (patientID > 0) {
            String where = "(" + PATIENT_ID + " > 0 AND " + PATIENT_ID + " = ?)" +
                    " OR (" + PATIENT_ID + " <= 0 AND " + PATIENT_IDENTIFIER + " = ?)";
            list = new Select().from(Case.class)
                    .where(where, patientID, patientIdentifier)
                    .orderBy(UPDATED_AT + " DESC")
                    .execute();

        } else {
            list = new Select().from(Case.class)
                    .where(PATIENT_IDENTIFIER + " = ?", patientIdentifier)
                    .orderBy(UPDATED_AT + " DESC")
                    .execute();
        }

        // Rows arrive newest first, so keeping the first row per questionnaire yields each
        // questionnaire's latest case; e.g. questionnaires 5, 5, 7 in that order keep the first 5
        // row and the 7 row.
        if (list != null) {
            List<Integer> questionnaireIds = new ArrayList<>();
            List<Case> newList = new ArrayList<>();
            for (Case c : list) {
                if (!questionnaireIds.contains(c.questionnaireId)) {
                    questionnaireIds.add(c.questionnaireId);
                    // The name stays null when no ProcedureModel exists for the id.
                    ProcedureModel model = ProcedureModel.getById(c.questionnaireId);
                    if (model != null)
                        c.setQuestionnaireName(model.getTitle());
                    newList.add(c);
                }
            }
            return newList;
        }
        return null;
    }

    /**
     * Maps one server JSON case onto column names for direct insertion; missing numeric fields
     * become 0 through optLong and optInt.
     */
    public static ContentValues fromJson(JSONObject object, int userId, boolean isLocal) {
        ContentValues values = new ContentValues();
        values.put(ID, object.optLong("id"));
        values.put(PATIENT_ID, object.optLong("patient_id"));
        values.put(QUESTIONNAIRE_ID, object.optInt("questionnaire_id"));
        values.put(FACILITY_ID, object.optInt("facility_id"));

        // Dates are parsed with the given pattern and stored as epoch milliseconds; a null or
        // missing value, or a null result from DateUtil, leaves the column unset.
        if (!object.isNull("created_at")) {
            Date created = DateUtil.stringToDate(object.optString("created_at"), "yyyy-MM-dd'T'HH:mm:ss");
            if (created != null)
                values.put("created_at", created.getTime());
        }
        if (!object.isNull(UPDATED_AT)) {
            Date updated = DateUtil.stringToDate(object.optString(UPDATED_AT), "yyyy-MM-dd'T'HH:mm:ss");
            if (updated != null)
                values.put(UPDATED_AT, updated.getTime());
        }

        // The questions array is stored as its JSON text, matching the String questions field.
        JSONArray array = object.optJSONArray(QUESTIONS);
        if (array != null)
            values.put(QUESTIONS, array.toString());

        values.put("is_local", isLocal);
        values.put("user_id", userId);
        return values;
    }

    /**
     * Removes every case row, local and server alike.
     */
    public static void deleteAll() {
        new Delete().from(Case.class).execute();
    }

}
