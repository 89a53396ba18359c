/*
 * Adds the product's id to the shared selection when invoked with true and removes it with false;
 * repeating either call leaves the set unchanged.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductEntity

internal class ProductSelectionToggle(
    private val product: ProductEntity,
    private val selectedIds: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        selectedIds.value = if (value) selectedIds.value + product.id else selectedIds.value - product.id
    }
}
