/*
 * Holds a variation's fields as entered: cost, price and stock values stay strings, and size and
 * color default to empty.
 */
package com.cyvilio.android

internal data class ProductVariationDraft(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String,
    val cost: String,
    val price: String,
    val stock: String,
    val minStock: String,
    val active: Boolean,
    val size: String = "",
    val color: String = ""
)
