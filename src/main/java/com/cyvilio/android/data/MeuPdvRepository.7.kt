package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class MeuPdvRepository(
    val api: CloudApi,
    private val sessions: SecureSessionStore,
    private val catalogMutex: Mutex,
) {
    /**
     * The mutex lets only one refresh read and advance the catalog cursor at a time.
     */
    suspend fun refreshCatalogIncremental(sessionOverride: SessionSnapshot? = null): Int = catalogMutex.withLock {
        val session = sessionOverride ?: sessions.read()
        // Blank tokens skip the network call and report zero rows.
        if (session.accountToken.isBlank() || session.operatorToken.isBlank()) return 0
        val dao = dao(session)
        // A missing, unparsable or negative stored revision restarts from 0, a full pull.
        var since = dao.state("catalog_revision")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        var total = 0
        var page = 0
        // Pulls pages until the server reports no more data, the cursor stops advancing, or 50 pages were read.
        do {
            val response = api.pullCatalog(session.accountToken, session.operatorToken, sessions.getFingerprint(), since)
            total += response.optJSONArray("rows")?.length() ?: 0
            persistCatalog(response, dao)
            // Without "nextSince" the cursor stays put, so the hasMore check below ends the loop.
            val next = response.optLong("nextSince", since)
            val hasMore = response.optBoolean("hasMore") && next > since
            since = next
            page += 1
        } while (hasMore && page < 50)
        // Counts rows received over all pages, e.g. 3 pages of 100 give 300.
        total
    }

    suspend fun tables(): JSONObject {
        val session = sessions.read()
        return api.tables(session.accountToken, session.operatorToken, sessions.getFingerprint())
    }

    suspend fun createTables(quantity: Int, capacity: Int): JSONObject {
        val session = sessions.read()
        return api.createTables(session.accountToken, session.operatorToken, sessions.getFingerprint(), quantity, capacity)
    }
    suspend fun updateTableStatus(tableId: Int, status: String, printTargetDeviceId: String = ""): JSONObject {
        val session = sessions.read()
        return api.updateTableStatus(
            session.accountToken,
            session.operatorToken,
            sessions.getFingerprint(),
            tableId,
            status,
            printTargetDeviceId,
        )
    }

    suspend fun cancelTable(tableId: Int, reason: String, pin: String): JSONObject {
        val session = sessions.read()
        return api.cancelTable(session.accountToken, session.operatorToken, sessions.getFingerprint(), tableId, reason, pin)
    }

    suspend fun renameTable(tableId: Int, name: String): JSONObject {
        val session = sessions.read()
        return api.renameTable(session.accountToken, session.operatorToken, sessions.getFingerprint(), tableId, name)
    }

    suspend fun sendTableOrder(
        tableId: Int,
        tableCode: String,
        tableName: String,
        lines: List<CartLine>,
        customerName: String,
        notes: String,
        sendToKitchen: Boolean,
        printTargetDeviceId: String = "",
    ): JSONObject {
        // Fails with IllegalArgumentException before any id is made or request sent.
        require(lines.isNotEmpty()) { "Adicione pelo menos um produto ao pedido." }
        // One id serves as operationId, remoteOrderId and the outbox key, so the queued copy
        // carries the same identity as the direct attempt.
        val operationId = UUID.randomUUID().toString()
        val items = JSONArray()
        lines.forEach { items.put(saleLineJson(it)) }
        val payload = JSONObject()
            .put("operationId", operationId)
            .put("remoteOrderId", operationId)
            .put("tableCode", tableCode)
            .put("tableName", tableName)
            .put("customerName", customerName.trim())
            .put("notes", notes.trim())
            .put("items", items)
            .put("sendToKitchen", sendToKitchen)
            .put("printTargetDeviceId", printTargetDeviceId)
        val session = sessions.read()
        val dao = dao(session)
        return runCatching {
            api.sendTableOrder(session.accountToken, session.operatorToken, sessions.getFingerprint(), tableId, payload)
        }.getOrElse { error ->
            // Network failures and transient server statuses queue the order in the outbox instead of failing.
            val temporary = (error is CloudException && error.status in setOf(408, 429, 502, 503, 504)) ||
                error is IOException
            // Only network failures and the statuses 408, 429, 502, 503 and 504 queue the order;
            // any other error, such as a 400, reaches the caller unchanged and nothing is stored.
            if (!temporary) throw error
            val envelope = JSONObject().put("tableId", tableId).put("payload", payload)
            val signedEnvelope = bindActor169(session, envelope)
            dao.enqueue(OutboxEntity(operationId = operationId, kind = "table_order", payloadJson = signedEnvelope.toString()))
            scheduleSync()
            // A queued order still returns ok=true; callers must check "queued" to tell it from a
            // confirmed send.
            return JSONObject()
                .put("ok", true)
                .put("queued", true)
                .put("operationId", operationId)
                .put("message", "Pedido salvo no aparelho. A cozinha e o Host receberão quando a internet voltar.")
        }
    }

}
