/*
 * Streams the session's product list into the collector. It picks one of four DAO queries
 * depending on whether inactive products are included and whether a search query is given. A blank
 * session key emits a single empty list and never touches the database.
 */
package com.cyvilio.android.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<ProductEntity>>.emitProducts(
    sessionKey: String,
    repository: MeuPdvRepository,
    includeInactive: Boolean,
    query: String
) {
    val flow: Flow<List<ProductEntity>> = if (sessionKey.isBlank()) {
        flowOf(emptyList())
    } else {
        val dao = repository.dao(repository.sessions.read(sessionKey))
        if (includeInactive) {
            if (query.isBlank()) dao.observeAllProducts() else dao.searchAllProducts(query.trim())
        } else {
            if (query.isBlank()) dao.observeProducts() else dao.searchProducts(query.trim())
        }
    }
    emitAll(flow)
}
