/*
 * Holds a customer quote built from cart lines and converts it to and from JSON. create stamps a
 * new id, a dated number and the creation time. toJson and fromJson round-trip a camelCase form,
 * while toCloudJson emits a snake_case form with money in decimal units instead of cents. The
 * quote total is never stored and is always recomputed from the lines.
 */
package com.cyvilio.android

import com.cyvilio.android.data.CartLine
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class MobileQuote(
    val id: String,
    val number: String,
    val status: String,
    val title: String,
    val customerId: String,
    val customerName: String,
    val customerPhone: String,
    val customerEmail: String,
    val validUntil: String,
    val lines: List<MobileQuoteLine>,
    val createdAt: Long,
    val publicUrl: String = "",
    val downloadUrl: String = "",
    val publishError: String = "",
    val saleId: String = ""
) {
    /**
     * Sum of each line's totalCents; an empty list gives 0.
     */
    val totalCents: Long get() = lines.sumOf { it.totalCents }

    /**
     * Maps known status codes to Portuguese labels; any other code is shown as it stands.
     */
    val statusLabel: String
        get() = when (status) {
            "analysis" -> "Pendente · aguardando aprovação"
            "pending_payment" -> "Aguardando pagamento"
            "paid" -> "Cobrado · venda concluída"
            "draft" -> "Rascunho"
            "cancelled" -> "Cancelado"
            "approved" -> "Aprovado · pronto para cobrar"
            else -> status
        }

    /**
     * Writes every constructor field under its own camelCase key, which are the keys fromJson
     * reads back.
     */
    fun toJson(): JSONObject {
        val array = JSONArray()
        lines.forEach { array.put(it.toJson()) }
        return JSONObject()
            .put("id", id).put("number", number).put("status", status)
            .put("title", title)
            .put("customerId", customerId).put("customerName", customerName)
            .put("customerPhone", customerPhone).put("customerEmail", customerEmail)
            .put("validUntil", validUntil).put("createdAt", createdAt)
            .put("publicUrl", publicUrl).put("downloadUrl", downloadUrl)
            .put("publishError", publishError).put("saleId", saleId)
            .put("lines", array)
    }

    /**
     * Prices and totals are divided by 100.0, so 12345 cents is sent as 123.45; subtotal and total
     * carry the same value, and createdAt, the publish fields and saleId are left out.
     */
    @Throws(JSONException::class)
    fun toCloudJson(): JSONObject {
        val array = JSONArray()
        lines.forEach { line ->
            array.put(
                JSONObject()
                    .put("productId", line.product.id)
                    .put("description", line.product.name)
                    .put("name", line.product.name)
                    .put("unit", line.product.unit)
                    .put("quantity", line.quantity)
                    .put("unitPrice", line.product.priceCents / 100.0)
                    .put("lineTotal", line.totalCents / 100.0)
            )
        }
        return JSONObject()
            .put("id", id)
            .put("quote_number", number)
            .put("status", status)
            .put("title", title)
            .put("customer_id", customerId)
            .put("customer_name", customerName)
            .put("customer_phone", customerPhone)
            .put("customer_email", customerEmail)
            .put("valid_until", validUntil)
            .put("subtotal", totalCents / 100.0)
            .put("total", totalCents / 100.0)
            .put("items", array)
    }

    companion object {
        fun create(
            lines: List<CartLine>, customerId: String, customerName: String,
            customerPhone: String, customerEmail: String, title: String,
            validUntil: String, status: String
        ): MobileQuote {
            val id = UUID.randomUUID().toString()
            // Today's date in BASIC_ISO_DATE form (yyyyMMdd) is followed by the first six UUID
            // characters uppercased, so a UUID starting "a1b2c3" ends the number with "A1B2C3".
            val number = "ORC-${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}-${id.take(6).uppercase()}"
            // A blank title becomes "Orçamento"; customer fields are trimmed, but validUntil and
            // status are kept as given.
            return MobileQuote(
                id, number, status, title.trim().ifBlank { "Orçamento" }, customerId,
                customerName.trim(), customerPhone.trim(), customerEmail.trim(), validUntil,
                lines.map { MobileQuoteLine(it.product, it.quantity) }, System.currentTimeMillis()
            )
        }

        /**
         * Returns null if id or number is missing, if building throws, if id is blank or if no
         * line survives; other missing fields become empty, status "draft", title "Orçamento" and
         * createdAt 0.
         */
        fun fromJson(value: JSONObject): MobileQuote? = runCatching {
            // A missing lines array counts as empty, which makes the final check reject the quote;
            // entries that are not objects, or that MobileQuoteLine.fromJson returns null for, are
            // dropped.
            val array = value.optJSONArray("lines") ?: JSONArray()
            MobileQuote(
                value.getString("id"), value.getString("number"),
                value.optString("status", "draft"), value.optString("title", "Orçamento"),
                value.optString("customerId"),
                value.optString("customerName"), value.optString("customerPhone"),
                value.optString("customerEmail"), value.optString("validUntil"),
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { MobileQuoteLine.fromJson(it) }
                }, value.optLong("createdAt"),
                value.optString("publicUrl"), value.optString("downloadUrl"),
                value.optString("publishError"), value.optString("saleId")
            )
        }.getOrNull()?.takeIf { it.id.isNotBlank() && it.lines.isNotEmpty() }
    }
}
