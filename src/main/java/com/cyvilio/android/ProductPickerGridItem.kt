/*
 * Renders one product cell in the picker grid and decides what a tap does. A tap either opens the
 * fractional-sale flow, opens the quantity flow, or adds one unit straight away. The same
 * branching appears in productSelectionHandler.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.fractionalSaleInfo

@Composable
internal fun LazyGridItemScope.ProductPickerGridItem(
    index: Int,
    items: List<ProductEntity>,
    allowNegativeStock: Boolean,
    onAdd: (ProductEntity, Double) -> Unit,
    fractionalProduct: MutableState<ProductEntity?>,
    quantityProduct: MutableState<ProductEntity?>,
) {
    // An index outside items throws here.
    val product = items[index]
    ProductRow(
        product = product,
        allowNegativeStock = allowNegativeStock,
        onClick = remember(onAdd) {
            { selected: ProductEntity ->
                if (selected.fractionalSaleInfo().enabled) {
                    // Fractional-sale info is checked first, so it wins even when the unit is also
                    // fractional.
                    fractionalProduct.value = selected
                } else if (isFractionalUnit(selected.unit)) {
                    // Fractional units without fractional-sale info open quantity entry instead of
                    // adding a fixed amount.
                    quantityProduct.value = selected
                } else {
                    // All other products are added with a quantity of exactly one.
                    onAdd(selected, 1.0)
                }
            }
        },
    )
}
