package com.ralbelor.model;

/**
 * A draft of one questionnaire kept between openings: the procedure id, the patient and facility
 * it was filled for and the answers object (the same JSON as an upload's answers). Opening another
 * questionnaire forgets it.
 */
public class QuestionnaireInstance {
    private long id;
    private String patientId;
    private int facilityId;
    private String answers;

    public QuestionnaireInstance(long id, String patientId, int facilityId, String answers) {
        this.id = id;
        this.patientId = patientId;
        this.facilityId = facilityId;
        this.answers = answers;
    }

    /**
     * The procedure id.
     */
    public long getId() {
        return id;
    }

    public String getPatientId() {
        return patientId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public String getAnswers() {
        return answers;
    }
}
