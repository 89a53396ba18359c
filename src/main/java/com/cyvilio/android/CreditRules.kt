/*
 * Validates credit customer details and splits a cent total into dated installments, clamping
 * counts and intervals.
 */
package com.cyvilio.android

import java.time.LocalDate

fun creditCustomerIsComplete(customerId: String, name: String, phone: String): Boolean {
    if (name.trim().length < 2) return false
    // Once the name check passes, a customer ID is enough; otherwise the phone needs ten or more
    // digits, ignoring other characters.
    if (customerId.trim().isNotEmpty()) return true
    return phone.count { it.isDigit() } >= 10
}

fun installmentPlan(
        totalCents: Long,
        installments: Int,
        intervalDays: Int,
        firstDueDate: String
): List<InstallmentPlanEntry> {
    require(totalCents > 0L) { "O valor total precisa ser maior que zero." }
    // Counts are clamped to 1..120, so the total must cover one cent each.
    val safeInstallments = installments.coerceIn(1, 120)
    require(totalCents >= safeInstallments.toLong()) { "Cada parcela precisa ter pelo menos um centavo." }
    val safeInterval = intervalDays.coerceIn(1, 365)
    val firstDue = runCatching { LocalDate.parse(firstDueDate.trim()) }
            .getOrElse { throw IllegalArgumentException("Informe o primeiro vencimento no formato AAAA-MM-DD.") }

    // For example, 1000 cents in 3 gives base 333 and remainder 1, so the installments are 334,
    // 333 and 333.
    val base = totalCents / safeInstallments
    val remainder = totalCents % safeInstallments

    // The first `remainder` installments each take one extra cent.
    return (0 until safeInstallments).map { index ->
        InstallmentPlanEntry(
            index + 1,
            safeInstallments,
            firstDue.plusDays(safeInterval.toLong() * index),
            base + if (index < remainder) 1L else 0L
        )
    }
}
