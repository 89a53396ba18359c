/*
 * Orders category summaries by name case-insensitively, lowercasing with the root locale so device
 * language does not matter.
 */
package com.cyvilio.android

import java.util.Locale

class CategoryNameComparator: Comparator<CategorySummary> {
    override fun compare(o1: CategorySummary, o2:CategorySummary):Int = compareValues(
        o1.name.lowercase(Locale.ROOT),o2.name.lowercase(Locale.ROOT)
    )
}
