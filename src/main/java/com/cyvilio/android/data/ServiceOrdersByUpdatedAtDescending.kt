/*
 * Orders service orders with the most recently updated first by comparing updatedAt with the
 * arguments reversed.
 */
package com.cyvilio.android.data

import com.cyvilio.android.MobileServiceOrder

class ServiceOrdersByUpdatedAtDescending : Comparator<MobileServiceOrder> {
    override fun compare(left: MobileServiceOrder, right: MobileServiceOrder): Int = compareValues(right.updatedAt, left.updatedAt)
}
