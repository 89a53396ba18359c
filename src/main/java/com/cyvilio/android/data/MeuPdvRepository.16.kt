package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MeuPdvRepository(
    internal val api: CloudApi,
    private val sessions: SecureSessionStore
) {
    /**
     * Serializes sync runs so that two concurrent calls never work through the same pending queue
     * at once.
     */
    private val syncMutex = Mutex()

    // Sends queued offline operations to the cloud and marks each one sent or failed. The first
    // failure stops the sync after a catalog refresh; a full run also prunes old sent records.
    suspend fun syncPending(accountId: String): Int = syncMutex.withLock {
        if (accountId.isBlank()) return@withLock 0
        val session = sessions.read(accountId)
        // A session for another account, or one with a blank token, makes the sync return 0
        // without touching the queue.
        if (session.accountId != accountId || session.accountToken.isBlank()) return@withLock 0
        val database = dao(session)
        // The cutoff is now minus 300,000 ms (five minutes).
        val staleBefore = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)
        database.recoverInterrupted(staleBefore)
        var sent = 0
        // At most 4 batches of 25 are sent, so one call sends no more than 100 operations. The
        // rest wait for the next run.
        repeat(4) {
            val batch = database.pending(25)
            batch.forEach { operation ->
                // Stop as soon as an operation can't be marked as sending.
                if (database.markSending(operation.id) != 1) return@withLock sent
                val error = runCatching {
                    val payload = JSONObject(operation.payloadJson)
                    val actorJson = queuedActor169(session, payload)
                    when (operation.type) {
                        "sale" -> api.submitSale(session.accountToken, actorJson, JSONObject(operation.payloadJson))
                        "cash169" -> api.native168(session.accountToken, actorJson, payload)
                        "table_order" -> {
                            val envelope = JSONObject(operation.payloadJson)
                            val tableId = envelope.getInt("tableId")
                            api.sendTableOrder(session.accountToken, actorJson, sessions.getFingerprint(), tableId, envelope.getJSONObject("payload"))
                        }
                        "product_push" -> {
                            val response = api.pushProducts(session.accountToken, actorJson, JSONObject(operation.payloadJson))
                            // A nonzero conflictCount is treated as a failure even though the
                            // request returned, so the operation is marked failed.
                            if (response.optInt("conflictCount", 0) != 0) throw IllegalArgumentException("O produto foi alterado em outro aparelho. Atualize o catálogo antes de reenviar.")
                        }
                        "business_mutation" -> api.mutateBusiness(session.accountToken, actorJson, JSONObject(operation.payloadJson))
                        else -> throw IllegalStateException("Operacao offline desconhecida: ${operation.type}")
                    }
                }.exceptionOrNull()
                if (error == null) {
                    database.markSent(operation.id)
                    sent += 1
                } else {
                    // The stored message is capped at 500 characters, and a null message is stored
                    // as empty.
                    database.markFailed(operation.id, error.message.orEmpty().take(500))
                    // A refresh failure is ignored so the count sent so far is still returned.
                    runCatching { refreshCatalogIncremental(session) }
                    return@withLock sent
                }
            }
        }
        runCatching { refreshCatalogIncremental(session) }
        // Sent records older than seven days are removed. This only runs when no operation failed
        // or was skipped.
        database.pruneSent(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
        sent
    }
}
