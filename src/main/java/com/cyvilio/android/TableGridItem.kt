/*
 * Builds each grid cell from the summary at the index. TableCard gets one callback per action, and
 * each wraps either a shared MutableState or the view model; passing null instead withholds that
 * action.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Grid item content: draws the card of the table at the given index, offering only the actions
 * allowed for that table and user.
 */
class TableGridItem(private val items: List<TableSummary>, private val canManage: Boolean, private val vm: MainViewModel, private val ui: AppUiState, private val ordering: MutableState<TableSummary?>, private val charging: MutableState<TableSummary?>, private val renaming: MutableState<TableSummary?>, private val cancelling: MutableState<TableSummary?>) : @Composable (LazyGridItemScope, Int) -> Unit {
    /**
     * remember keeps each callback instance across recompositions. Ordering is always offered,
     * charging needs canCharge, renaming needs canManage, cancelling also needs status occupied or
     * reserved, and printing needs at least one print target.
     */
    @Composable override fun invoke(scope: LazyGridItemScope, i: Int) { val summary = items[i]; TableCard(summary, if (canManage) remember(vm) { TableCardAction(vm) } else null, remember { OrderingChanged(ordering) }, if (summary.canCharge) remember { ChargingChanged(charging) } else null, if (canManage) remember { RenamingChanged(renaming) } else null, if (canManage && summary.status in listOf("occupied", "reserved")) remember { CancellingChanged(cancelling) } else null, if (ui.printTargets.isNotEmpty()) remember(vm) { PrintTableConference(vm) } else null) }
}
