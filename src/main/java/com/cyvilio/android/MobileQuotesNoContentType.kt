package com.cyvilio.android

// Default content type for list items: none.
object MobileQuotesNoContentType : (Any?) -> Any? {
    /**
     * A null content type puts all items in one reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
