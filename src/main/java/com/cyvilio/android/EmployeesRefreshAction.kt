package com.cyvilio.android

internal class EmployeesRefreshAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Reloads the employee list, triggered from the employees screen.
     */
    override fun invoke() {
        viewModel.refreshEmployees()
    }
}
