/*
 * Action with no arguments that asks the view model to refresh.
 */
package com.cyvilio.android

internal class DashboardRefreshAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
