/*
 * Parameterless action that asks the view model to refresh.
 */
package com.cyvilio.android

internal class SalesRefreshAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
