/*
 * Marks one employee as being edited by storing it in the shared editing state.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

internal class EmployeeEditAction(
    private val employee: EmployeeSummary,
    private val editing: MutableState<EmployeeSummary?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = employee
    }
}
