package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class MeuPdvRepository(
    internal val api: CloudApi,
    private val sessions: SecureSessionStore
) {
    // Sends a business mutation to the cloud; when the call fails in a way that can be retried later,
    // the mutation is stored in the outbox and a sync is scheduled.
    suspend fun mutateBusiness(entity: String, action: String, data: JSONObject): JSONObject {
        // Created once, so the direct call and a queued retry share one operationId.
        val operationId = UUID.randomUUID().toString()
        val envelope = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("operationId", operationId)
            .put("entity", entity)
            .put("action", action)
            .put("data", data)
        // Outside the try, so session or DAO failures are never queued.
        val session = sessions.read()
        val dao = dao(session)
        try {
            return api.mutateBusiness(session.accountToken, session.operatorToken, envelope)
        } catch (error: Throwable) {
            // Only IOException and statuses 408, 429, 502, 503 and 504 queue the mutation; other
            // errors propagate unchanged.
            val network = error is IOException || error is CloudException && error.status in setOf(408, 429, 502, 503, 504)
            if(!network) throw error
            cachedBootstrap169(session)
            val actorBoundPayload = bindActor169(session, envelope).toString()
            dao.enqueue(OutboxEntity(operationId = operationId, type = "business_mutation", payload = actorBoundPayload))
            scheduleSync()
            // "queued" marks a mutation stored locally rather than accepted by the cloud.
            return JSONObject().put("ok", true).put("queued", true).put("operationId", operationId)
                .put("message", "Alteração salva no aparelho e aguardando sincronização.")
        }
    }

}
