package com.cyvilio.android

internal class EmployeesRefreshAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Same refresh as the dashboard's, triggered from the employees screen.
     */
    override fun invoke() {
        viewModel.refresh()
    }
}
