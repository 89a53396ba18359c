/*
 * Click handler for a filled category chip that writes its category name into the shared filter
 * state.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductCategoryOption

internal class CategoryFilledChipSelect(
    private val category: ProductCategoryOption,
    private val categoryFilter: MutableState<String>,
) : () -> Unit {
    override fun invoke() { categoryFilter.value = category.name }
}
