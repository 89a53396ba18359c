/*
 * Groups a product with its transaction count, quantity, revenue, cost and profit amounts in
 * cents, plus its transaction summaries.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

data class ProductInsight(
    val product: ProductEntity,
    val transactionCount: Int,
    val quantity: Double,
    val revenueCents: Long,
    val costCents: Long,
    val profitCents: Long,
    val transactions: List<ProductTransactionSummary>
)
