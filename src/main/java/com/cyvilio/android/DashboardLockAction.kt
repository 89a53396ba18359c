/*
 * Action with no arguments that locks the view model when invoked.
 */
package com.cyvilio.android

internal class DashboardLockAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.lock()
    }
}
