/*
 * Shows one contact from a list as a full-width clickable outlined card. A click runs a pick
 * action built from that contact and the shared fields and picking states.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ServiceOrderContactCardItem(
    private val items: List<BusinessContact>,
    private val fieldsState: MutableState<Map<String, String>>,
    private val pickingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so indices must come from this same list.
        val contact = items[index]
        // The handler is remembered with fieldsState and contact as keys and is rebuilt when
        // either changes; pickingState is not a key.
        val onClick: () -> Unit = remember(fieldsState, contact) {
            ServiceOrderContactPick(contact, fieldsState, pickingState)
        }
        OutlinedCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            ServiceOrderContactContent(contact)
        }
    }
}
