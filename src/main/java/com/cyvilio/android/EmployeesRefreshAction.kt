package com.cyvilio.android

internal class EmployeesRefreshAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Reloads the employee list, triggered from the employees screen. (Mended: it ran the
     * dashboard's refresh, which does not load employees.)
     */
    override fun invoke() {
        viewModel.refreshEmployees()
    }
}
