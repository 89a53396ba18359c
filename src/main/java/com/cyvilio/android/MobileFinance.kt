/*
 * Turns the "accounts" and "reminders" arrays of a business JSON object into sorted FinanceSummary
 * rows, reading each field from the first non-empty of several alternative keys. Money stays in
 * Long cents throughout: moneyValue converts unit amounts to cents, and parseFinance derives the
 * paid and remaining amounts from the status, the total and any stored balance. The remaining
 * helpers classify, search, format and merge those rows. mergeFinancePending keeps local
 * pendingSync rows that the cloud list does not yet reflect, and the labels are produced in
 * Brazilian Portuguese.
 */
package com.cyvilio.android

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * NFD splits "Carnê" into base letters plus a combining mark, and \p{M}+ removes that mark, giving
 * "carne". This lets plain-ASCII checks such as "carne" in text match accented input.
 */
fun normalizedSearch(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "").lowercase().trim()

/**
 * Key order is priority: the trimmed text of the first usable key wins, a literal "null" string is
 * skipped, and "" is returned when no key matches.
 */
fun JSONObject.textValue(vararg names: String) = names
    .asSequence()
    .mapNotNull { name -> when {
        // isNull is true both for a missing key and for JSON null, so either case falls through to
        // the next name.
        isNull(name) -> null
        else -> opt(name)?.toString()?.trim()
    } }
    .firstOrNull { it.isNotEmpty() && it != "null" }.orEmpty()

// Keys in [cents] already hold cents; keys in [units] hold whole currency units.
private fun JSONObject.moneyValue(cents: List<String>, units: List<String>) = (cents + units)
    .asSequence()
    .mapNotNull { name -> textValue(name).takeIf { it.isNotEmpty() }?.replace(',', '.')?.toBigDecimalOrNull()?.let { name to it } }
    .firstOrNull()?.let { (name, raw) -> if (name in cents) raw else raw * BigDecimal(100) }
    ?.let { runCatching { it.setScale(0, RoundingMode.HALF_UP).longValueExact() }.getOrNull() }

/**
 * A null business yields an empty list. distinctBy keeps the first row for each source:id pair.
 * Rows with money left sort first, then by dueAt compared as a string (ISO dates sort
 * chronologically), then by id.
 */
fun parseFinance(business: JSONObject?, customers: List<BusinessContact>) = run {
    // When contact ids repeat, associateBy keeps the last contact.
    val contacts = customers.associateBy { it.id }
    listOf("accounts", "reminders").flatMap { key ->
        val array = business?.optJSONArray(key) ?: return@flatMap emptyList()
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            if (item.textValue("deleted_at", "deletedAt").isNotBlank() ||
                item.textValue("deleted", "is_deleted", "isDeleted") in setOf("true", "1")) return@mapNotNull null
            // The fallback id, such as "accounts-3", depends on array position and changes if the
            // array is reordered.
            val id = item.textValue("sourceMasterId", "id").ifBlank { "$key-$index" }
            // A customer id of "0" is treated as no customer.
            val customerId = item.textValue("customer_id", "customerId", "linked_customer_id").takeIf { it != "0" }.orEmpty()
            val customer = contacts[customerId]
            // Without a status, done=true reads as "paid" and anything else as "open".
            val rawStatus = item.textValue("status").ifBlank { if (item.optBoolean("done")) "paid" else "open" }
            // A missing or unparseable amount becomes 0, and a negative one is clamped to 0. For
            // example, "amount": "12,50" gives 1250 cents.
            val total = (item.moneyValue(listOf("amount_cents", "amountCents"), listOf("amount", "value")) ?: 0L).coerceAtLeast(0)
            val paidStatuses = setOf("paid", "received", "completed", "approved")
            // A paid-like status counts the full total as paid, ignoring any stored paid amount.
            val paid = if (rawStatus.lowercase() in paidStatuses) total else item.moneyValue(listOf("paid_amount_cents", "paidCents"), listOf("paid_amount", "paidAmount")) ?: 0L
            val stored = item.moneyValue(listOf("balanceCents", "remainingCents"), listOf("balance", "remaining_amount"))
            val cancelledStatuses = setOf("cancelled", "canceled", "void", "cancelada")
            // For example, total 10000 with paid 3000 and no stored balance leaves 7000, and a
            // stored balance of 12000 clamps to 10000. A cancelled or paid status forces 0.
            val remaining = if (rawStatus.lowercase() in cancelledStatuses || rawStatus.lowercase() in paidStatuses) 0L
                else (stored ?: (total - paid)).coerceIn(0, total)
            val paymentRaw = item.textValue("payment_method", "paymentMethod")
            val text = normalizedSearch("${item.textValue("category")} $paymentRaw ${item.textValue("description", "title", "name")}")
            // The order of checks decides ties, so "boleto" wins over "carne". The description is
            // part of the text too, so a title mentioning boleto also selects Boleto.
            val method = when {
                "boleto" in text -> "Boleto"
                "carne" in text -> "Carnê"
                listOf("fiado", "crediario", "credit_store").any { it in text } -> "Fiado"
                else -> "Conta"
            }
            val installmentText = item.textValue("installment", "installmentLabel")
            // "2/5" yields installment 2 of 5. Explicit numeric fields take precedence through
            // optInt, and the fallback is 1.
            val installmentMatch = Regex("(\\d+)\\s*/\\s*(\\d+)").find(installmentText)
            // The arguments are positional, so they must follow FinanceSummary's constructor
            // order. paid is clamped to the range 0..total here.
            FinanceSummary(
                id,
                item.textValue("description", "title", "name").ifBlank { "Conta sem descrição" },
                item.textValue("type", "kind").ifBlank { if (key == "reminders") "reminder" else "payable" },
                total, item.textValue("due_date", "dueDate", "due_at", "dueAt", "date"), rawStatus,
                item.textValue("recurrence").ifBlank { "once" },
                customerId, customer?.name?.takeIf { it.isNotBlank() } ?: item.textValue("customer_name", "customerName", "person"),
                customer?.phone?.takeIf { it.isNotBlank() } ?: item.textValue("customer_phone", "customerPhone", "phone", "whatsapp"),
                paid.coerceIn(0, total), remaining,
                item.optInt("installment_number", installmentMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1),
                item.optInt("installment_count", installmentMatch?.groupValues?.get(2)?.toIntOrNull() ?: 1),
                item.textValue("document_number", "documentNumber", "saleNumber"),
                item.textValue("credit_sale_id", "creditSaleId", "recurrence_group"), method,
                item.textValue("note", "notes"), key,
                method != "Conta" || item.textValue("credit_sale_id", "creditSaleId").isNotBlank(),
                item.toString(),
            )
        }
    }.distinctBy { "${it.source}:${it.id}" }.sortedWith(compareBy<FinanceSummary>({ it.remainingCents <= 0L }, { it.dueAt }, { it.id }))
}

val FinanceSummary.isReceivable: Boolean
    get() = kind.lowercase() in setOf("receivable", "receive", "income", "a receber")

/**
 * This set repeats cancelledStatuses in parseFinance, so change both together.
 */
val FinanceSummary.isCancelled: Boolean
    get() = status.lowercase() in setOf("cancelled", "canceled", "void", "cancelada")

/**
 * An unlinked row gets a key unique to its source and id, so it never groups with other rows.
 */
val FinanceSummary.customerKey: String
    get() = customerId.takeIf { it.isNotBlank() }?.let { "customer:$it" } ?: "unlinked:$source:$id"

fun FinanceSummary.isOverdue(today: LocalDate = LocalDate.now()): Boolean {
    if (remainingCents <= 0) return false
    // Only the first 10 characters are parsed as an ISO date. An unparseable date is never
    // overdue, and a row due today is not overdue.
    return runCatching { LocalDate.parse(dueAt.take(10)).isBefore(today) }.getOrDefault(false)
}

fun FinanceSummary.matches(query: String): Boolean {
    val haystack = normalizedSearch("$customerName $customerPhone $title $documentNumber $debtType $dueAt $id")
    // Every whitespace-separated term must appear as a substring. A blank query splits into [""],
    // which matches every row.
    return normalizedSearch(query).split(Regex("\\s+")).all { it in haystack }
}

/**
 * Text that is not an ISO date is returned unchanged, and blank text becomes "Sem vencimento".
 */
fun mobileDate(raw: String) = runCatching {
    LocalDate.parse(raw.take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
}.getOrElse { raw.ifBlank { "Sem vencimento" } }

/**
 * For example, 1250 cents becomes 12.5 and is formatted as Brazilian reais.
 */
fun mobileMoney(cents: Long) = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)

fun mergeFinancePending(cloud: List<FinanceSummary>, current: List<FinanceSummary>) = run {
    // A local edit stays pending until the cloud has a row with the same id, status and amount.
    val pending = current.filter { item ->
        item.pendingSync && cloud.none { it.id == item.id && it.status == item.status && it.amountCents == item.amountCents }
    }
    // Pending rows replace cloud rows with the same id and are appended at the end, outside
    // parseFinance's sort order.
    cloud.filterNot { item -> pending.any { it.id == item.id } } + pending
}

/**
 * Unknown codes pass through unchanged, and blank ones get a placeholder.
 */
fun paymentLabel(raw: String) = when (raw.lowercase()) {
    "cash" -> "Dinheiro"
    "pix", "pix_mp" -> "Pix"
    "credit", "credit_manual" -> "Cartão de crédito"
    "debit", "debit_manual" -> "Cartão de débito"
    "boleto" -> "Boleto bancário"
    "fiado", "credit_store" -> "Fiado"
    "customer_credit" -> "Crédito de devolução"
    else -> raw.ifBlank { "Pagamento não informado" }
}

/**
 * Matching ignores case, and unrecognised statuses are shown as given.
 */
fun saleStatusPt(raw: String) = when (raw.lowercase()) {
    "completed", "paid", "approved" -> "Concluída"
    "pending", "awaiting_payment" -> "Pendente"
    "cancelled", "canceled", "void" -> "Cancelada"
    "refunded" -> "Devolvida"
    "processing" -> "Em processamento"
    else -> raw.ifBlank { "Não informado" }
}
