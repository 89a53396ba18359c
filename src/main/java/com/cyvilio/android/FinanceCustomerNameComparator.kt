package com.cyvilio.android

// Breaks ties of the previous comparator by the customer name of the group's first entry.
private class FinanceCustomerNameComparator<T>(
    private val primary: Comparator<T>
) : Comparator<T> {

    override fun compare(
        a: T,
        b: T
    ): Int {
        val firstCompare = primary.compare(a, b)

        // The customer name only decides ties left by primary.
        if (firstCompare != 0) return firstCompare

        // Expects each T to be a Map.Entry whose value is a non-empty list: the cast fails
        // otherwise, and first() throws on an empty group.
        val aName = (a as Map.Entry<*, List<FinanceSummary>>)
            .value
            .first()
            .customerName
            .lowercase()

        val bName = (b as Map.Entry<*, List<FinanceSummary>>)
            .value
            .first()
            .customerName
            .lowercase()

        // Both names are lowercased, so the order ignores case.
        return compareValues(aName, bName)
    }

}
