/*
 * Orders finance summaries by ascending due date using compareValues on dueAt.
 */
package com.cyvilio.android

private class DueDateComparator : Comparator<FinanceSummary> {
    override fun compare(a: FinanceSummary, b: FinanceSummary): Int =
        compareValues(a.dueAt, b.dueAt)
}
