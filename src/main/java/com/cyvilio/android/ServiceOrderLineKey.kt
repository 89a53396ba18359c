/*
 * Turns an index into the key that keyOf gives the quote line there.
 */
package com.cyvilio.android

internal class ServiceOrderLineKey(
    private val keyOf: (MobileQuoteLine) -> Any,
    private val items: List<MobileQuoteLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(items[index])
}
