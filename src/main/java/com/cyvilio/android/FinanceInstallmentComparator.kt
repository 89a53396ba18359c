package com.cyvilio.android

// Breaks ties of the wrapped comparator by installment number
class FinanceInstallmentComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val base = comparator.compare(o1, o2)
        if (base != 0) return base
        // Only valid when T is FinanceSummary, because the casts throw ClassCastException
        // otherwise.
        return compareValues((o1 as FinanceSummary).installmentNumber, (o2 as FinanceSummary).installmentNumber)
    }
}
