/*
 * Returns null as the content type for any item it is given.
 */
package com.cyvilio.android

private class ProductItemsNestedNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
