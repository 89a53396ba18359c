/*
 * Maps a lazy-list index to the key of the option at that position.
 */
package com.cyvilio.android

internal class ReportMultiChoiceKey(
    private val key: (ReportFilterOption) -> Any,
    private val items: List<ReportFilterOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
