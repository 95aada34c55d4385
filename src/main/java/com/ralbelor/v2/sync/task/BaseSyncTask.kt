/*
 * Pages through one record type from the server for the logged-in user and keeps its place in a
 * Sync row, so a run that stops early resumes after the last saved page. In sync, getData fetches
 * each page, then the row is updated and saved and onProgress reports a running count, until an
 * empty page ends the pass. The outcome becomes a SyncResult, and subclasses supply only getData
 * and the syncType key.
 */
package com.ralbelor.v2.sync.task

import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.ListDto
import com.ralbelor.app.UserInfo
import com.ralbelor.db.model.Sync
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date

abstract class BaseSyncTask<T : ListDto>(
        private val syncType: String,
        val onProgress: (Int, Int) -> Unit,
        val onError: (Exception) -> Unit
) {

    /**
     * Set by cancel(), which also runs on an unauthenticated response; the loop checks it once per
     * pass, so the page in flight still finishes.
     */
    private var isCancelled = false

    fun sync(): SyncResult {
        try {
            val userLoggedIn = UserInfo.getUserLoggedIn() ?: return SyncResult.Cancelled
            val sync = Sync.getByUserIdAndType(userLoggedIn.userName, syncType)
            var completed = false
            // Taken before the first request, so records changed while pages are fetched fall after
            // the saved watermark and are fetched again next run.
            val now = Date()
            do {
                // The saved page plus one, so a pass that was cut short resumes, and a finished
                // pass, which left page at 0, starts again at page 1.
                val page: Int = sync.page + 1
                val limit: Int = sync.pageSize ?: 500
                val response = getData(userLoggedIn.userId, userLoggedIn.orgIdentifier, page, limit, sync.lastUpdatedAt)
                if (response.isOk()) {
                    val data = response.data as ListDto
                    sync.page = data.page
                    sync.pageSize = data.limit
                    sync.total = data.total
                    // An empty page means every page has been fetched.
                    sync.completed = if (data.isEmpty()) 1 else 0
                    if (sync.completed == 1) {
                        sync.page = 0
                        // The watermark moves only when the server reported records, so a pass
                        // with total 0 leaves lastUpdatedAt as it was.
                        if (data.total > 0) {
                            sync.lastUpdatedAt = now
                        }
                        completed = true
                    } else {
                        // This uses the requested limit, not the page's: page 3 with limit 500 and
                        // count 200 reports 1200 of total.
                        onProgress((sync.page - 1) * limit + data.count(), sync.total)
                    }
                    sync.updatedAt = Date()
                    sync.save()
                } else if (response.isUnauthenticatedError()) {
                    cancel()
                    completed = false
                } else {
                    // Thrown into the catch below, so any other failed response ends as Retry
                    // after onError runs.
                    throw Exception(response.errorMessage)
                }
            } while (!completed && !isCancelled)
            return if (completed) SyncResult.Success else SyncResult.Cancelled
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            onError.invoke(e)
            return SyncResult.Retry
        }
    }

    fun cancel() {
        isCancelled = true
    }

    abstract fun getData(userId: Int, orgIdentifier: String, page: Int, limit: Int, lastUpdatedAt: Date? = null): ApiResponse<T>

}
