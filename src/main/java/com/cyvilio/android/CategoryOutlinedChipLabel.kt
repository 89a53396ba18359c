/*
 * Renders an outlined chip's label inside a row scope as the category name with its product count
 * in parentheses, kept to one line.
 */
package com.cyvilio.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.cyvilio.android.data.ProductCategoryOption

internal class CategoryOutlinedChipLabel(
    private val category: ProductCategoryOption,
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text("${category.name} (${category.productCount})", maxLines = 1)
    }
}
