/*
 * Checkbox callback that adds the entry's key to the shared set when checked and removes it when
 * unchecked. Duplicate adds and absent removals leave the contents unchanged.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

internal class EmployeePermissionToggle(
    private val entry: Map.Entry<String, String>,
    private val permissions: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Assigning a new set to the state lets Compose see the change.
        permissions.value = if (checked) {
            permissions.value + entry.key
        } else {
            permissions.value - entry.key
        }
    }
}
