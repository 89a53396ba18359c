/*
 * Draws one cart line as a padded column with two rows: the product name, unit price and a remove
 * button on top, then decrement, a tappable quantity label, increment and the line total below.
 * Each button's click handler is its own action object built from onQuantity and line, and the
 * edit action also gets the editLine and quantityText states. The class is a composable function
 * value rather than a composable function.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.android.data.CartLine

/**
 * Content for one cart line, used where a ColumnScope lambda is expected; editLine and
 * quantityText are handed to the edit action.
 */
internal class CartPanelLineContent(
    private val onQuantity: (String, Double) -> Unit,
    private val line: CartLine,
    private val editLine: MutableState<CartLine?>,
    private val quantityText: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(
        column: ColumnScope,
    ): Unit = column.run {
        // The 4.dp spacing separates the header row from the controls row.
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f gives the name and price the width left after the fixed 48.dp remove
                // button, so a long name cannot push the button out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(line.product.name, color = Ink, fontWeight = FontWeight.Bold)
                    // The unit price is formatted with mobileMoney, while the line total below
                    // uses money.
                    Text("${mobileMoney(line.product.priceCents)} / ${line.product.unit}", color = Muted, fontSize = 12.sp)
                }
                // Keyed on onQuantity and line, the handler is rebuilt only when one of them
                // changes, so recomposing with the same line reuses the same onClick instance.
                IconButton(
                    onClick = remember(onQuantity, line) {
                        CartPanelRemoveAction(onQuantity, line)
                    },
                    modifier = Modifier.size(48.dp),
                ) {
                    CartPanelRemoveIcon(line = line)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 48.dp square with zero content padding keeps the single character from
                // being squeezed by the default button padding.
                OutlinedButton(
                    onClick = remember(onQuantity, line) {
                        CartPanelDecrementAction(onQuantity, line)
                    },
                    modifier = Modifier.size(48.dp),
                    contentPadding = PaddingValues(0.dp),
                ) { Text("-") }
                // This handler is keyed only on line; the weight and the 48.dp minimum height keep
                // the label a full-size touch target.
                TextButton(
                    onClick = remember(line) {
                        CartPanelEditAction(line, editLine, quantityText)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    CartPanelQuantityLabel(line = line)
                }
                OutlinedButton(
                    onClick = remember(onQuantity, line) {
                        CartPanelIncrementAction(onQuantity, line)
                    },
                    modifier = Modifier.size(48.dp),
                    contentPadding = PaddingValues(0.dp),
                ) { Text("+") }
                // The total and the quantity label each have weight 1f, so they split the width
                // left after the two fixed buttons equally.
                Text(
                    money(line.totalCents),
                    modifier = Modifier.weight(1f),
                    color = BrandGreen,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
