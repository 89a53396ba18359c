/*
 * Renders a row-scoped chip label showing the category name and its product count, such as "Tools
 * (4)", on a single line.
 */
package com.cyvilio.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.cyvilio.android.data.ProductCategoryOption

internal class CategoryChipLabel(
    private val category: ProductCategoryOption,
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text("${category.name} (${category.productCount})", maxLines = 1)
    }
}
