package com.cyvilio.android

/**
 * Does the same as RefreshTablesEmptyStateAction: both only ask the view model to refresh.
 */
class RefreshTablesAction(private val vm: MainViewModel) : () -> Unit { override fun invoke() { vm.refreshTables() } }
