package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** The objects of a JSON array, in order; other entries and a missing array give none. */
fun objects168(array: JSONArray?): List<JSONObject> =
    (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

/** Owner and admin roles, or the "*" permission, may run the administrative screens. */
fun admin168(ui: AppUiState): Boolean =
    ui.permissions.contains("*") || ui.operatorRole.lowercase(Locale.ROOT) in setOf("owner", "admin")

fun money(cents: Long): String = mobileMoney(cents)

/** For amounts already in reais, e.g. 12.5 gives "R$ 12,50". */
fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(value)

/** Whole quantities without decimals ("3"), others with up to three ("2,5"). */
fun formatQuantity(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString()
    else String.format(Locale.forLanguageTag("pt-BR"), "%.3f", value).trimEnd('0')

@Composable
fun EmptyState(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(20.dp), color = Muted)
}

@Composable
fun NativeDialog168(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                content()
                TextButton(onClick = onDismiss) { Text("Fechar") }
            }
        }
    }
}

/**
 * For the quote actions: the view model answers with the text to show at once (the job itself
 * goes on in the background, and a failure reaches ui.error). Nothing is navigated to here.
 */
@Suppress("UNUSED_PARAMETER")
fun statusMessage(result: String, onNavigate: (String) -> Unit, setMessage: (String) -> Unit) {
    setMessage(result)
}
