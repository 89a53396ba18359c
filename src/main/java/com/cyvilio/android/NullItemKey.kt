package com.cyvilio.android

/**
 * Key function that maps every item to null, whatever the item is.
 *
 * Gives every item the same null key, whatever the item holds.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
