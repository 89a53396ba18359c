/*
 * Callback that stores the given table in the shared renaming state holder.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

class RenamingChanged(private val renaming: MutableState<TableSummary?>) : (TableSummary) -> Unit { override fun invoke(table: TableSummary) { renaming.value = table } }
