/*
 * Maps sync outcomes to WorkManager results. Cancelled counts as success, so WorkManager does not
 * retry a sync that stopped for a missing or unauthenticated user.
 */
package com.ralbelor.v2.sync.task

import androidx.work.ListenableWorker

enum class SyncResult {
    Success, Failure, Retry, Cancelled;

    fun toWorkerResult(): ListenableWorker.Result {
        return when (this) {
            Success, Cancelled -> ListenableWorker.Result.success()
            Failure -> ListenableWorker.Result.failure()
            Retry -> ListenableWorker.Result.retry()
        }
    }
}
