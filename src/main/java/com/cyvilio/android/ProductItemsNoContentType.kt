package com.cyvilio.android

// Default content type of a lazy item: none.
internal class ProductItemsNoContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Any? = null
}
