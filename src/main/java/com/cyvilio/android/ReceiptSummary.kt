/*
 * Holds what is needed to print one finished sale as a receipt: header identity, cart lines,
 * payment and credit terms, delivery details and print or sync status flags.
 */
package com.cyvilio.android

import com.cyvilio.android.data.CartLine

/**
 * Optional fields default to blank, zero, false or empty, which the text renderer treats as
 * absent; createdAt defaults to construction time.
 */
data class ReceiptSummary(
    val saleId: String,
    val saleNumber: String,
    val companyName: String,
    val operatorName: String,
    val deviceName: String,
    val paymentLabel: String,
    val totalCents: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val lines: List<CartLine>,
    val printMessage: String = "",
    val printFailed: Boolean = false,
    val queuedOffline: Boolean = false,
    val customerName: String = "",
    val customerPhone: String = "",
    val creditDueDate: String = "",
    val creditInstallments: Int = 0,
    val creditIntervalDays: Int = 0,
    val customerAddress: String = "",
    val paymentDetails: List<String> = emptyList(),
    val deliveryTitle: String = "",
    val deliveryNote: String = "",
    val driverName: String = "",
    val unpaid: Boolean = false,
)
