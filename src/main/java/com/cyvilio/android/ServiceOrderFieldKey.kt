/*
 * Turns an index into the key that keyOf gives the field pair there.
 */
package com.cyvilio.android

internal class ServiceOrderFieldKey(
    private val keyOf: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(items[index])
}
