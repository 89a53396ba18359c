/*
 * Builds the product code sheet PDF from the current product list and chosen category, then sends
 * it to printing and closes the sheet on success. Busy and message states bracket the work so the
 * UI can show progress, or the error text if creation fails.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvilio.android.data.ProductEntity

internal suspend fun printProductCodeSheet(
    context: Context,
    allProducts: State<List<ProductEntity>>,
    codeSheetCategory: MutableState<String?>,
    codeSheetBusy: MutableState<Boolean>,
    codeSheetMessage: MutableState<String>,
    codeSheetOpen: MutableState<Boolean>,
) {
    // Busy is set and the old message cleared before work starts, so a retry never shows a stale
    // error.
    codeSheetBusy.value = true
    codeSheetMessage.value = ""
    runCatching {
        ProductCodeSheetPdf.create(
            context = context,
            products = allProducts.value,
            selectedCategory = codeSheetCategory.value.orEmpty(),
        )
    }.onSuccess { file ->
        ProductCodeSheetPdf.print(context, file)
        // The sheet closes only on the success path; after a failure it stays open to show the
        // message.
        codeSheetOpen.value = false
    }.onFailure { err ->
        codeSheetMessage.value = err.message ?: "Não foi possível imprimir."
    }
    // Reset after whichever result branch ran.
    codeSheetBusy.value = false
}
