/*
 * Handles a tap on a product card. In selection mode it toggles the product's id in the shared
 * selected set; otherwise, when writing is allowed, it opens the product for editing.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductEntity

internal class ProductCardClick(
    private val checked: Boolean,
    private val product: ProductEntity,
    private val canWrite: Boolean,
    private val viewModel: MainViewModel,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val editing: MutableState<ProductEntity?>,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) {
            // Uses the checked flag captured when this handler was built, not a fresh read of the
            // set.
            selectedIds.value = if (checked) selectedIds.value - product.id else selectedIds.value + product.id
        } else if (canWrite) {
            // Clears any pending message before the editor opens.
            viewModel.clearMessage(); editing.value = product
        }
    }
}
