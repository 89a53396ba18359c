/*
 * Holds one finance entry. Callers must pass id, title, kind, amountCents, dueAt and status, and
 * every other field falls back to a default.
 */
package com.cyvilio.android

/**
 * remainingCents defaults to amountCents, so 5000 cents gives 5000 remaining; a passed paidCents
 * is not subtracted.
 */
data class FinanceSummary(
    val id: String,
    val title: String,
    val kind: String,
    val amountCents: Long,
    val dueAt: String,
    val status: String,
    val recurrence: String = "once",
    val customerId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val paidCents: Long = 0L,
    val remainingCents: Long = amountCents,
    val installmentNumber: Int = 1,
    val installmentCount: Int = 1,
    val documentNumber: String = "",
    val groupId: String = "",
    val debtType: String = "Conta",
    val note: String = "",
    val source: String = "accounts",
    val linkedCredit: Boolean = false,
    val rawJson: String = "{}",
    val pendingSync: Boolean = false
)
