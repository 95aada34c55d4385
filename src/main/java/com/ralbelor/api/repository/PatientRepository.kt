/*
 * Fetches pages of patients and cases from the remote API and writes each non-empty page into the
 * local ActiveAndroid database when the returned Single succeeds. The fetch methods format
 * lastUpdatedAt into the request and tell the save methods whether it was given. Without a date,
 * the save inserts every record. With a date, it looks up each record and overwrites it only when
 * the stored copy is not newer. Each save runs in one transaction, so a page is committed as a
 * whole or rolled back.
 */
package com.ralbelor.api.repository

import com.activeandroid.ActiveAndroid
import com.ralbelor.api.RestClient
import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.CaseDto
import com.ralbelor.api.models.CaseListDto
import com.ralbelor.api.models.PatientDto
import com.ralbelor.api.models.PatientListDto
import com.ralbelor.api.service.ApiService
import com.ralbelor.db.model.Case
import com.ralbelor.db.model.Patient
import com.ralbelor.util.DateUtil
import io.reactivex.rxjava3.core.Single
import java.util.Date

class PatientRepository {
    /**
     * Retrofit proxy created through RestClient when the repository is constructed.
     */
    val apiService: ApiService =
        RestClient.getInstance().createService(ApiService::class.java)

    companion object {
        // Created on first access; Kotlin's default lazy mode synchronizes creation, so every
        // caller gets the same repository.
        val instance: PatientRepository by lazy { PatientRepository() }
    }

    /**
     * Retrofit Singles are cold, so nothing is requested or saved until this is subscribed;
     * passing no lastUpdatedAt makes the save insert without lookups.
     */
    fun getPatients(userId: Int, orgIdentifier: String, page: Int, limit: Int, lastUpdatedAt: Date? = null): Single<ApiResponse<PatientListDto>> {
        return apiService.getPatients(
            orgIdentifier,
            page,
            limit,
            DateUtil.formatDate(lastUpdatedAt, "yyyy-MM-dd'T'HH:mm:ssZ")
        ).doOnSuccess { response ->
            // Save response into DB
            if (response.data?.patients?.isNotEmpty() == true)
                // Runs inside doOnSuccess, so an exception from the save reaches the subscriber as
                // an error instead of the response.
                savePatients(userId, response.data.patients, lastUpdatedAt !=  null)
        }
    }

    /**
     * With shouldCheckExisting false, each DTO becomes a new row with no lookup; getPatients
     * chooses that only when it was called without lastUpdatedAt.
     */
    fun savePatients(userId: Int, patients: List<PatientDto>, shouldCheckExisting: Boolean) {
        // All saves below share this transaction, which is far faster than committing each row
        // separately.
        ActiveAndroid.beginTransaction()
        try {
            for (patient in patients) {
                if (shouldCheckExisting) {
                    // Patients are matched by identifier, while cases are matched by id.
                    val patientDB = Patient.getByIdentifier(patient.identifier)
                    // An existing row is kept only when both timestamps exist and the stored one
                    // is strictly later. For example, stored 10:05 against incoming 10:00 is
                    // skipped, while equal times or a missing time on either side overwrite the
                    // row.
                    if (patientDB != null) {
                        // Update patient if patient is not stale data
                        if (patientDB.updatedAt == null || patient.updatedAt == null || !patientDB.updatedAt.after(patient.updatedAt)) {
                            patient.updatePatientDb(userId, patientDB)
                            patientDB.save()
                        }
                    } else {
                        // Add new patient to database
                        patient.toPatientDb(userId).save()
                    }
                } else {
                    // Always add patient without checking existing data
                    patient.toPatientDb(userId).save()
                }
            }
            // Only this marks the work to commit; if any save throws, it is skipped and
            // endTransaction rolls back the whole page.
            ActiveAndroid.setTransactionSuccessful()
        } finally {
            // Runs even after an exception, so the transaction is never left open.
            ActiveAndroid.endTransaction()
        }
    }

    /**
     * Same fetch-then-save flow as getPatients, against the cases endpoint.
     */
    fun getCases(userId: Int, orgIdentifier: String, page: Int, limit: Int, lastUpdatedAt: Date? = null): Single<ApiResponse<CaseListDto>> {
        return apiService.getCases(
            orgIdentifier,
            page,
            limit,
            DateUtil.formatDate(lastUpdatedAt, "yyyy-MM-dd'T'HH:mm:ssZ")
        ).doOnSuccess { response ->
            // Save response into DB
            if (response.data?.cases?.isNotEmpty() == true)
                saveCases(userId, response.data.cases, lastUpdatedAt !=  null)
        }
    }

    fun saveCases(userId: Int, cases: List<CaseDto>, shouldCheckExisting: Boolean) {
        ActiveAndroid.beginTransaction()
        try {
            for (case in cases) {
                if (shouldCheckExisting) {
                    // Looked up by id, so a case whose id is not stored yet falls through to an
                    // insert.
                    val caseDB = Case.getById(case.id)
                    if (caseDB != null) {
                        // Update case if case is not stale data
                        if (caseDB.updatedAt == null || case.updatedAt == null || !caseDB.updatedAt.after(case.updatedAt)) {
                            case.updateCaseDb(userId, caseDB)
                            caseDB.save()
                        }
                    } else {
                        // Add new case to database
                        case.toCaseDb(userId).save()
                    }
                } else {
                    // Always add case without checking existing data
                    case.toCaseDb(userId).save()
                }
            }
            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }
}
