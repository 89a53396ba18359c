/*
 * Sorts quotes newest first by comparing createdAt with the arguments swapped.
 */
package com.cyvilio.android.data

import com.cyvilio.android.MobileQuote

class QuotesByCreatedAtDescending : Comparator<MobileQuote> {
    override fun compare(left: MobileQuote, right: MobileQuote): Int = compareValues(right.createdAt, left.createdAt)
}
