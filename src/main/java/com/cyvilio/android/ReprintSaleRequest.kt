/*
 * Sends a one-copy reprint of a sale to a print target that must still be in the loaded list, then
 * shows the server message or a fallback chosen by the target's availability.
 */
package com.cyvilio.android

suspend fun MainViewModel.reprintSaleRequest(targetId: String, sale: SaleSummary) {
    if (targetId.isBlank()) throw IllegalArgumentException("Escolha o caixa Windows que vai imprimir.")
    val target = _ui.value.printTargets.firstOrNull { it.id == targetId }
        ?: throw IllegalStateException("O caixa escolhido não está mais autorizado. Atualize e escolha outro.")
    val result = repository.reprintSale(sale.id, target.id, 1)
    _ui.value = _ui.value.copy(
        message = result.optString("message").ifBlank {
            if (target.availableForPrint) "Comprovante enviado para ${target.name}."
            else "Comprovante guardado para ${target.name}; será impresso quando o caixa abrir."
        }
    )
}
