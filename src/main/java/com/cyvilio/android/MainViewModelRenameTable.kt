/*
 * Collapses runs of whitespace, so "  Mesa   5 " becomes "Mesa 5", requires 2 to 60 characters,
 * then renames the table and applies the returned tables.
 */
package com.cyvilio.android

internal suspend fun MainViewModel.renameTable(name: String, table: TableSummary) {
    val cleanName = name.trim().replace(Regex("\\s+"), " ")
    require(cleanName.length in 2..60) { "Informe um nome de 2 a 60 caracteres." }
    applyTables(repository.renameTable(table.id, cleanName))
    _ui.value = _ui.value.copy(
        infoMessage = "Mesa renomeada para $cleanName e sincronizada."
    )
}
