package com.cyvilio.android

// Breaks ties of the primary ordering by descending sale id.
class ThenBySaleDescendingComparator(
    private val primary: Comparator<SaleSummary>
) : Comparator<SaleSummary> {
    override fun compare(first: SaleSummary, second: SaleSummary): Int {
        val firstComparison = primary.compare(first, second)
        // Ids are compared only when the primary ordering ties; second before first puts higher
        // ids first.
        if (firstComparison != 0) return firstComparison
        return compareValues(second.id, first.id)
    }
}
