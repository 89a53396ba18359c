/*
 * Describes one installment: its number out of count, its due date and its amount in cents.
 */
package com.cyvilio.android

import java.time.LocalDate

data class InstallmentPlanEntry(
    val number: Int,
    val count: Int,
    val dueDate: LocalDate,
    val amountCents: Long
)
