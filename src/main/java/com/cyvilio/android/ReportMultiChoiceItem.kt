/*
 * Draws one row of a multi-choice report filter as a clickable card with a checkbox and the option
 * label. Each click passes onChange a new set with this option's value added or removed.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ReportMultiChoiceItem(
    private val items: List<ReportFilterOption>,
    private val selected: Set<String>,
    private val onChange: (Set<String>) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Selection is matched by option value, so options that share a value check and toggle
        // together.
        val checked = option.value in selected
        // Example: with selected {a, b}, clicking option b calls onChange({a}) and clicking c
        // calls onChange({a, b, c}).
        OutlinedCard(
            // Toggles this option in the selected set
            onClick = remember(onChange, checked, selected, option) {
                { onChange(if (checked) selected - option.value else selected + option.value) }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.outlinedCardColors(containerColor = if (checked) SoftBlue else Color.White)
        ) {
            Row(Modifier.padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null onCheckedChange leaves the checkbox display-only, so the card handles
                // every click.
                Checkbox(checked = checked, onCheckedChange = null)
                Text(option.label, fontWeight = FontWeight.Bold, maxLines = 2)
            }
        }
    }
}
