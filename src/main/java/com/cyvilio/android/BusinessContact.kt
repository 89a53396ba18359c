package com.cyvilio.android

/**
 * Holds a contact's identity, phone, email and address plus purchase count, totals and balance,
 * with money in whole cents.
 */
data class BusinessContact(
        val id: String,
        val name: String,
        val document: String,
        val phone: String,
        val email: String,
        val address: CustomerAddress168 = CustomerAddress168(),
        val lastPurchaseAt: String = "",
        val purchaseCount: Int = 0,
        val purchasedCents: Long = 0L,
        val balanceCents: Long = 0L
)
