package com.cyvilio.android.data

import android.content.Context
import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

class MeuPdvRepository(
    private val context: Context,
    private val api: CloudApi,
    val sessions: SecureSessionStore,
) {
    private val native168Mutex = Mutex()
    private val serviceMutex = Mutex()
    private val catalogMutex = Mutex()
    private val quoteMutex = Mutex()
    private val syncMutex = Mutex()
    private val cashMutex169 = Mutex()

    suspend fun native168(action: String, input: JSONObject = JSONObject()): JSONObject {
        val session = sessions.read()
        require(session.operatorToken.isNotBlank()) { "Confirme o PIN do operador." }
        val dao = dao(session)
        val payload = JSONObject(input.toString())
            .put("action", action)
            .put("fingerprint", sessions.fingerprint)
        val readOnly = action in setOf("pricing.get", "gas.list", "customers.stats", "customers.history", "branches.list", "branches.catalog", "branches.debts")
        if (readOnly) {
            // The key is a SHA-256 hex of the full payload, so each action and input pair has its
            // own cache entry.
            val key = "native168:" + MessageDigest.getInstance("SHA-256").digest(payload.toString().toByteArray()).joinToString("") { "%02x".format(it) }
            try {
                return api.native168(session.accountToken, session.operatorToken, payload).apply {
                    // If the company changed mid-call this throws before caching, and the catch
                    // rethrows it because it is not a network error.
                    require(sessions.activeAccountId.value == session.accountId) { "A empresa foi alterada." }
                    put("cachedAt", System.currentTimeMillis())
                    dao.saveState(AppStateEntity(key, toString()))
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Only network failures and transient server errors fall back to the cached copy
                if (error !is IOException && (error !is CloudException || error.status !in setOf(408, 429, 502, 503, 504))) throw error
                // With no cached copy the original error is rethrown.
                return JSONObject(dao.state(key) ?: throw error).put("offlineCache", true)
            }
        }
        native168Mutex.withLock {
            // The PIN is stripped so the stored pending record never holds it and does not affect
            // whether two requests count as the same intent.
            val intent = JSONObject(payload.toString()).apply { remove("adminPin") }
            val pending = dao.state("native168_pending")?.takeIf(String::isNotBlank)?.let(::JSONObject)
            if (pending != null && pending.getString("intent") != intent.toString()) {
                // An earlier operation never got an answer: resend it with its original id instead of running the new one
                val previous = JSONObject(pending.getString("intent"))
                    .put("operationId", pending.getString("operationId"))
                // These actions had their PIN stripped from the stored intent, so a resend needs
                // the same action and a freshly entered PIN.
                if (previous.optString("action") in setOf("gas.cancel", "stock.entry")) {
                    require(action == previous.optString("action") && input.optString("adminPin").isNotBlank()) {
                        "Há uma operação sem resposta. Abra novamente a mesma operação e confirme o PIN para recuperar o resultado."
                    }
                    previous.put("adminPin", input.getString("adminPin"))
                }
                try {
                    api.native168(session.accountToken, session.operatorToken, previous)
                    dao.saveState(AppStateEntity("native168_pending", ""))
                } catch (error: CloudException) {
                    // These statuses are final rejections, so the record is dropped; any other
                    // failure keeps it for a later resend.
                    if (error.status in setOf(400, 401, 403, 409, 422)) dao.saveState(AppStateEntity("native168_pending", ""))
                    throw error
                }
                // Even after a successful resend this throws, so the new request is never run and
                // the caller must refresh first.
                throw IllegalStateException("A operação anterior foi recuperada sem duplicar. Atualize a lista e confira o resultado antes de continuar.")
            }
            // Reuse the pending id for the same intent so a retry is not duplicated on the server
            val operationId = pending?.optString("operationId") ?: UUID.randomUUID().toString()
            // Saved before the call so that a timeout or process death still leaves the id to
            // resend.
            dao.saveState(AppStateEntity("native168_pending", JSONObject().put("operationId", operationId).put("intent", intent.toString()).toString()))
            try {
                val result = api.native168(session.accountToken, session.operatorToken, payload.put("operationId", operationId))
                dao.saveState(AppStateEntity("native168_pending", ""))
                require(sessions.activeAccountId.value == session.accountId) { "Operação salva na empresa original. Atualize a empresa atual." }
                return result
            } catch (error: Exception) {
                if (error is CloudException && error.status in setOf(400, 401, 403, 409, 422)) dao.saveState(AppStateEntity("native168_pending", ""))
                throw error
            }
        }
    }
}
