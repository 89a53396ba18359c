package com.cyvilio.android

// Newest sales first, by their chronology key.
class SaleChronologyComparator : Comparator<SaleSummary> {
    /**
     * Arguments are swapped so larger keys sort first.
     */
    override fun compare(first: SaleSummary, second: SaleSummary): Int =
        compareValues(saleChronologyKey(second.soldAt), saleChronologyKey(first.soldAt))
}
