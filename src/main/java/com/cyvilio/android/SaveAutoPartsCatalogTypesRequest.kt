/*
 * Saves the chosen vehicle types, then fetches each type's catalog to count its brands, and
 * publishes the preferences, counts and message to the UI state.
 */
package com.cyvilio.android

suspend fun MainViewModel.saveAutoPartsCatalogTypesRequest(types: Set<String>) {
    if (types.isEmpty()) throw IllegalArgumentException("Escolha pelo menos um tipo de veículo.")
    val prefs = repository.saveAutoPartsPreferences(types)
    val previews = linkedMapOf<String, Int>()
    types.forEach { type ->
        runCatching {
            repository.autoPartsCatalog(type)
        }.onSuccess { catalog ->
            previews[type] = catalog.optJSONArray("brands")?.length() ?: 0
        }
    }
    _ui.value = _ui.value.copy(
        autoPartsPreferences = prefs,
        autoPartsCatalogCounts = previews,
        message = prefs.optString("message").ifBlank { "Catálogos preparados e sincronizados." }
    )
}
