/*
 * Sale helpers: one decides whether a sale's status still allows cancelling, and the other
 * rewrites timestamps into uniform sortable keys.
 */
@file:JvmName("MainViewModelKt")

package com.cyvilio.android

import java.util.Locale

fun saleCanBeCancelled(sale: SaleSummary): Boolean {
    val blockedStatuses = setOf(
        "cancelled",
        "canceled",
        "void",
        "voided",
        "refunded",
        "cancelamento pendente"
    )
    // The status is trimmed and lowercased, so " Voided " is blocked, while any unlisted status
    // allows cancelling.
    return sale.status.trim().lowercase(Locale.ROOT) !in blockedStatuses
}

fun saleChronologyKey(value: String): String {
    val clean = value.trim()
    val match = Regex("""^(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2})(?::(\d{2}))?""").find(clean)
    return if (match != null) {
        val date = match.groupValues[1]
        val time = match.groupValues[2]
        // Missing seconds become "00" and the T becomes a space; text that does not match is
        // returned trimmed.
        val seconds = match.groupValues.getOrElse(3) { "" }.ifBlank { "00" }
        "$date $time:$seconds"
    } else {
        clean
    }
}
