/*
 * Describes one sale with its payment, status and fiscal fields, keeping every money amount in
 * Long cents.
 */
package com.cyvilio.android

/**
 * Unless passed, grossCents and netCents copy totalCents, while the discount, cost, fee, tax and
 * profit amounts start at zero and canCancel at false.
 */
data class SaleSummary(
    val id: String,
    val number: String,
    val totalCents: Long,
    val paymentMethod: String,
    val origin: String,
    val soldAt: String,
    val operatorName: String,
    val deviceName: String,
    val status: String,
    val grossCents: Long = totalCents,
    val discountCents: Long = 0L,
    val costCents: Long = 0L,
    val feeCents: Long = 0L,
    val taxCents: Long = 0L,
    val netCents: Long = totalCents,
    val profitCents: Long = 0L,
    val customerName: String = "",
    val fiscalStatus: String = "",
    val fiscalNumber: String = "",
    val fiscalAccessKey: String = "",
    val deviceId: String = "",
    val canCancel: Boolean = false,
)
