/*
 * Checks the storefront address and template, creates the storefront through the repository, then
 * loads it into the UI state with a confirmation.
 */
package com.cyvilio.android

internal suspend fun MainViewModel.createStorefrontAndPublish(slug: String, templateKey: String) {
    require(slug.trim().length >= 3) { "Informe um endereço com pelo menos 3 caracteres." }
    require(templateKey.isNotBlank()) { "Escolha o modelo do catálogo." }
    repository.createStorefront(slug.trim(), templateKey)
    _ui.value = _ui.value.copy(storefront = repository.storefront(), message = "Catálogo criado e publicado para esta empresa.")
}
