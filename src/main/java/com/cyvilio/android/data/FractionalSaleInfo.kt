/*
 * Holds a product's parsed fractional-sale settings, with prices in cents.
 */
package com.cyvilio.android.data

data class FractionalSaleInfo(
    val enabled: Boolean,
    val unitsPerPackage: Double,
    val baseUnit: String,
    val packageUnit: String,
    val unitPriceCents: Long,
    val packagePriceCents: Long,
    val unitBarcode: String,
    val packageBarcode: String
)
