/*
 * Applies a per-product key function to the list item at a given index, giving an index-based key.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

private class ProductItemsNestedKey(
    private val key: (ProductEntity) -> Any,
    private val items: List<ProductEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
