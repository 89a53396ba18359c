package com.cyvilio.android

/**
 * Does the same as RefreshTablesSecond: both only ask the view model to refresh.
 */
class RefreshTablesFirst(private val vm: MainViewModel) : () -> Unit { override fun invoke() { vm.refreshTables() } }
