/*
 * Decides whether a denial is a subscription block, and trims message text, falling back when it
 * is blank or the literal text null.
 */
package com.cyvilio.android

fun isSubscriptionBlock169(status: Int?, code: String, hardBlocked: Boolean, active: Boolean?, message: String): Boolean {
    val normalizedCode = code.uppercase()
    // Device-level codes never count as subscription blocks, whatever the flags say.
    if (normalizedCode in setOf("EXTRA_DEVICE_PAYMENT_REQUIRED", "DEVICE_REMOVED", "DEVICE_BLOCKED", "DEVICE_LIMIT_REACHED")) {
        return false
    }
    if (normalizedCode.startsWith("SUBSCRIPTION_")) {
        return normalizedCode in setOf("SUBSCRIPTION_ADMIN_REQUIRED", "SUBSCRIPTION_PAYMENT_REQUIRED", "SUBSCRIPTION_BLOCKED")
    }
    // Codes without a known prefix fall back to the flags and the message text.
    return hardBlocked || (status == 402 && active == false) || (active != true && message.contains("assinatura bloqueada", ignoreCase = true))
}

fun readableMessage169(value: String?, fallback: String): String {
    return value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: fallback
}
