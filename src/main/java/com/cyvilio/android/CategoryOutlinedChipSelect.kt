/*
 * Click handler for an outlined category chip that sets the shared filter state to the chip's
 * category name.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductCategoryOption

internal class CategoryOutlinedChipSelect(
    private val category: ProductCategoryOption,
    private val categoryFilter: MutableState<String>,
) : () -> Unit {
    override fun invoke() { categoryFilter.value = category.name }
}
