/*
 * Callback that stores the given table in the shared charging state holder.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

class ChargingChanged(private val charging: MutableState<TableSummary?>) : (TableSummary) -> Unit { override fun invoke(table: TableSummary) { charging.value = table } }
