package com.cyvilio.android

/**
 * Ignores its argument and always returns null.
 */
private object NoItemKey : (index: Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
