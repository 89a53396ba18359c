/*
 * Builds the product tap handler. It tries three checks in order, and each return stops the later
 * ones.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState
import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.fractionalSaleInfo

internal fun productSelectionHandler(
    onAdd: (ProductEntity, Double) -> Unit,
    fractionalProduct: MutableState<ProductEntity?>,
    quantityProduct: MutableState<ProductEntity?>,
): (ProductEntity) -> Unit = handler@{ product ->
    if (product.fractionalSaleInfo().enabled) {
        // Fractional-sale products open that flow and skip the unit check below.
        fractionalProduct.value = product
        return@handler
    }
    // A fractional unit alone sends the product to quantity entry instead.
    if (isFractionalUnit(product.unit)) {
        quantityProduct.value = product
        return@handler
    }
    // Reached only when neither check matched, so one unit is added.
    onAdd(product, 1.0)
}
