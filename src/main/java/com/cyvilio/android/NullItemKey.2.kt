package com.cyvilio.android

/**
 * Gives every item the same null key, whatever the item holds.
 */
object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
