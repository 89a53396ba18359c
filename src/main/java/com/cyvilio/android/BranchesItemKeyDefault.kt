/*
 * Default key function: returns null for every item, whatever its value.
 */
package com.cyvilio.android

internal object BranchesItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
