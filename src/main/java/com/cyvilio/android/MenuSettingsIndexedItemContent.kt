/*
 * Renders one row of a lazy list for editing menu entries: the row at an index shows the item's
 * icon, label and a status line, followed by up and down buttons and a visibility checkbox. The
 * hidden key set drives the card color, the status text and the checkbox state. The button and
 * checkbox handlers are built from the item together with onMove or onVisible. They are kept with
 * remember, so a row reuses the same handler objects until the callback or the item changes.
 */
package com.cyvilio.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MenuSettingsIndexedItemContent(
    private val items: List<NavItem>,
    private val hidden: Set<String>,
    private val onMove: (String, Int) -> Unit,
    private val allItems: List<NavItem>,
    private val onVisible: (String, Boolean) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws before anything is drawn.
        val item =
            items[index]
        // Home and menu entries cannot be hidden
        val locked = setOf("home", "menu").contains(item.key)
        // Hidden entries get a grey card and visible ones a white card, so the hidden state shows
        // even without reading the checkbox.
        androidx.compose.material3.OutlinedCard(
            androidx.compose.ui.Modifier.fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
            colors = androidx.compose.material3.CardDefaults.outlinedCardColors(
                containerColor = if (hidden.contains(item.key)) Color(0xFFF3F5F7) else Color.White
            )
        ) {
            androidx.compose.foundation.layout.Row(
                androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                androidx.compose.foundation.layout.Box(
                    androidx.compose.ui.Modifier
                        .size(40.dp)
                        .background(
                            SoftBlue,
                            androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
                        ),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = item.icon,
                        contentDescription = null,
                        tint = BrandBlue
                    )
                }
                // weight(1f) gives the text column all leftover width, which pushes the buttons
                // and checkbox to the right edge.
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier
                        .weight(1f)
                        .padding(horizontal = 9.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    Text(
                        text = item.label,
                        color = Ink,
                        fontWeight = FontWeight.Black
                    )
                    // Hidden status wins over position, and only the first four visible rows count
                    // as quick access; for example, index 2 when visible shows "Acesso rápido 3",
                    // index 5 when visible shows "Menu Mais", and any hidden item shows "Oculto do
                    // menu".
                    Text(
                        if (index < 4 && item.key !in hidden) "Acesso rápido ${index + 1}" else if (item.key in hidden) "Oculto do menu" else "Menu Mais",
                        color = Muted,
                        fontSize = 11.sp
                    )
                }
                // Up is disabled at index 0, so the first row cannot be moved above the top.
                androidx.compose.material3.TextButton(
                    onClick = remember(
                        onMove,
                        item
                    ) {
                        MenuMoveUpAction(item, onMove)
                    },
                    enabled = index > 0
                ) { Text("↑") }
                // Down is disabled at the last index of items.
                androidx.compose.material3.TextButton(
                    onClick = remember(
                        onMove,
                        item
                    ) { MenuMoveDownAction(item, onMove) },
                    enabled = index < items.lastIndex
                ) { Text("↓") }
                // Checked means visible; locked keys keep the checkbox disabled, so it cannot hide
                // them.
                androidx.compose.material3.Checkbox(
                    checked = item.key !in hidden,
                    onCheckedChange = remember(onVisible, item) {
                        MenuVisibilityAction(
                            item,
                            onVisible
                        )
                    },
                    enabled = !locked
                )
            }
        }
    }
}
