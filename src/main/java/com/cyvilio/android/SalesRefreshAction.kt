package com.cyvilio.android

/**
 * Reusable no-argument callback that asks the view model to refresh.
 */
private class SalesRefreshAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
