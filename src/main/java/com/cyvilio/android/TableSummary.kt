/*
 * Immutable snapshot of a table with its status, opening details, cent amounts, line items and
 * print target, compared by value as a data class.
 */
package com.cyvilio.android

/**
 * Only the first six properties are required; the rest default to empty, zero or false.
 */
data class TableSummary(
    val id: Int,
    val code: String,
    val name: String,
    val capacity: Int,
    val status: String,
    val updatedAt: String,
    val openedAt: String = "",
    val openedByOperatorName: String = "",
    val openedByDeviceName: String = "",
    val openedSource: String = "",
    val originalTotalCents: Long = 0,
    val paidCents: Long = 0,
    val remainingCents: Long = 0,
    val itemCount: Int = 0,
    val items: List<TableItemSummary> = emptyList(),
    val ownedByCurrentOperator: Boolean = false,
    val canCharge: Boolean = false,
    val printTargetDeviceId: String = "",
    val printTargetDeviceName: String = "",
    val printTargetOnline: Boolean = false,
    val printTargetCashOpen: Boolean = false
)
