package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

internal suspend fun MainViewModel.findProductForEditing(
    clean: String,
    onResult: (ProductScanResult, ProductEntity?) -> Unit
) {
    // Any failure of the lookup counts as no match, so onResult is called exactly once either way.
    val product = runCatching { repository.findEditableProductByCode(clean) }.getOrNull()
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
    // A blank sku falls back to the barcode as the identifier shown.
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
