package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import java.time.Instant
import kotlinx.coroutines.delay
import org.json.JSONObject

class MeuPdvRepository(private val api: CloudApi, private val sessions: SecureSessionStore) {
    suspend fun hasPendingPixAttempt(): Boolean = !dao().state("pending_pix_attempt").isNullOrBlank()

    suspend fun retryPendingPix(): JSONObject {
        val session = sessions.read()
        val dao = dao(session)
        val raw = dao.state("pending_pix_attempt").orEmpty()
        // A missing or blank stored attempt both end here with an error.
        require(raw.isNotBlank()) { "Não há uma cobrança pendente de recuperação." }
        val result = api.submitSale(session.accountToken, session.operatorToken, JSONObject(raw))
        // This check runs after the sale was submitted but before the pending attempt is cleared.
        // If the active account changed meanwhile, the stored attempt survives so it can be
        // resumed in the original company.
        require(sessions.activeAccountId.value == session.accountId) { "A empresa foi trocada. Retome a cobrança na empresa original." }
        // Clearing means storing a blank value, which hasPendingPixAttempt already reads as no
        // pending attempt.
        dao.saveState(AppStateEntity("pending_pix_attempt", ""))
        return result
    }

    /**
     * Marca a venda do envelope offline como Pix manual confirmado e a
     * enfileira na outbox para sincronização.
     */
    suspend fun confirmOfflineManualPix(pending: JSONObject): JSONObject {
        require(pending.optBoolean("offlineManualPending")) { "Esta cobrança não é um Pix manual offline pendente." }
        val copyPaste = pending.optString("copyPaste").trim()
        val envelope = JSONObject(pending.getString("offlineSaleEnvelope"))
        val operationId = envelope.getString("operationId")
        val updatedSale = envelope.getJSONObject("sale")
            .put("offlineManualPixConfirmed", true)
            .put("offlineManualPixCopyPaste", copyPaste)
            .put("offlineManualPixWithoutQr", copyPaste.isBlank())
            .put("offlineManualPixConfirmedAt", Instant.now().toString())
        envelope.put("sale", updatedSale)
        val session = sessions.read()
        val dao = dao(session)
        // The envelope's operationId is the outbox key and is returned to the caller, so both
        // refer to the same queued sale.
        dao.enqueue(
            OutboxEntity(
                operationId = operationId,
                type = "sale",
                envelopeJson = bindActor169(session, envelope).toString()
            )
        )
        scheduleSync()
        return JSONObject().put("ok", true).put("queued", true).put("operationId", operationId)
            .put("message", "Pix confirmado manualmente. Venda salva no aparelho e aguardando sincronização.")
    }

    suspend fun pixStatus(saleId: String, confirm: Boolean = false): JSONObject {
        val session = sessions.read()
        val device = sessions.fingerprint
        val status = api.pixStatus(session.accountToken, session.operatorToken, device, saleId, confirm)
        val commandId = status.optString("hostCommandId")
        // printPending is set only when the charge is approved and a host command id came back.
        // Otherwise the status is returned as received.
        if (status.optString("status") == "approved" && commandId.isNotBlank()) {
            status.put("printPending", true).put("message", "Pagamento confirmado. O cupom foi encaminhado ao caixa Windows.")
        }
        return status
    }

    @Suppress("unused")
    private suspend fun awaitCommand(commandId: String, maximumAttempts: Int = 24): JSONObject {
        val session = sessions.read()
        val token = session.accountToken
        val operator = session.operatorToken
        val attempts = maximumAttempts.coerceIn(1, 60)
        var last = JSONObject().put("status", "pending")
        repeat(attempts) { attempt ->
            last = api.commandStatus(token, operator, sessions.fingerprint, commandId)
            when (last.optString("status")) {
                "applied" -> return last
                "failed", "cancelled" -> {
                    val result = last.optJSONObject("result")
                    val detail = result?.optString("error")?.ifBlank { null }
                        ?: result?.optString("message")?.ifBlank { null }
                        ?: "O caixa Windows recusou a impressão."
                    throw RuntimeException(detail)
                }
            }
            delay(500)
        }
        throw RuntimeException("O caixa Windows não confirmou a solicitação a tempo. Ela continua preservada na fila; escolha outro caixa online ou tente novamente.")
    }

    suspend fun saleDetail(saleId: String): JSONObject {
        val session = sessions.read()
        return api.saleDetail(session.accountToken, session.operatorToken, sessions.fingerprint, saleId)
    }

}
