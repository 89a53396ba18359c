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
                found = false,
                productName = "Produto não encontrado",
                message = "Nenhum produto usa o código $clean."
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
            found = true,
            productName = product.name,
            message = "Cadastro localizado • $identifier"
        ),
        product
    )
}
