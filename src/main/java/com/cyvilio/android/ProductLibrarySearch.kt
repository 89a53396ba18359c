/*
 * Records the product as the target of an image library search, then searches by its barcode, or
 * by its name when the barcode is null or blank.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductEntity

internal class ProductLibrarySearch(
    private val product: ProductEntity,
    private val viewModel: MainViewModel,
    private val libraryFor: MutableState<ProductEntity?>,
) : () -> Unit {
    override fun invoke() { libraryFor.value = product; viewModel.searchImageLibrary(product.barcode?.takeIf { it.isNotBlank() } ?: product.name) }
}
