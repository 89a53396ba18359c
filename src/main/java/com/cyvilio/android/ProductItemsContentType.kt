/*
 * Turns a per-product content-type function into an index-based one by looking up the item at each
 * index.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

internal class ProductItemsContentType(
    private val contentType: (ProductEntity) -> Any?,
    private val items: List<ProductEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
