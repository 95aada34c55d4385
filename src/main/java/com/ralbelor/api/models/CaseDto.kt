/*
 * Carries a case record as named in JSON and copies it onto a database Case entity, either a new
 * one or one passed in. The copy marks the entity as not local and stores questions as a JSON
 * string.
 */
package com.ralbelor.api.models

import com.ralbelor.db.model.Case
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import java.util.Date

data class CaseDto (

    @SerializedName("id") val id: Long,
    @SerializedName("patient_id") val patientId: Long,
    @SerializedName("facility_id") val facilityId: Int,
    @SerializedName("questionnaire_id") val questionnaireId: Int,
    @SerializedName("questions") val questions: JsonArray?,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("updated_at") val updatedAt: Date?

) {
    /**
     * Builds a fresh Case and fills it through updateCaseDb, so creating and updating share one
     * mapping.
     */
    fun toCaseDb(userId: Int): Case {
        val c = Case()
        updateCaseDb(userId, c)
        return c
    }

    fun updateCaseDb(userId: Int, case: Case) {
        case.caseId = id
        case.patientId = patientId
        case.questionnaireId = questionnaireId
        case.facilityId = facilityId
        case.userId = userId
        case.createAt = createdAt
        case.updatedAt = updatedAt
        // Every entity written from this DTO is flagged as not local.
        case.isLocal = false
        // A null questions array stays null rather than becoming text.
        case.questions = questions?.toString()
    }

}
