/*
 * Moves a quote to analysis, approved or cancelled, saves it with the company details, reloads the
 * quote list, and reports either the new status label or the publish error.
 */
package com.cyvilio.android

suspend fun MainViewModel.changeQuoteStatus(status: String, quote: MobileQuote) {
    val allowedStatuses = setOf(
        "analysis",
        "approved",
        "cancelled"
    )
    if (status !in allowedStatuses) throw IllegalArgumentException("Status inválido.")
    // Paid or pending-payment quotes are refused whatever status is requested.
    if (quote.status in setOf("paid", "pending_payment")) throw IllegalArgumentException("Um orçamento já cobrado não pode ser cancelado ou alterado.")
    val updated = quote.copy(status = status)
    val saved = repository.saveQuote(updated, _ui.value.companyDetails)
    _ui.value = _ui.value.copy(
        quotes = repository.quotes(),
        message = if (saved.publishError.isBlank()) {
            "${quote.number}: ${saved.statusLabel}."
        } else {
            "Status salvo no aparelho. A publicação online precisa ser repetida: ${saved.publishError}"
        }
    )
}
