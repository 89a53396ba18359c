package com.cyvilio.android

/**
 * Does the same as RefreshTablesFirst: both only ask the view model to refresh.
 */
class RefreshTablesSecond(private val vm: MainViewModel) : () -> Unit { override fun invoke() { vm.refreshTables() } }
