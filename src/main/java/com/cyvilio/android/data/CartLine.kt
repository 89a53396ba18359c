package com.cyvilio.android.data

data class CartLine(val product: ProductEntity, val quantity: Double) {
    /**
     * Same rule as MobileQuoteLine: ties round to even, 199 cents × 1.5 = 298.5 gives 298.
     */
    val totalCents: Long
        get() = kotlin.math.round(product.priceCents * quantity).toLong()
}
