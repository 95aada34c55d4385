package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A filled questionnaire kept on the device: a submitted form, a profile, or a child form of a
 * table question (parentProcedureId / parentQuestionnaireId / parentUploadId name its parent).
 * caseId is the server's case id once the upload finished.
 */
@Table(name = "Questionnaire")
public class Questionnaire extends Model {
    @Column(name = "procedure_id")
    public int procedureId;

    @Column(name = "parent_procedure_id")
    public int parentProcedureId;

    /**
     * Row id of the parent Questionnaire.
     */
    @Column(name = "parent_questionnaire_id")
    public long parentQuestionnaireId;

    /**
     * Row id of the parent's Upload.
     */
    @Column(name = "parent_upload_id")
    public long parentUploadId;

    @Column(name = "facility_id")
    public int facilityId;

    /**
     * The patient identifier.
     */
    @Column(name = "patient_id")
    public String patientId;

    @Column(name = "user_name")
    public String userName;

    @Column(name = "case_id")
    public int caseId;

    @Column(name = "case_uuid")
    public String caseUUid;

    /**
     * JSON text: {questions:[...], extra_fields:{...}, ...}.
     */
    @Column(name = "answers")
    public String answers;

    /**
     * Gson text of an UploadInfo.
     */
    @Column(name = "upload_info")
    public String uploadInfo;

    /**
     * Gson text of a List of ProcedureElement.BundledResource.
     */
    @Column(name = "resources")
    public String resources;

    public Questionnaire() {
    }

    public static List<Questionnaire> getByParentUpload(long parentUploadId) {
        return new Select().from(Questionnaire.class).where("parent_upload_id = ?", parentUploadId).execute();
    }

    public static List<Questionnaire> getByParentQuestionnaireId(long parentQuestionnaireId) {
        return new Select().from(Questionnaire.class)
                .where("parent_questionnaire_id = ?", parentQuestionnaireId).execute();
    }

    /**
     * The child forms of procedure procedureId filled in the table of procedure parentProcedureId
     * for this patient, oldest first.
     */
    public static List<Questionnaire> getByParentProcedureAndPatient(int parentProcedureId, int procedureId, String patientId) {
        return new Select().from(Questionnaire.class)
                .where("parent_procedure_id = ? AND procedure_id = ? AND patient_id = ?", parentProcedureId, procedureId, patientId)
                .orderBy("Id ASC").execute();
    }
}
