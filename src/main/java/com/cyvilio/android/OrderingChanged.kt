/*
 * Callback that stores the given table in the shared ordering state holder.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

class OrderingChanged(private val ordering: MutableState<TableSummary?>) : (TableSummary) -> Unit { override fun invoke(table: TableSummary) { ordering.value = table } }
