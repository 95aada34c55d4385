/*
 * Reads and writes patients and dispensations, calling the backend when the network is available
 * and local storage otherwise. getPatient, searchPatients and dispenseTreatments return Singles;
 * the offline branches wrap local results as successful responses. syncData uses blocking
 * execute() calls. It first pushes pending dispensations, then pulls changed patients page by
 * page, then cancels the unique WorkManager job named by the previous sync timestamp and stores a
 * new timestamp. Both sync markers live in the "he_patient" shared preferences.
 */
package com.ralbelor.v2.he.data.repository

import android.content.Intent

import androidx.work.WorkManager

import com.ralbelor.ClickApplication
import com.ralbelor.api.RestClient
import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.he.Dispensation
import com.ralbelor.api.models.he.Patient
import com.ralbelor.api.models.he.request.DispenseTreatmentRequest
import com.ralbelor.api.service.HEService
import com.ralbelor.util.DateUtil
import com.ralbelor.util.NetworkUtil
import com.ralbelor.util.SharedPreferenceUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.rxjava3.core.Single

import java.util.Date

class PatientRepository {
    val service = RestClient.getInstance().createBackendApiService(HEService::class.java)
    var sharedPreference = SharedPreferenceUtils(ClickApplication.getInstance(), "he_patient")

    /**
     * Defaults to "0" before the first sync and doubles as the unique work name.
     */
    val lastSyncedAt: String
        get() = sharedPreference.get(LAST_SYNCED_AT, "0")!!

    fun syncData() {
        syncDispensations()
        syncPatient()

        val uniqueWorkId = lastSyncedAt
        try {
            WorkManager.getInstance(ClickApplication.getInstance()).cancelUniqueWork(uniqueWorkId)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        val timestamp = System.currentTimeMillis().toString()
        sharedPreference.put(LAST_SYNCED_AT, timestamp)
    }

    fun syncPatient() {
        // Null before the first successful pull, so the request carries no since-filter.
        val lastUpdatedAt = sharedPreference.get(LAST_UPDATED_AT, null)

        var pageNr = 1
        while (true) {
            // Pages of 100 are fetched until one is empty: 250 changed patients give pages 1–3
            // with 100, 100 and 50, and page 4 ends the loop. A null body returns early, like a
            // failed page.
            val response = service.getPatientListSync(pageNr, 100, lastUpdatedAt).execute().body() ?: return

            // A failed page aborts the sync without moving the update marker
            if (!response.success) {
                return
            }
            if (response.patients.isNullOrEmpty()) {
                break
            }

            response.patients.forEach {
                it.updateTreatmentStatus(false)
                Patient.insertOrUpdate(it)
            }
            pageNr++
        }

        // Only the day is stored, so the next pull asks for everything updated since that date.
        val timestamp = DateUtil.dateToString(Date(), "yyyy-MM-dd")
        sharedPreference.put(LAST_UPDATED_AT, timestamp)
    }

    fun syncDispensations() {
        val pendingDispensations = Dispensation.getPendingDispensations()
        if (pendingDispensations.isNotEmpty()) {
            val response = service.dispenseTreatmentsSync(DispenseTreatmentRequest(pendingDispensations)).execute().body()
            // The server returns ids as strings; each is converted and marked synced locally.
            response?.updatedIds?.forEach { id ->
                val dispenseID = id.toInt()
                Dispensation.updateSynced(dispenseID)
            }
            // A duplicate package number is deleted from local storage.
            response?.duplicatePackageNumbers?.forEach {
                Dispensation.getByPackageNumber(it)?.delete()
            }
        }

        try {
            // Sent whether or not anything was pending or confirmed.
            ClickApplication.getInstance().sendBroadcast(Intent("sync_dispensations_completed"))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun getPatient(id: String, facilityId: Int): Single<ApiResponse<List<Patient>>> {
        if (NetworkUtil.hasNetConnectivity(ClickApplication.getInstance())) {
            return service.getPatientList(null, null, null, id, null, facilityId)
                    .doOnSuccess { it.patients?.forEach { patient -> patient.updateTreatmentStatus() } }
        }

        val patients = Patient.getById(id, true)
        // A patient missing locally yields an empty list that is still marked successful.
        val listOfPatients = patients?.let { listOf(it) } ?: emptyList()
        return Single.just(ApiResponse(patients = listOfPatients, success = true))
    }

    fun searchPatients(keyword: String, facilityId: Int): Single<ApiResponse<List<Patient>>> {
        if (NetworkUtil.hasNetConnectivity(ClickApplication.getInstance())) {
            return service.getPatientList(null, null, null, null, keyword, facilityId)
                    .map {
                        it.patients?.forEach { patient ->
                            patient.updateTreatmentStatus()
                        }
                        it
                    }
        }

        // Offline search runs against local storage with the same keyword and facility.
        return Single.just(ApiResponse(patients = Patient.search(keyword, facilityId), success = true))
    }

    fun dispenseTreatments(request: DispenseTreatmentRequest): Single<ApiResponse<List<Int>>> {
        if (NetworkUtil.hasNetConnectivity(ClickApplication.getInstance())) {
            // Only dispensations the server confirmed are stored as synced
            return service.dispenseTreatments(request).doOnSuccess {
                request.input.forEach { dispensation ->
                    dispensation.isSynced = if (it.updatedIds?.contains(dispensation.treatmentId) == true) 1 else 0
                    if (dispensation.isSynced == 1) {
                        dispensation.save()
                    }
                }
            }
        }

        // Offline, every dispensation is saved without setting isSynced.
        request.input.forEach { it.save() }
        // input must be non-empty, since first() throws otherwise; data carries only the first
        // treatment id.
        return Single.just(ApiResponse(data = listOf(request.input.first().treatmentId), success = true, isOffline = true))
    }

    companion object {
        const val LAST_UPDATED_AT = "last_updated_at_1"
        const val LAST_SYNCED_AT = "last_synced_at"
    }
}
