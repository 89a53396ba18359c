/*
 * Holds one sale's figures for a product: amounts are Long cents, while sale time, names, payment
 * method and status stay plain strings.
 */
package com.cyvilio.android

data class ProductTransactionSummary(
    val saleNumber: String,
    val quantity: Double,
    val unit: String,
    val totalCents: Long,
    val costCents: Long,
    val profitCents: Long,
    val soldAt: String,
    val operatorName: String,
    val deviceName: String,
    val paymentMethod: String,
    val status: String,
    val cancelled: Boolean
)
