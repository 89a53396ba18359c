/*
 * Parses stock, minimum and maximum from text and adds them, along with the product's revision and
 * a replace mode, to the product payload. The payload is then pushed as "stock.adjust", and the
 * result's message or a default is shown.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

internal suspend fun MainViewModel.saveStockBody(
    stockText: String,
    minText: String,
    maxText: String,
    base: ProductEntity
) {
    // Unparseable stock throws IllegalStateException; min and max instead fall back to 0.0, and
    // negatives are raised to 0.0, so "-3" becomes 0.0.
    val stock = stockText.replace(',', '.').toDoubleOrNull()
        ?: error("Informe o estoque atual.")
    val min = minText.replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
    val max = maxText.replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
    val payload = productPayloadWithoutImageUpload(base)
        .put("id", base.id)
        .put("catalogKey", base.catalogKey)
        .put("baseRevision", base.revision)
        .put("stock", stock)
        .put("minStock", min)
        .put("maxStock", max)
        .put("stockMode", "replace")
    val result = repository.pushProduct(payload, "stock.adjust")
    _ui.value = _ui.value.copy(message = result.optString("message").ifBlank { "Estoque atualizado e sincronizado." })
}
