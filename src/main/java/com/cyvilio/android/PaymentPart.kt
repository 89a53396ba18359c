/*
 * One payment share in cents; receivedCents defaults to amountCents when omitted.
 */
package com.cyvilio.android

data class PaymentPart(
    val method: PaymentMethodOption,
    val amountCents: Long,
    val receivedCents: Long = amountCents
)
