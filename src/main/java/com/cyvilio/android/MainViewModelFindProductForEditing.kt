/*
 * Looks up an editable product by an already cleaned code and reports the outcome through a
 * callback instead of a return value. The callback gets a display result paired with the product,
 * or with null when nothing matched.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainViewModel.findProductForEditing(
    clean: String,
    onResult: (ProductScanResult, ProductEntity?) -> Unit
) {
    // Any failure of the lookup but cancellation counts as no match, so onResult is called exactly once either way.
    val product = runCatching { repository.findEditableProductByCode(clean) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    if (product == null) {
        onResult(
            ProductScanResult(
                code = clean,
                success = false,
                title = "Produto não encontrado",
                detail = "Nenhum produto usa o código $clean."
            ),
            null
        )
        return
    }
    // A blank SKU falls back to the barcode, so a product without a SKU still shows a code.
    val identifier = product.sku.ifBlank { product.barcode }
    onResult(
        ProductScanResult(
            code = clean,
            success = true,
            title = product.name,
            detail = "Cadastro localizado • $identifier"
        ),
        product
    )
}
