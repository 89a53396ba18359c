/*
 * Validates and saves a customer or supplier, sends a snapshot through the repository, replaces
 * the record in the matching UI list and passes the saved contact to onSaved. The entity string
 * picks both the list checked for duplicates and the list updated, and a failed require throws
 * before anything is sent.
 */
package com.cyvilio.android

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal class SaveContactAction(
    private val entity: String,
    private val document: String,
    private val viewModel: MainViewModel,
    private val existing: BusinessContact?,
    private val name: String,
    private val phone: String,
    private val email: String,
    private val address: CustomerAddress168,
    private val onSaved: (BusinessContact) -> Unit
) {
    suspend operator fun invoke() {
            require(entity in listOf("customer", "supplier")) { "Cadastro inválido." }
            val cleanDoc = document.filter(Char::isDigit)
            val scoped = if (entity == "customer") viewModel._ui.value.customers else viewModel._ui.value.suppliers
            // A blank document skips the check; otherwise only digits are compared, so "12.345"
            // and "12345" clash, while the record being edited is excluded by id.
            require(cleanDoc.isBlank() || scoped.none {
                it.id != existing?.id && it.document.filter(Char::isDigit) == cleanDoc
            }) { "Este CPF/CNPJ já está cadastrado. Abra o cadastro existente para editar." }
            // A missing or blank existing id gets a fresh android-prefixed UUID, and the same id
            // is sent as sourceMasterId.
            val id = existing?.id?.ifBlank { null } ?: "android-${UUID.randomUUID()}"
            val snapshot = JSONObject().put("id", id).put("sourceMasterId", id)
                .put("name", name.trim()).put("document", cleanDoc)
                .put("phone", phone.trim()).put("email", email.trim())
            address.writeTo(snapshot)
            val response = viewModel.repository.mutateBusiness(entity, payload = snapshot)
            // Purchase history and balance are not edited here, so they carry over from the
            // existing record or start at zero.
            val saved = BusinessContact(
                id = id, name = name.trim(), document = cleanDoc,
                phone = phone.trim(), email = email.trim(), address = address,
                lastPurchaseAt = existing?.lastPurchaseAt.orEmpty(),
                purchaseCount = existing?.purchaseCount ?: 0,
                purchasedCents = existing?.purchasedCents ?: 0L,
                balanceCents = existing?.balanceCents ?: 0L
            )
            // Removing by id before appending keeps one entry per contact when editing.
            val updated = (scoped.filterNot { it.id == id } + saved)
                .sortedBy { it.name.lowercase(Locale.ROOT) }
            viewModel._ui.value = if (entity == "customer") {
                viewModel._ui.value.copy(
                    customers = updated,
                    message = response.optString("message").ifBlank { "Cliente salvo e enviado ao Host." }
                )
            } else {
                viewModel._ui.value.copy(
                    suppliers = updated,
                    message = response.optString("message").ifBlank { "Fornecedor salvo e enviado ao Host." }
                )
            }
            onSaved(saved)
    }
}
