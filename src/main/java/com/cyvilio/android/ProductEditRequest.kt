/*
 * Opens one product for editing by clearing the view model's message, then setting the shared
 * editing state to that product.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductEntity

internal class ProductEditRequest(
    private val viewModel: MainViewModel,
    private val product: ProductEntity,
    private val editing: MutableState<ProductEntity?>,
) : () -> Unit {
    override fun invoke() { viewModel.clearMessage(); editing.value = product }
}
