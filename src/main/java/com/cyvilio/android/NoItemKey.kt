/*
 * A key function that returns null for every item and ignores its argument.
 */
package com.cyvilio.android

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
