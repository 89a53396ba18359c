/*
 * Validates the reason and administrative PIN, cancels the table through the repository, then
 * reloads tables from the reply's snapshot or a fresh fetch.
 */
package com.cyvilio.android

suspend fun MainViewModel.cancelTable(reason: String, pin: String, table: TableSummary) {
    if (reason.trim().length < 5) throw IllegalArgumentException("Informe o motivo do cancelamento com pelo menos 5 caracteres.")
    // The PIN must be 4 to 8 characters, all digits; the reason is trimmed only for its length
    // check and is sent as typed.
    if (pin.length !in 4..8 || !pin.all(Char::isDigit)) throw IllegalArgumentException("Informe o PIN administrativo de 4 a 8 números.")
    val response = repository.cancelTable(table.id, reason, pin)
    applyTables(response.optJSONObject("tablesSnapshot") ?: repository.tables())
    _ui.value = _ui.value.copy(message = response.optString("message").ifBlank { "${table.name} cancelada e sincronizada com os caixas Windows." })
}
