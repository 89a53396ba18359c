/*
 * Content-type function that returns null for every item it receives.
 */
package com.cyvilio.android

internal object EmployeeDialogNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
