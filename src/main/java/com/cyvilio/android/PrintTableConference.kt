/*
 * Callback that hands a table to vm.printTableConference.
 */
package com.cyvilio.android

class PrintTableConference(private val vm: MainViewModel) : (TableSummary) -> Unit { override fun invoke(table: TableSummary) { vm.printTableConference(table) } }
