/*
 * Background job that pushes one account's pending changes through the application's repository
 * and asks to run again until nothing is left.
 */
package com.cyvilio.android.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyvilio.android.MeuPdvApplication

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        const val ACCOUNT_ID = "account_id"
    }

    override suspend fun doWork(): Result {
        val app = applicationContext as MeuPdvApplication
        val accountId = inputData.getString(ACCOUNT_ID).orEmpty()
        // A missing or blank account id ends the job as successful, so it is not retried.
        if (accountId.isBlank()) return Result.success()
        val secrets = app.repository.sessions.read(accountId)
        // The sync is skipped, not retried, unless both tokens are stored.
        if (secrets.accountToken.isBlank() || secrets.operatorToken.isBlank()) return Result.success()
        return try {
            app.repository.syncPending(accountId)
            // If items are still pending after a pass, the job asks to run again.
            if (app.repository.pendingSyncCount(accountId) > 0) Result.retry() else Result.success()
        } catch (e: Throwable) {
            // Any failure, not just exceptions, leads to a retry.
            Result.retry()
        }
    }
}
