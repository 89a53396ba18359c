/*
 * Marks a customer as selected and puts its name into the search text, so the field shows the
 * choice.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

internal class SelectCustomerAction(
    private val customer: BusinessContact,
    private val selected: MutableState<BusinessContact?>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = customer
        query.value = customer.name
    }
}
