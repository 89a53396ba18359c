/*
 * Composable content for a customer button that shows the customer's name on a single line,
 * cutting off longer names with an ellipsis.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class CustomerButtonLabel(
    private val customer: BusinessContact,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            customer.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
