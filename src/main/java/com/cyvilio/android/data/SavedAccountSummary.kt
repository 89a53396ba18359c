/*
 * Carries the identifying details and active flag of one stored account.
 */
package com.cyvilio.android.data

data class SavedAccountSummary(
    val id: String,
    val email: String,
    val companyName: String,
    val operatorName: String,
    val active: Boolean,
)
