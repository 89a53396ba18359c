package com.cyvilio.android

// Puts customer groups that have an overdue installment first.
class OverdueFirstComparator : Comparator<Map.Entry<String, List<FinanceSummary>>> {
    override fun compare(
        o1: Map.Entry<String, List<FinanceSummary>>,
        o2: Map.Entry<String, List<FinanceSummary>>
    ): Int {
        // Arguments are swapped so overdue groups (true) sort before others; groups with equal
        // flags compare as 0.
        return compareValues(
            o2.value.any(FinanceSummary::isOverdue),
            o1.value.any(FinanceSummary::isOverdue)
        )
    }
}
