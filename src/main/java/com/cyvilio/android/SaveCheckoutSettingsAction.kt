/*
 * Sends every payment method with enabled and quick-access flags taken from set membership, plus
 * the negative-stock flag, then reloads bootstrap data before showing the response message or a
 * default one.
 */
package com.cyvilio.android

import org.json.JSONArray
import org.json.JSONObject

internal class SaveCheckoutSettingsAction(
    private val methods: List<PaymentMethodOption>,
    private val viewModel: MainViewModel,
    private val allowNegative: Boolean,
    private val enabled: Set<String>,
    private val quick: Set<String>
) {
    suspend operator fun invoke() {
            val paymentMethods = JSONArray().apply {
                // A method found in neither set is still sent, with both flags false.
                methods.forEach { method ->
                    put(JSONObject()
                        .put("id", method.id)
                        .put("kind", method.kind)
                        .put("label", method.label)
                        .put("enabled", method.id in enabled)
                        .put("quickAccess", method.id in quick))
                }
            }
            val response = viewModel.repository.saveCheckoutSettings(JSONObject()
                .put("allowNegativeStock", allowNegative)
                .put("paymentMethods", paymentMethods))
            viewModel.loadBootstrap()
            viewModel._ui.value = viewModel._ui.value.copy(message = response.optString("message")
                .ifBlank { "Configurações atualizadas em todos os caixas." })
    }
}
