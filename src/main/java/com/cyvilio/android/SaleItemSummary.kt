/*
 * Describes one sold line item, with prices in whole cents as Long.
 */
package com.cyvilio.android

data class SaleItemSummary(
    val name: String,
    val quantity: Double,
    val unit: String,
    val unitPriceCents: Long,
    val totalCents: Long,
)
