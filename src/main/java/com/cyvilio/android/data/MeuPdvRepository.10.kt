package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import java.io.IOException
import java.time.ZonedDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MeuPdvRepository(
    internal val api: CloudApi,
    private val sessions: SecureSessionStore,
) {

    // Builds the sale payload, resumes or records a pending Pix attempt, and falls back to an offline
    // manual Pix or the outbox when the cloud cannot take the sale.
    suspend fun submitSale(
        lines: List<CartLine>,
        paymentMethod: String,
        paymentKind: String,
        paymentLabel: String,
        customer: JSONObject?,
        creditDueDate: String,
        creditInstallments: Int,
        creditIntervalDays: Int,
        tableData: JSONObject?,
        printReceipt: Boolean,
        printTargetDeviceId: String?,
        payments: JSONArray?,
        fiscalRequested: Boolean,
    ): JSONObject {
        require(lines.isNotEmpty()) { "Adicione produtos ao carrinho." }
        var operationId = UUID.randomUUID().toString()
        val items = JSONArray()
        for (line in lines) {
            items.put(saleLineJson(line))
        }
        // Every timestamp below comes from this one value, truncated to whole seconds so they all
        // agree.
        val now = ZonedDateTime.now().withNano(0)
        val sale = JSONObject()
            .put("paymentMethod", paymentMethod)
            .put("paymentKind", paymentKind)
            .put("paymentLabel", paymentLabel)
            .put("items", items)
            .put("pricingRulesVersion", 162)
            .put("printReceipt", printReceipt)
            .put("printTargetDeviceId", printTargetDeviceId)
            .put("fiscalRequested", fiscalRequested)
            .put("soldAt", now.toInstant().toString())
            .put("createdAt", now.toOffsetDateTime().toString())
            .put("businessDate", now.toLocalDate().toString())
            .put("businessTime", now.toLocalTime().toString())
            .put("businessTimezone", now.zone.id)
        if (payments != null && payments.length() > 0) {
            sale.put("payments", payments)
        }
        if (creditDueDate.isNotBlank()) {
            sale.put("creditDueDate", creditDueDate)
        }
        // Out-of-range values are clamped rather than rejected. For example, 0 installments
        // becomes 1 and 500 becomes 120.
        sale.put("creditInstallments", creditInstallments.coerceIn(1, 120))
        sale.put("creditIntervalDays", creditIntervalDays.coerceIn(1, 365))
        if (customer != null) {
            sale.put("customer", customer)
        }
        if (tableData != null) {
            // Table fields are copied last, so they overwrite sale fields with the same key.
            for (key in tableData.keys()) {
                sale.put(key, tableData.opt(key))
            }
        }
        var envelope = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("operationId", operationId)
            .put("sale", sale)
        val session = sessions.read()
        val dao = dao(session)
        val pixRequested = paymentKind == "pix" ||
            (0 until (payments?.length() ?: 0)).any { index ->
                payments?.optJSONObject(index)?.optString("kind") == "pix"
            }
        // getString throws if the cash object has no id.
        sessions.privateState169(session.accountId, offlineKey169(session))
            ?.optJSONObject("data")
            ?.optJSONObject("cash")
            ?.let { cash -> sale.put("cashSession169", cash.getString("id")) }

        // A blank stored value means no attempt is pending.
        val pendingAttempt = dao.state("pending_pix_attempt").orEmpty()
            .takeUnless { it.isBlank() }
            ?.let { JSONObject(it) }
        // A Pix charge must not be silently lost: it is tracked as a pending attempt until the cloud answers.
        val guardPix = when {
            pendingAttempt != null -> true
            !pixRequested -> false
            else -> automaticPixProvider(dao.state("pix_provider").orEmpty())
        }
        if (pendingAttempt != null) {
            // A stored attempt is resumed only for a sale with the same intent. A different cart
            // gets a 409, so a second Pix charge cannot start while the first is unconfirmed.
            if (saleIntent(pendingAttempt.getJSONObject("sale")) != saleIntent(sale)) {
                throw CloudException(
                    409,
                    "Existe uma cobran\u00e7a sem confirma\u00e7\u00e3o. Retome a cobran\u00e7a original antes de iniciar outra.",
                    "PIX_CONFIRMATION_PENDING",
                )
            }
            // Resuming sends the stored envelope and its operationId rather than the freshly built
            // ones, so the retry repeats the original request.
            envelope = pendingAttempt
            operationId = pendingAttempt.getString("operationId")
        }
        if (guardPix) {
            // This is persisted before the network call, so a crash or failure during the request
            // still leaves the attempt recorded.
            dao.saveState(AppStateEntity("pending_pix_attempt", envelope.toString()))
        }

        val response = runCatching {
            // While earlier outbox operations are unsent, this is treated as a network failure, so
            // a non-Pix sale queues behind them instead of jumping ahead.
            if (dao.pendingCount() > 0) {
                throw IOException("Aguardando opera\u00e7\u00f5es anteriores")
            }
            api.submitSale(session.accountToken, session.operatorToken, envelope)
        }
        val result = response.getOrElse { error ->
            val transient = error is CloudException && error.status in setOf(408, 429, 502, 503, 504)
            if (guardPix) {
                // Only definite rejections of a fresh attempt clear it; anything else keeps the charge pending.
                if (pendingAttempt == null && error is CloudException &&
                    error.status in setOf(400, 401, 403, 422) &&
                    error.code != "INVALID_SERVER_RESPONSE"
                ) {
                    dao.saveState(AppStateEntity("pending_pix_attempt", ""))
                    throw error
                }
                throw CloudException(
                    503,
                    "O banco ainda n\u00e3o confirmou a cria\u00e7\u00e3o do PIX. Retome a mesma cobran\u00e7a; ela n\u00e3o foi convertida para manual.",
                    "PIX_CONFIRMATION_PENDING",
                )
            }
            // Any other error, such as a validation failure, propagates without queueing the sale.
            if (error !is IOException && !transient) {
                throw error
            }
            cachedBootstrap169(session)
            // Table sales are never stored offline, because the balance must be confirmed by the
            // cloud.
            if (tableData != null) {
                throw RuntimeException(
                    "Para cobrar uma mesa o celular precisa confirmar o saldo com a Cloud. Verifique a internet e tente novamente.",
                    error,
                )
            }
            val pixPayment = payments?.let { array ->
                (0 until array.length())
                    .mapNotNull { array.optJSONObject(it) }
                    .firstOrNull { it.optString("kind").equals("pix", ignoreCase = true) }
            }
            if (paymentKind.equals("pix", ignoreCase = true) || pixPayment != null) {
                val pixConfig = sessions.offlinePixConfig(session.accountId)
                // This uses the Pix share of a split payment if present, otherwise the cart total.
                // For example, lines of 1500 and 2500 give 4000.
                val amountCents = pixPayment?.optLong("amountCents") ?: lines.sumOf { it.totalCents }
                // Without an offline Pix config the payload is empty, and the result reports
                // withoutQrCode.
                val copyPaste = if (pixConfig == null) {
                    ""
                } else {
                    PixManualPayload.generate(
                        pixConfig.optString("key"),
                        amountCents,
                        pixConfig.optString("merchantName", "MEUPDV"),
                        pixConfig.optString("city", "SAO PAULO"),
                        "APP" + operationId.replace("-", "").take(20),
                    )
                }
                JSONObject()
                    .put("ok", true)
                    .put("offlineManualPending", true)
                    .put("manualConfirmation", true)
                    .put("operationId", operationId)
                    .put("saleId", operationId)
                    .put("provider", "manual_offline")
                    .put("paymentStatus", "awaiting_manual_confirmation")
                    .put("amountCents", amountCents)
                    .put("withoutQrCode", copyPaste.isBlank())
                    .put("copyPaste", copyPaste)
                    .put("offlineSaleEnvelope", envelope.toString())
                    .put(
                        "message",
                        "Sem internet: receba o Pix fora do aplicativo, confira o cr\u00e9dito e confirme manualmente para salvar a venda.",
                    )
            } else {
                dao.enqueue(
                    OutboxEntity(
                        operationId = operationId,
                        type = "sale",
                        payload = bindActor169(session, envelope).toString(),
                    )
                )
                scheduleSync()
                JSONObject()
                    .put("ok", true)
                    .put("queued", true)
                    .put("operationId", operationId)
                    .put("message", "Venda salva no aparelho e aguardando sincronizacao.")
            }
        }
        // This is reached only when a result exists, so any exception above leaves the pending
        // attempt in place.
        if (guardPix || pendingAttempt != null) {
            dao.saveState(AppStateEntity("pending_pix_attempt", ""))
        }

        val hostCommandId = result.optString("hostCommandId")
        if (printReceipt && hostCommandId.isNotBlank() && result.optString("paymentStatus") == "approved") {
            result.put("printPending", true)
                .put("message", "Venda salva. O cupom foi encaminhado ao caixa Windows.")
        }
        if (result.optString("paymentStatus") == "approved" || result.optString("status") == "approved") {
            // A failed catalog refresh is ignored, so the sale result is still returned.
            runCatching { refreshCatalogIncremental(session) }
        }
        return result
    }
}
