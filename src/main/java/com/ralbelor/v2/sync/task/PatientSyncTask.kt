/*
 * Syncs patients under the "patient" Sync key; getData waits on the repository's patient request
 * with blockingGet, so BaseSyncTask's page loop makes one request at a time.
 */
package com.ralbelor.v2.sync.task

import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.PatientListDto
import com.ralbelor.api.repository.PatientRepository
import java.util.Date

class PatientSyncTask(onProgress: (Int, Int) -> Unit, onError: (Exception) -> Unit) :
        BaseSyncTask<PatientListDto>("patient", onProgress, onError) {
    override fun getData(userId: Int, orgIdentifier: String, page: Int, limit: Int, lastUpdatedAt: Date?): ApiResponse<PatientListDto> {
        return PatientRepository.instance.getPatients(userId, orgIdentifier, page, limit, lastUpdatedAt).blockingGet()
    }
}
