/*
 * Default content-type function: returns null for every item, whatever its value.
 */
package com.cyvilio.android

internal object BranchesItemTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
