/*
 * Validates a bulk activate, deactivate or delete request, checks the operator's role or
 * permission, and builds one JSON payload per distinct product. All payloads go to the repository
 * in one push, and the reply's conflict count and message set the UI message.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import java.time.ZonedDateTime
import org.json.JSONObject

suspend fun MainViewModel.bulkProductAction(
    selected: List<ProductEntity>,
    operation: String
) {
    if (selected.isEmpty()) {
        throw IllegalArgumentException("Selecione ao menos um produto.")
    }

    if (operation !in setOf("activate", "deactivate", "delete")) {
        throw IllegalArgumentException("Ação em massa inválida.")
    }

    // The role match ignores case, and any listed role skips the permission check below.
    val operatorIsOwner = _ui.value.operatorRole
        .lowercase()
        .let { role ->
            role in listOf("owner", "admin", "administrator", "manager", "gerente")
        }

    // Delete needs its own permission, while activate and deactivate share the edit permission;
    // the same string is passed to the push.
    val requiredPermission = if (operation == "delete") {
        "products.delete"
    } else {
        "products.edit"
    }

    if (!operatorIsOwner && requiredPermission !in _ui.value.permissions) {
        throw IllegalArgumentException("Seu operador não possui permissão para esta ação.")
    }

    // Every product deleted in this batch gets this same timestamp.
    val nowText = ZonedDateTime.now().toString()
    // Products are keyed by catalogKey, or by id when catalogKey is blank, and the first product
    // with each key is kept, so two selections with key A give one payload.
    val uniqueProducts = selected
        .distinctBy { product ->
            product.catalogKey.ifBlank {
                product.id
            }
        }

    val requestProducts = ArrayList<JSONObject>()

    uniqueProducts.forEach { product ->
        val productRequest = productPayloadWithoutImageUpload(product)

        productRequest.put(
            "id",
            product.catalogKey.ifBlank {
                product.id
            }
        )

        productRequest.put(
            "catalogKey",
            product.catalogKey.ifBlank {
                product.id
            }
        )

        // The local revision is sent with each payload; the message below counts products reported
        // in conflictCount as not updated.
        productRequest.put("baseRevision", product.revision)
        productRequest.put("stockMode", "preserve")

        when (operation) {
            "activate" -> {
                productRequest.put("active", true)
                productRequest.remove("deleted")
                productRequest.remove("deletedAt")
            }

            "deactivate" -> {
                productRequest.put("active", false)
                productRequest.remove("deleted")
                productRequest.remove("deletedAt")
            }

            else -> {
                productRequest.put("active", false)
                productRequest.put("deleted", true)
                productRequest.put("deletedAt", nowText)
            }
        }

        requestProducts.add(productRequest)
    }

    val response = repository.pushProducts(
        requestProducts,
        requiredPermission
    )

    val conflictCount = response.optInt(
        "conflictCount",
        0
    )

    val actionLabel = when (operation) {
        "activate" -> "ativado(s)"
        "deactivate" -> "desativado(s)"
        else -> "excluído(s)"
    }

    // With 5 unique products and conflictCount 2, the text reports 3 done and 2 to refresh; the
    // server's message is used only when there are no conflicts.
    _ui.value = _ui.value.copy(
        message = if (conflictCount > 0) {
            "${uniqueProducts.size - conflictCount} produto(s) $actionLabel. " +
                "$conflictCount precisa(m) ser atualizado(s) antes de repetir."
        } else {
            response.optString("message").ifBlank {
                "${uniqueProducts.size} produto(s) $actionLabel e sincronizado(s)."
            }
        }
    )
}
