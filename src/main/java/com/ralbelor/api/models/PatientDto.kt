/*
 * Carries a patient record as named in JSON and copies it onto a database Patient entity, either a
 * new one or one passed in. Most missing text fields become empty strings, a missing facility
 * becomes 0, and extra patient fields are stored as a JSON string.
 */
package com.ralbelor.api.models

import com.ralbelor.db.model.Patient
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.Date

data class PatientDto (

    @SerializedName("id") val id: Long,
    @SerializedName("surname") val surname: String?,
    @SerializedName("given_name") val givenName: String?,
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("dob") val dob: Date?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("patient_status") val patientStatus: String?,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("updated_at") val updatedAt: Date?,
    @SerializedName("patient_fields") val patientFields: JsonObject?,
    @SerializedName("facility_id") val facilityId: Int?

)
{
    /**
     * Builds a fresh Patient and fills it through updatePatientDb, so creating and updating share
     * one mapping.
     */
    fun toPatientDb(userId: Int): Patient {
        val patient = Patient()
        updatePatientDb(userId, patient)
        return patient
    }

    fun updatePatientDb(userId: Int, patient: Patient) {
        patient.userId = userId
        patient.patientId = id
        patient.facilityId = facilityId ?: 0
        patient.identifier = identifier
        patient.dob = dob
        patient.createAt = createdAt
        patient.updatedAt = updatedAt
        patient.surname = this.surname ?: ""
        patient.givenName = this.givenName ?: ""
        // Uses the names after their empty-string defaults, so a missing part leaves no stray
        // space: given name "Ana" with no surname gives "Ana " and then "Ana".
        patient.name = (patient.givenName + " " + patient.surname).trim()
        patient.gender = this.gender ?: ""
        patient.phone = this.phone ?: ""
        patient.patientStatus = this.patientStatus ?: ""
        patient.email = this.email ?: ""
        // Every entity written from this DTO is flagged as not local, as in the case mapping.
        patient.isLocal = false
        // Null patient fields stay null rather than becoming text.
        patient.patientFields = this.patientFields?.toString()
    }
}
