/*
 * Holds one plan's id, name, display price text and highlight flag.
 */
package com.cyvilio.android

data class PlanOption(
    val id: String,
    val name: String,
    val priceLabel: String,
    val highlighted: Boolean
)
