package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.Instant
import java.time.ZonedDateTime
import java.util.UUID

class MeuPdvRepository(
    val api: CloudApi,
    private val sessions: SecureSessionStore
) {
    private val cashMutex169 = Mutex()

    /**
     * The mutex runs cash operations one at a time, so two calls can't both see no open cash and
     * both open one. Accepted amounts run from 0 to 100,000,000 cents, i.e. up to 1,000,000.00.
     */
    private suspend fun cashOperation169(action: String, cents: Long): JSONObject = cashMutex169.withLock {
        val session = sessions.read(); if (cents < 0L || cents > 100_000_000L) throw IllegalArgumentException("Confira o valor do caixa.")
        val bootstrap = cachedBootstrap169(session); val permissions = bootstrap.optJSONArray("permissions") ?: JSONArray()
        // The operator needs either the "*" permission or the exact action name.
        if ((0 until permissions.length()).none { permissions.optString(it) in setOf("*", action) }) throw IllegalArgumentException("O operador não tem permissão para esta operação.")
        val cash = bootstrap.optJSONObject("cash"); val opening = action == "cash.open"
        // "cash.open" requires no cached cash; every other action requires an open one.
        if (opening == (cash != null)) throw IllegalArgumentException(if (opening) "O caixa já está aberto." else "Não há caixa aberto neste aparelho.")
        val cashSessionId = if (opening) UUID.randomUUID().toString() else cash!!.getString("id"); val operationId = UUID.randomUUID().toString()
        val signedInput = JSONObject().put("action", action).put("operationId", operationId).put("fingerprint", sessions.fingerprint).put("cashSessionId", cashSessionId).put("amountCents", cents).put("occurredAt", System.currentTimeMillis() / 1000)
        val input = bindActor169(session, signedInput); val dao = dao(session)
        // Queues the operation in the outbox when the server can't be reached right now.
        val response = try { if (dao.pendingCount() > 0) throw IOException("Aguardando operações anteriores"); api.native168(session.accountToken, session.operatorToken, input) } catch (error: Exception) {
            // Only errors accepted by temporaryConnection169 are queued; others propagate. A
            // non-empty outbox raises an IOException, so if that check accepts it, the operation
            // queues behind earlier entries instead of overtaking them.
            if (!temporaryConnection169(error)) throw error
            dao.enqueue(OutboxEntity(operationId = operationId, kind = "cash169", payloadJson = input.toString()))
            // The queued reply mirrors a server reply. An opening builds the new session from the
            // generated id, and other actions copy the cached cash as closed with closingCents.
            scheduleSync(); JSONObject().put("ok", true).put("queued", true).put("cash", if (opening) JSONObject().put("id", cashSessionId).put("openingCents", cents).put("status","open").put("openedAt", Instant.now().toString()) else JSONObject(cash!!.toString()).put("status","closed").put("closingCents", cents))
        }
        val merged = response.optJSONObject("cash")
        // Only an opening keeps cash in the cache; any other action clears it.
        updateCachedCash169(session, if (opening) merged else null); response.put("message", if (response.optBoolean("queued")) "Caixa salvo neste aparelho. Será sincronizado na ordem das operações quando a conexão voltar." else "Caixa confirmado no servidor.")
    }
    suspend fun openWaiterShift():JSONObject{val s=sessions.read();return api.openWaiterShift(s.accountToken,s.operatorToken,sessions.fingerprint)}
    suspend fun closeWaiterShift():JSONObject{val s=sessions.read();return api.closeWaiterShift(s.accountToken,s.operatorToken,sessions.fingerprint)}
    suspend fun employees():JSONObject{val s=sessions.read();return api.employees(s.accountToken,s.operatorToken,sessions.fingerprint)}
    suspend fun saveEmployee(employee:JSONObject,adminPin:String):JSONObject{val s=sessions.read();return api.saveEmployee(s.accountToken,s.operatorToken,JSONObject().put("fingerprint",sessions.fingerprint).put("adminPin",adminPin).put("employee",employee))}

    suspend fun queueSale(lines: List<CartLine>, paymentMethod: String, customer: JSONObject? = null): String {
        require(lines.isNotEmpty()) { "Adicione produtos ao carrinho." }; val operationId=UUID.randomUUID().toString(); val items=JSONArray(); lines.forEach{items.put(saleLineJson(it))}
        // Nanoseconds are dropped so every date and time field comes from the same
        // second-precision moment.
        val businessMoment=ZonedDateTime.now().withNano(0); val sale=JSONObject().put("paymentMethod",paymentMethod).put("items",items).put("soldAt",businessMoment.toInstant().toString()).put("createdAt",businessMoment.toOffsetDateTime().toString()).put("businessDate",businessMoment.toLocalDate().toString()).put("businessTime",businessMoment.toLocalTime().toString()).put("businessTimezone",businessMoment.zone.id)
        if(customer!=null)sale.put("customer",customer)
        // Sales are never sent directly; they always go through the outbox.
        val raw=JSONObject().put("fingerprint",sessions.fingerprint).put("operationId",operationId).put("sale",sale); val session=sessions.read(); val envelope=dao(session); val payloadJson=bindActor169(session, raw).toString(); envelope.enqueue(OutboxEntity(operationId=operationId,kind="sale",payloadJson=payloadJson)); scheduleSync(); return operationId
    }

}
