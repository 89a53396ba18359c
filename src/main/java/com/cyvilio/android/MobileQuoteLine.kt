/*
 * Pairs a product with a quantity, prices the line in whole cents, and converts it to and from a
 * JSON object that nests the product's fields under "product". fromJson reads the keys toJson
 * writes and returns null on any parse failure.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import org.json.JSONObject

data class MobileQuoteLine(val product: ProductEntity, val quantity: Double) {
    /**
     * Rounds to the nearest cent with ties going to the even integer, e.g. 199 cents times 1.5 is
     * 298.5, which becomes 298.
     */
    val totalCents: Long
        get() = kotlin.math.round(product.priceCents * quantity).toLong()

    fun toJson(): JSONObject = JSONObject()
        .put("quantity", quantity)
        .put("product", JSONObject()
            .put("id", product.id)
            .put("catalogKey", product.catalogKey)
            .put("revision", product.revision)
            .put("name", product.name)
            .put("barcode", product.barcode)
            .put("sku", product.sku)
            .put("category", product.category)
            .put("unit", product.unit)
            .put("priceCents", product.priceCents)
            .put("costCents", product.costCents)
            .put("stock", product.stock)
            .put("imageUrl", product.imageUrl)
            .put("active", product.active)
            .put("rawJson", product.rawJson))

    companion object {
        // runCatching turns a missing required key (id, name, priceCents, quantity) or an
        // unparsable value into null instead of an exception.
        fun fromJson(value: JSONObject): MobileQuoteLine? = runCatching {
            val productValue = value.getJSONObject("product")
            // Missing optional fields fall back to "UN" for unit, true for active, "{}" for
            // rawJson, "" for strings and 0 for longs and stock.
            val product = ProductEntity(
                id = productValue.getString("id"),
                catalogKey = productValue.optString("catalogKey"),
                revision = productValue.optLong("revision"),
                name = productValue.getString("name"),
                barcode = productValue.optString("barcode"),
                sku = productValue.optString("sku"),
                category = productValue.optString("category"),
                unit = productValue.optString("unit", "UN"),
                priceCents = productValue.getLong("priceCents"),
                costCents = productValue.optLong("costCents"),
                stock = productValue.optDouble("stock", 0.0),
                imageUrl = productValue.optString("imageUrl"),
                active = productValue.optBoolean("active", true),
                rawJson = productValue.optString("rawJson", "{}")
            )
            // The quantity is checked only after construction, so a zero, negative, NaN or
            // infinite quantity also yields null.
            val quantity = value.getDouble("quantity")
            MobileQuoteLine(product, quantity)
        }.getOrNull()?.takeIf { it.quantity > 0 && it.quantity.isFinite() }
    }
}
