/*
 * Saves a category by sending a trimmed JSON snapshot through the repository, then merges a
 * matching CategorySummary into the view model's UI state so the list updates without a reload.
 */
package com.cyvilio.android

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal class SaveCategoryAction(
    private val existing: CategorySummary?,
    private val name: String,
    private val description: String,
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
            val payload = JSONObject()
                .put("id", existing?.id.orEmpty())
                .put("name", name.trim())
                .put("description", description.trim())
                .put("active", true)
            val response = viewModel.repository.mutateBusiness("category", payload = payload)
            // A new category sends an empty id; its local id becomes "android-" plus the
            // response's operationId, or a random UUID when that field is missing.
            val saved = CategorySummary(
                id = existing?.id.orEmpty().ifBlank {
                    "android-" + response.optString("operationId", UUID.randomUUID().toString())
                },
                name = name.trim(),
                description = description.trim(),
                color = existing?.color ?: "#2563eb",
                active = true
            )
            viewModel._ui.value = viewModel._ui.value.copy(
                categories = (viewModel._ui.value.categories.filterNot {
                    // Drops entries with the same id or the same name ignoring case, so renames
                    // and duplicate names leave one entry.
                    it.id == saved.id || it.name.equals(saved.name, true)
                } + saved).sortedBy { it.name.lowercase(Locale.ROOT) },
                message = response.optString("message")
                    .ifBlank { "Categoria salva e enviada ao Host." }
            )
    }
}
