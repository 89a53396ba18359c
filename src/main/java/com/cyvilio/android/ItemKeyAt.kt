package com.cyvilio.android

/**
 * Maps a lazy-layout index to the key that key computes for its item.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
