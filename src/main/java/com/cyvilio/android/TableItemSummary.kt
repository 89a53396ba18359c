/*
 * Immutable value for one line item: key, name, quantity and whole-number cent amounts.
 */
package com.cyvilio.android

data class TableItemSummary(
    val catalogKey: String,
    val name: String,
    val quantity: Double,
    val unitPriceCents: Long,
    val totalCents: Long
)
