package com.cyvilio.android

/**
 * Does the same as RefreshTablesAction: both only ask the view model to refresh.
 */
class RefreshTablesEmptyStateAction(private val vm: MainViewModel) : () -> Unit { override fun invoke() { vm.refreshTables() } }
