package com.cyvilio.android

// Default content type for list items: none.
object MobileQuotesDefaultKey : (Any?) -> Any? {
    /**
     * A null content type puts all items in one reuse group.
     */
    override fun invoke(p1: Any?): Any? = null
}
