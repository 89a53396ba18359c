/*
 * Validates an account form and refuses edits to credit-linked, reminder or still-pending items.
 * It then builds a JSON payload on top of the existing record's raw JSON and submits it as an
 * "account" mutation. The UI shows the server message, and a bootstrap reload follows whose
 * failure only sets the error.
 */
package com.cyvilio.android

import org.json.JSONObject
import kotlin.math.roundToLong

suspend fun MainViewModel.saveAccountRequest(
    existing: FinanceSummary?,
    amount: String,
    recurrence: String,
    installments: Int,
    intervalDays: Int,
    dueAt: String,
    title: String,
    kind: String,
    status: String
) {
    if (existing?.linkedCredit == true) {
        throw IllegalArgumentException("Este recebimento pertence a uma venda fiada. Faça a baixa no Financeiro do Host para atualizar as parcelas e o caixa juntos.")
    }
    if (existing?.source == "reminders") {
        throw IllegalArgumentException("Este item é um lembrete, não uma conta financeira.")
    }
    if (existing?.pendingSync == true) {
        throw IllegalArgumentException("Aguarde a confirmação do Host antes de alterar novamente.")
    }
    val amountReais = parseMoneyInput(amount) ?: throw IllegalStateException("Informe um valor válido.")
    // The negated comparison also rejects NaN, which fails every comparison.
    if (!(amountReais > 0.0)) throw IllegalArgumentException("Informe um valor maior que zero.")
    val safeRecurrence = if (recurrence in listOf("once", "weekly", "monthly", "yearly")) recurrence else "once"
    // Only new accounts are split into installments, from 1 to 120; edits always use one.
    val safeInstallments = if (existing == null) installments.coerceIn(1, 120) else 1
    val safeInterval = intervalDays.coerceIn(1, 365)
    // The amount is converted to cents and rounded to the nearest one, e.g. 10.5 reais gives 1050.
    val parts = installmentPlan(amountReais.times(100).roundToLong(), safeInstallments, safeInterval, dueAt)
    // Starting from the existing raw JSON keeps its other fields while these puts overwrite only
    // their keys; a new account gets an empty id.
    val payload = JSONObject(existing?.rawJson ?: "{}").apply {
        put("id", existing?.id ?: "")
        put("description", title.trim())
        put("type", when (kind) {
            "receivable" -> "receivable"
            else -> "payable"
        })
        put("amount", amountReais)
        put("dueDate", dueAt)
        put("status", status)
        put("recurrence", safeRecurrence)
        put("installmentCount", safeInstallments)
        put("installmentIntervalDays", safeInterval)
    }
    val result = repository.mutateBusiness("account", payload = payload)
    _ui.value = _ui.value.copy(
        message = result.optString("message").ifBlank {
            "Solicitação enviada. A conta aparecerá após a confirmação e sincronização do Host."
        }
    )
    runCatching { loadBootstrap() }.onFailure { error ->
        _ui.value = _ui.value.copy(error = error.message.orEmpty())
    }
}
