/*
 * Turns an index into the key that keyOf gives the contact there.
 */
package com.cyvilio.android

internal class ServiceOrderContactKey(
    private val keyOf: (BusinessContact) -> Any,
    private val items: List<BusinessContact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(items[index])
}
