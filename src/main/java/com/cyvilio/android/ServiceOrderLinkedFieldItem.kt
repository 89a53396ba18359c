/*
 * Shows one key/label pair as a full-width text field bound to the shared fieldsState map. The
 * whole field is disabled when linked is true.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ServiceOrderLinkedFieldItem(
    private val items: List<Pair<String, String>>,
    private val linked: Boolean,
    private val fieldsState: MutableState<Map<String, String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (key, label) = items[index]
        // A key that is missing from the map reads as an empty string.
        val value = fieldsState.value[key].orEmpty()
        // The handler is remembered with fieldsState and key; linked is not a key because it only
        // sets enabled.
        val onChange: (String) -> Unit = remember(fieldsState, key) {
            ServiceOrderFieldChange(key, fieldsState)
        }
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !linked,
            label = { ServiceOrderFieldLabel(label) },
            minLines = if (key == "defect") 2 else 1
        )
    }
}
