/*
 * Holds one purchase's fields as read-only values, with the unit cost in whole cents.
 */
package com.cyvilio.android

data class PurchaseSummary(
    val id: String,
    val productId: String,
    val catalogKey: String,
    val name: String,
    val quantity: Double,
    val unitCostCents: Long,
    val status: String
)
