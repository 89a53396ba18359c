/*
 * Adapts a per-product key function to indices by applying it to the item at each index.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

internal class ProductItemsKey(
    private val key: (ProductEntity) -> Any,
    private val items: List<ProductEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
