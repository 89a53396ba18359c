/*
 * Wraps a service order kept as a raw JSON string and exposes its fields as computed properties,
 * which reparse the string on each access. Search normalizes the query and selected fields, then
 * requires every query token to appear in the joined text. Top-level helpers hold the status
 * labels, decide whether technical assistance is available, and validate mobile payment splits and
 * fiscal requests, signalling failure with IllegalArgumentException and a user-facing message.
 */
package com.cyvilio.android

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class MobileServiceOrder(val rawJson: String) {

    /**
     * A new JSONObject is built on each read, so changes made to the returned object are not kept
     * in rawJson.
     */
    val data: JSONObject get() = JSONObject(rawJson)

    /**
     * getString throws JSONException when id is missing, unlike the opt accessors below, which
     * fall back to defaults.
     */
    val id: String get() = data.getString("id")

    val number: String get() = data.optString("number")

    val customerName: String get() = data.optString("customerName")

    val status: String get() = data.optString("status", "checkin")

    val updatedAt: Long get() = data.optLong("updatedAt")

    val quoteId: String get() = data.optString("quoteId")

    val lines: List<MobileQuoteLine>
        get() {
            val itemsArray = data.optJSONArray("items") ?: JSONArray()
            // Entries in the items array that are not objects are dropped instead of failing the
            // whole list.
            return (0 until itemsArray.length()).mapNotNull { index ->
                itemsArray.optJSONObject(index)?.let { MobileQuoteLine.fromJson(it) }
            }
        }

    val totalCents: Long get() = lines.sumOf { it.totalCents }

    fun matches(query: String): Boolean {
        val tokens = normalizedSearch(query).split(Regex("\\s+"))
        if (tokens.isEmpty()) return true
        val searchableText = normalizedSearch(listOf(
            number,
            customerName,
            data.optString("customerPhone"),
            data.optString("serial"),
            data.optString("brand"),
            data.optString("model"),
            data.optString("deviceType"),
        ).joinToString(" "))
        return tokens.all(searchableText::contains)
    }

    companion object {
        // Creates a new check-in order; the number is built from today's date and the start of the id.
        fun create(): MobileServiceOrder {
            val id = UUID.randomUUID().toString()
            // Revision starts at 0 and items and events start as empty arrays, so lines is empty
            // and totalCents is 0 for a new order.
            return MobileServiceOrder(
                JSONObject()
                    .put("id", id)
                    .put("number", "OS-${LocalDate.now()}-${id.take(6).uppercase()}")
                    .put("status", "checkin")
                    .put("createdAt", System.currentTimeMillis())
                    .put("revision", 0)
                    .put("warrantyDays", 90)
                    .put("items", JSONArray())
                    .put("events", JSONArray())
                    .toString()
            )
        }
    }
}

/**
 * linkedMapOf keeps insertion order, so iteration yields statuses in the listed workflow order.
 */
val serviceStatuses = linkedMapOf(
    "checkin" to "Recebido",
    "diagnosis" to "Em diagnóstico",
    "awaiting_approval" to "Aguardando aprovação",
    "approved" to "Aprovado",
    "repair" to "Em reparo",
    "waiting_parts" to "Aguardando peça",
    "ready" to "Pronto para retirada",
    "delivered" to "Entregue",
    "cancelled" to "Cancelado",
)

// Technical assistance needs the feature in the subscription (or a matching
// business module), a ready session and customer management rights.
fun assistanceEnabled(ui: AppUiState): Boolean {
    // A missing subscription or features array counts as no feature, and either of the two feature
    // ids is enough.
    val hasFeature = ui.subscription?.optJSONArray("features")?.let { features ->
        (0 until features.length()).any { features.optString(it) in setOf("technical_assistance", "technical_service_orders") }
    } ?: false
    return ui.stage == AuthStage.READY &&
        (hasFeature || ui.businessModule in setOf("technical_assistance", "technical_service")) &&
        (ui.permissions.contains("customers.manage") || ui.permissions.contains("*"))
}

/**
 * Checks run in order and throw on the first broken rule: total and part count (1 to 12),
 * duplicate method ids, more than one Pix part, per-part amounts, the sum, then customer credit. A
 * cash part with amount 5000 and received 6000 passes and leaves change, while a card part with
 * the same numbers fails.
 */
fun validateMobilePayments(parts: List<PaymentPart>, total: Long) {
    if (total <= 0L || parts.size !in 1..12) {
        throw IllegalArgumentException("Revise o total e as formas de pagamento.")
    }
    if (parts.map { it.method.id }.distinct().size != parts.size) {
        throw IllegalArgumentException("Uma forma de pagamento foi repetida.")
    }
    if (parts.count { it.method.kind == "pix" } > 1) {
        throw IllegalArgumentException("Use uma única cobrança Pix por venda.")
    }
    if (parts.any {
            it.amountCents <= 0L || it.receivedCents < it.amountCents ||
                (it.method.kind != "cash" && it.receivedCents != it.amountCents)
        }
    ) {
        throw IllegalArgumentException("Valores de pagamento ou troco inválidos.")
    }
    // addExact throws ArithmeticException on overflow instead of wrapping, so a huge sum cannot
    // wrap around to equal the total.
    val sum = parts.fold(0L) { accumulator, part ->
        Math.addExact(accumulator, part.amountCents)
    }
    if (sum != total) {
        throw IllegalArgumentException("A soma dos pagamentos deve ser igual ao total.")
    }
    // Customer credit needs balance authorization on the Host, so it is refused here.
    if (parts.any { it.method.id == "customer_credit" }) {
        throw IllegalArgumentException("Crédito de devolução precisa de autorização de saldo no Host.")
    }
}

/**
 * Returns false when nothing was requested and true only when requested on a ready, supported
 * device outside training; other requested cases throw, with training checked first.
 */
fun validateMobileFiscal(
    requested: Boolean,
    ready: Boolean,
    training: Boolean,
    supported: Boolean,
): Boolean {
    if (!requested) return false
    if (training) {
        throw IllegalArgumentException("Aparelho em treinamento. Nenhuma nota de produção foi solicitada.")
    }
    if (!ready || !supported) {
        throw IllegalArgumentException(
            "Conclua a configuração fiscal e a integração Android no Cloud antes de emitir. A venda ainda não foi enviada."
        )
    }
    return true
}
