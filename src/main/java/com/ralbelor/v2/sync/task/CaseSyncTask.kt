/*
 * Syncs cases under the "case" Sync key, blocking on the repository's case request so each page is
 * fetched synchronously inside BaseSyncTask's loop.
 */
package com.ralbelor.v2.sync.task

import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.CaseListDto
import com.ralbelor.api.repository.PatientRepository
import java.util.Date

class CaseSyncTask(onProgress: (Int, Int) -> Unit, onError: (Exception) -> Unit) :
    BaseSyncTask<CaseListDto>("case", onProgress, onError) {
    override fun getData(userId: Int, orgIdentifier: String, page: Int, limit: Int, lastUpdatedAt: Date?): ApiResponse<CaseListDto> {
        return PatientRepository.instance.getCases(userId, orgIdentifier, page, limit, lastUpdatedAt).blockingGet()
    }
}
