/*
 * Draws one row of a lazy list for a permission entry: a checkbox, the entry's label, and a
 * "BLOQUEADO" marker when the row is locked. The checkbox state comes from the shared permissions
 * set. Toggling writes a new set back through EmployeePermissionToggle, and Compose recomposes the
 * row from it. The shared role value decides which rows are locked.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class EmployeeDialogItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val role: MutableState<String>,
    private val permissions: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be a valid position in items, or the lookup throws.
        val entry = items[index]
        // Waiters can't have the sell and cash permissions changed.
        val blockedForWaiter = role.value == "waiter" && entry.key in setOf("sell", "cash.open", "cash.close")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A disabled checkbox still shows membership, so a blocked permission can appear
            // checked.
            Checkbox(
                checked = entry.key in permissions.value,
                onCheckedChange = remember(permissions, entry) { EmployeePermissionToggle(entry, permissions) },
                enabled = !blockedForWaiter,
            )
            Text(
                entry.value,
                modifier = Modifier.weight(1f),
                color = if (blockedForWaiter) Muted else Ink,
            )
            if (blockedForWaiter) Text("BLOQUEADO", color = Color(0xFFC62828), fontSize = 9.sp, fontWeight = FontWeight.Black)
        }
    }
}
