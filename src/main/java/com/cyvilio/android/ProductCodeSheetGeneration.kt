/*
 * Creates the same code sheet PDF as the print flow, but hands the file to sharing and keeps the
 * sheet open with a confirmation message. Busy and message states frame the run so the UI can show
 * progress, then success or error text.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvilio.android.data.ProductEntity

internal suspend fun generateProductCodeSheet(
    context: Context,
    allProducts: State<List<ProductEntity>>,
    codeSheetCategory: MutableState<String?>,
    codeSheetBusy: MutableState<Boolean>,
    codeSheetMessage: MutableState<String>,
) {
    codeSheetBusy.value = true
    codeSheetMessage.value = ""
    runCatching {
        ProductCodeSheetPdf.create(
            context = context,
            products = allProducts.value,
            selectedCategory = codeSheetCategory.value.orEmpty(),
        )
    }.onSuccess { file ->
        ProductCodeSheetPdf.share(context, file)
        // The sheet is not closed here, so this confirmation stays visible.
        codeSheetMessage.value = "PDF pronto para enviar."
    }.onFailure { err ->
        codeSheetMessage.value = err.message ?: "Não foi possível gerar o PDF."
    }
    // Cleared after the success or failure branch has run, so the UI leaves its busy state.
    codeSheetBusy.value = false
}
