/*
 * Derives what the quotes list and shared text show of a quote. The creation date comes from the
 * epoch-millisecond createdAt in the device's time zone and is used by both validityDays and
 * createdLabel. validityDays reads only the first 10 characters of validUntil and falls back to 0
 * when they don't parse.
 */
package com.cyvilio.android

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

// What the quotes list shows of a quote.
val MobileQuote.displayTitle: String get() = title.ifBlank { "Orçamento" }

val MobileQuote.items: List<MobileQuoteLine> get() = lines

private val MobileQuote.createdDate: LocalDate
    get() = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).toLocalDate()

/** Days from creation to validUntil; 0 when there is no valid date. */
val MobileQuote.validityDays: Long
    get() = runCatching { ChronoUnit.DAYS.between(createdDate, LocalDate.parse(validUntil.take(10))) }.getOrDefault(0L)

val MobileQuote.createdLabel: String get() = createdDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

/**
 * Blank entries, such as a missing validity or public URL, are filtered out, so the shared text
 * has no empty lines.
 */
val MobileQuote.shareText: String
    get() = (listOf("Orçamento $number · $displayTitle") +
        lines.map { "${formatQuantity(it.quantity)} ${it.product.unit} ${it.product.name} · ${mobileMoney(it.totalCents)}" } +
        listOf("Total ${mobileMoney(totalCents)}", if (validUntil.isBlank()) "" else "Válido até ${mobileDate(validUntil)}", publicUrl))
        .filter { it.isNotBlank() }.joinToString("\n")
