/*
 * Shows a dialog that walks the user through confirming each payment part that needs a manual
 * check, one at a time, and then calls onComplete. receiptConfirmationParts chooses which parts
 * become steps, and paymentConfirmationText and formatCurrency supply each step's wording and
 * amounts. The composable keeps a step counter, a per-step checkbox flag and a completed flag, all
 * keyed to the parts list, so a new list starts again from the first step. When no part needs
 * confirming, completion fires once from an effect and no dialog is shown.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

/**
 * Keeps parts with a positive amount whose kind, compared case-insensitively, is not one of the
 * five excluded kinds; for example, parts "Cash" 1000, "PIX" 500 and "card" 0 leave only the cash
 * part.
 */
fun receiptConfirmationParts(parts: List<PaymentPart>): List<PaymentPart> =
    parts.filter { part ->
        part.amountCents > 0 &&
            part.method.kind.lowercase(Locale.ROOT) !in setOf("pix", "fiado", "boleto", "booklet", "customer_balance")
    }

/**
 * Kind matching is case-insensitive, and any kind not listed gets the generic message built from
 * the method label.
 */
fun paymentConfirmationText(part: PaymentPart): String =
    when (part.method.kind.lowercase(Locale.ROOT)) {
        "cash" -> "Confira o dinheiro recebido e devolva o troco antes de confirmar."
        "credit", "debit", "card" -> "Confira a aprovação na maquininha. Uma tentativa recusada não deve ser confirmada."
        else -> "Confira o recebimento pela forma ${part.method.label} antes de confirmar."
    }

/**
 * Cents are divided by 100.0 before formatting, so 12345 is shown as 123,45 with pt-BR currency
 * symbol and separators.
 */
private fun formatCurrency(cents: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)

@Composable
fun PaymentConfirmation168(parts: List<PaymentPart>, onDismiss: () -> Unit, onComplete: () -> Unit) {
    val steps = remember(parts) { receiptConfirmationParts(parts) }
    // Restarts at the first step whenever parts changes.
    val currentStep = remember(parts) { mutableIntStateOf(0) }
    // Keying on the current step gives each step a fresh unchecked box, so every step needs its
    // own tick before the button enables.
    val acknowledged = remember(parts, currentStep.intValue) { mutableStateOf(false) }
    // Ensures onComplete runs at most once per parts list, whether it is reached through the
    // effect or through the final button.
    val completedOnce = remember(parts) { mutableStateOf(false) }

    // Nothing needs manual confirmation: complete right away, only once.
    if (steps.isEmpty()) {
        LaunchedEffect(parts) {
            if (!completedOnce.value) {
                completedOnce.value = true
                onComplete()
            }
        }
        return
    }

    // Clamps the counter to the last step before indexing into steps.
    val index = currentStep.intValue.coerceAtMost(steps.lastIndex)
    val part = steps[index]

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
        title = { Text("Confirmar recebimento • ${currentStep.intValue + 1} de ${steps.size}") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(part.method.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(formatCurrency(part.amountCents), style = MaterialTheme.typography.headlineLarge)
                Text(paymentConfirmationText(part))
                if (part.method.kind.lowercase(Locale.ROOT) == "cash") {
                    // Change is received minus amount, floored at zero; receiving 5000 for 3250
                    // shows 1750 in change, while receiving less than the amount shows zero.
                    Text("Recebido: ${formatCurrency(part.receivedCents)}\nTroco: ${formatCurrency((part.receivedCents - part.amountCents).coerceAtLeast(0))}")
                }
                Row {
                    Checkbox(checked = acknowledged.value, onCheckedChange = { acknowledged.value = it })
                    Text(
                        "Conferi e recebi este valor",
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
                // Previews the following step only while one remains.
                if (currentStep.intValue < steps.lastIndex) {
                    val next = steps[currentStep.intValue + 1]
                    Text("Depois: ${next.method.label} • ${formatCurrency(next.amountCents)}")
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !completedOnce.value && acknowledged.value,
                onClick = {
                    if (completedOnce.value || !acknowledged.value) return@Button
                    if (currentStep.intValue < steps.lastIndex) {
                        // Advancing changes the key of acknowledged, which clears the checkbox for
                        // the new step.
                        currentStep.intValue = currentStep.intValue + 1
                    } else {
                        // The flag is set before the call so the button disables and a repeated
                        // click returns early.
                        completedOnce.value = true
                        onComplete()
                    }
                }
            ) {
                // The label switches to the final wording on the last step.
                Text(if (currentStep.intValue == steps.lastIndex) "Recebi e confirmei" else "Confirmar esta etapa")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
