/*
 * Describes one payment method; requiresCustomer and quickAccess both default to false.
 */
package com.cyvilio.android

data class PaymentMethodOption(
    val id: String,
    val kind: String,
    val label: String,
    val requiresCustomer: Boolean = false,
    val quickAccess: Boolean = false
)
