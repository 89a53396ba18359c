/*
 * Draws one row of the product list. It finds the product by index, reads whether its id is in the
 * shared selection and whether selection mode is on, then passes these values, the permission
 * flags and five callbacks to ProductCatalogCard. Each callback is wrapped in remember with its
 * key values, so recomposition reuses the same handler objects until those keys change.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyvilio.android.data.ProductEntity

internal class ProductItemContent(
    private val items: List<ProductEntity>,
    private val canWrite: Boolean,
    private val canViewInsights: Boolean,
    private val viewModel: MainViewModel,
    private val selectedIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>,
    private val editing: MutableState<ProductEntity?>,
    private val libraryFor: MutableState<ProductEntity?>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; an out-of-range index makes the list lookup throw.
        val product = items[index]
        // Reading these state values here makes this item recompose when the selection or the mode
        // changes.
        val checked = selectedIds.value.contains(product.id)
        val inSelectionMode = selectionMode.value
        ProductCatalogCard(
            product,
            checked,
            inSelectionMode,
            canWrite,
            canViewInsights,
            remember(checked, product, canWrite, viewModel) { ProductCardClick(checked, product, canWrite, viewModel, selectionMode, selectedIds, editing) },
            remember(product) { ProductSelectionToggle(product, selectedIds) },
            remember(viewModel, product) { ProductInsightRequest(viewModel, product) },
            remember(viewModel, product) { ProductEditRequest(viewModel, product, editing) },
            remember(product, viewModel) { ProductLibrarySearch(product, viewModel, libraryFor) },
        )
    }
}
