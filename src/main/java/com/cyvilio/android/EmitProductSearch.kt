/*
 * Relays every value of the repository's product flow for a query into this collector; a null or
 * non-String query makes the cast throw.
 */
package com.cyvilio.android

import com.cyvilio.android.data.MeuPdvRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<Any?>.emitProductSearch(
    repository: MeuPdvRepository,
    query: Any?
) {
    emitAll(repository.products(query as String))
}
