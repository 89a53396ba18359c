/*
 * Maps a lazy-list index to the content type of the option at that position, using the supplied
 * function.
 */
package com.cyvilio.android

internal class ReportMultiChoiceContentType(
    private val contentType: (ReportFilterOption) -> Any?,
    private val items: List<ReportFilterOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
