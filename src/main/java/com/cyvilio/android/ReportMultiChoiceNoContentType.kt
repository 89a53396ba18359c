/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.cyvilio.android

internal object ReportMultiChoiceNoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
