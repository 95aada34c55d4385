package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Offline copy of a patient of the logged-in user (patient sync, api/models/PatientDto), also used
 * to carry the patient fields of a filled questionnaire (setValueForField). patientId is the
 * server's id.
 */
@Table(name = "Patient")
public class Patient extends Model {
    @Column(name = "user_id", index = true)
    public int userId;

    @Column(name = "patient_id", index = true)
    public long patientId;

    @Column(name = "facility_id")
    public int facilityId;

    @Column(name = "identifier", index = true)
    public String identifier;

    @Column(name = "dob")
    public Date dob;

    @Column(name = "created_at")
    public Date createAt;

    @Column(name = "updated_at", index = true)
    public Date updatedAt;

    @Column(name = "surname")
    public String surname;

    @Column(name = "given_name")
    public String givenName;

    @Column(name = "name")
    public String name;

    @Column(name = "gender")
    public String gender;

    @Column(name = "phone")
    public String phone;

    @Column(name = "patient_status")
    public String patientStatus;

    @Column(name = "email")
    public String email;

    @Column(name = "is_local")
    public boolean isLocal;

    /**
     * JSON object text.
     */
    @Column(name = "patient_fields")
    public String patientFields;

    public Patient() {
    }

    public long getPatientId() {
        return patientId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPatientStatus() {
        return patientStatus;
    }

    /**
     * The paging key of the patient list: updated_at, or created_at for a patient never updated.
     */
    public Date getUpdatedAt() {
        return updatedAt != null ? updatedAt : createAt;
    }

    /**
     * The newest case of each questionnaire for this patient.
     */
    public List<Case> getCases() {
        return Case.getByPatientId(patientId, identifier);
    }

    /**
     * Sets the attribute a questionnaire question maps to by its "field" (the server's patient
     * keys): identifier, surname, given_name, gender, dob, phone, email, patient_status. Other
     * fields are ignored.
     */
    public void setValueForField(String field, String value) {
        switch (field) {
            case "identifier":
                identifier = value;
                break;
            case "surname":
                surname = value;
                break;
            case "given_name":
                givenName = value;
                break;
            case "gender":
                gender = value;
                break;
            case "dob":
                dob = DateUtil.tryParseDate(value);
                break;
            case "phone":
                phone = value;
                break;
            case "email":
                email = value;
                break;
            case "patient_status":
                patientStatus = value;
                break;
            default:
                return;
        }
        if ("surname".equals(field) || "given_name".equals(field)) {
            name = ((givenName != null ? givenName : "") + " " + (surname != null ? surname : "")).trim();
        }
    }

    /**
     * For example "Maria Lopez, Female, 02/07/1984" (date in the app's date format); empty parts
     * are left out.
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(name)) {
            parts.add(name);
        }
        if (!TextUtils.isEmpty(gender)) {
            parts.add(gender);
        }
        if (dob != null) {
            parts.add(DateUtil.dateToString(dob, ClickApplication.getDateFormat()));
        }
        return TextUtils.join(", ", parts);
    }

    public static Patient getByIdentifier(String identifier) {
        return new Select().from(Patient.class)
                .where("identifier = ? AND user_id = ?", identifier, UserInfo.getUserLoggedIn().userId)
                .orderBy("updated_at DESC").executeSingle();
    }

    /**
     * By the server's patient id.
     */
    public static Patient getById(int patientId) {
        return new Select().from(Patient.class)
                .where("patient_id = ? AND user_id = ?", patientId, UserInfo.getUserLoggedIn().userId)
                .executeSingle();
    }

    public static int getPatientCount() {
        return new Select().from(Patient.class)
                .where("user_id = ?", UserInfo.getUserLoggedIn().userId).count();
    }

    /**
     * One page of the logged-in user's patients updated (or, never updated, created) before
     * fromDate, newest first; with statuses, only patients in one of them.
     */
    public static List<Patient> getPatients(Date fromDate, int pageSize, List<String> statuses) {
        return page(null, fromDate, pageSize, statuses);
    }

    /**
     * As getPatients, among the patients whose name, identifier or phone contains the keyword.
     */
    public static List<Patient> searchPatients(String keyword, Date fromDate, int pageSize, List<String> statuses) {
        return page(keyword, fromDate, pageSize, statuses);
    }

    private static List<Patient> page(String keyword, Date fromDate, int pageSize, List<String> statuses) {
        StringBuilder where = new StringBuilder("user_id = ? AND COALESCE(updated_at, created_at) < ?");
        List<Object> args = new ArrayList<>();
        args.add(UserInfo.getUserLoggedIn().userId);
        args.add(fromDate.getTime());
        if (keyword != null) {
            String like = "%" + keyword + "%";
            where.append(" AND (name LIKE ? OR identifier LIKE ? OR phone LIKE ?)");
            args.add(like);
            args.add(like);
            args.add(like);
        }
        if (statuses != null && !statuses.isEmpty()) {
            where.append(" AND patient_status IN (")
                    .append(TextUtils.join(",", Collections.nCopies(statuses.size(), "?"))).append(")");
            args.addAll(statuses);
        }
        return new Select().from(Patient.class).where(where.toString(), args.toArray())
                .orderBy("COALESCE(updated_at, created_at) DESC").limit(pageSize).execute();
    }
}
