package com.cyvilio.android

/**
 * The index must lie within items; an out-of-range index throws instead of returning null.
 *
 * Looks up the item at this position and returns its key; throws if index is out of range.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
