/*
 * Shows one key/label pair as a full-width text field that reads and writes the shared fieldsState
 * map under that key.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ServiceOrderFieldItem(
    private val items: List<Pair<String, String>>,
    private val fieldsState: MutableState<Map<String, String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (key, label) = items[index]
        // A key that is missing from the map shows as an empty field, not null.
        val value = fieldsState.value[key].orEmpty()
        // Recomposition reuses the remembered handler until fieldsState or key changes.
        val onChange: (String) -> Unit = remember(fieldsState, key) {
            ServiceOrderFieldChange(key, fieldsState)
        }
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { ServiceOrderFieldLabel(label) },
            minLines = if (key in setOf("diagnosis", "solution", "notes")) 2 else 1
        )
    }
}
