/*
 * Creates 1 to 100 tables of 1 to 50 seats each through the repository, applies the returned
 * tables, then posts a confirmation.
 */
package com.cyvilio.android

internal suspend fun MainViewModel.createTables(quantity: Int, capacity: Int) {
    require(quantity in 1..100) { "Informe de 1 a 100 mesas." }
    require(capacity in 1..50) { "A capacidade deve ficar entre 1 e 50 lugares." }
    applyTables(repository.createTables(quantity, capacity))
    _ui.value = _ui.value.copy(
        infoMessage = "$quantity mesa(s) criada(s) e sincronizada(s)."
    )
}
