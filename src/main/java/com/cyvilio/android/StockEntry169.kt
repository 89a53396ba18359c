/*
 * Shows a dialog for recording incoming stock for many catalog items at once, with each variant
 * counted on its own. Active products from the MainViewModel are expanded into per-variant
 * candidates, filtered by the search text and listed with a preview of the current stock plus the
 * entered amount. Entered amounts live in a map keyed by item id, so they survive changes to the
 * search. On confirm, every entry is validated and packed into a JSON payload with the PIN and
 * reason, then sent through native168 as "stock.entry". The returned lines replace the form with a
 * summary, and the product list is refreshed.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.selectVariant
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun StockEntryDialog169(vm: MainViewModel, onDismiss: () -> Unit) {
    val products by vm.allProducts.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // Maps item id to the item and its raw typed text. Only non-blank entries are kept, and the
    // text is parsed only for the preview and on confirm.
    var selected by remember { mutableStateOf(mapOf<String, Pair<ProductEntity, String>>()) }
    var pin by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("Entrada de estoque em massa") }
    var busy by remember { mutableStateOf(false) }
    var inlineError by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on products and query, so variant expansion and filtering rerun only when one of them
    // changes.
    val candidates = remember(products, query) {
        // Each active variant becomes its own selectable entry; products without variants stay as they are.
        val exploded = products.filter { it.active }.flatMap { product ->
            val variants = JSONObject(product.rawJson).optJSONArray("variants")
            // A product whose variants array is missing or empty is offered once, as itself.
            if (variants == null || variants.length() == 0) listOf(product)
            else (0 until variants.length()).mapNotNull { index ->
                val raw = variants.optJSONObject(index) ?: return@mapNotNull null
                // A variant is skipped only when its active value prints as 0 or false. A missing
                // key yields null, which prints as "null", so that variant stays listed.
                if (raw.opt("active").toString() in setOf("0", "false")) return@mapNotNull null
                product.selectVariant(raw, index)
            }
        }
        // The match on name, SKU, barcode or category ignores case, and an empty query matches
        // everything. Only the first 100 matches are shown, the same number the confirm button
        // allows as selected items.
        exploded.filter { item ->
            listOf(item.name, item.sku, item.barcode, item.category).any { it.contains(query, true) }
        }.take(100)
    }
    // Outside taps and back presses are ignored while a submission is running.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Adicionar estoque", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Informe quanto entrou. O saldo atual + entrada mostra a nova quantidade, inclusive por variação.",
                    style = MaterialTheme.typography.bodySmall
                )
                // After a successful confirm, the form is replaced by the summary text and a close
                // button.
                if (result.isNotEmpty()) {
                    Text(result)
                    Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Fechar") }
                } else {
                    OutlinedTextField(query, { query = it }, label = { Text("Buscar para selecionar…") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    LazyColumn(Modifier.weight(1f, false).heightIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(candidates, key = { it.id }) { product ->
                            val entered = selected[product.id]?.second.orEmpty()
                            // The preview parse accepts a comma as the decimal separator, so "2,5"
                            // becomes 2.5. Unparseable text previews as zero added instead of
                            // failing.
                            val value = entered.replace(',', '.').toDoubleOrNull() ?: 0.0
                            OutlinedCard(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    Text(product.name, style = MaterialTheme.typography.titleSmall)
                                    // With a current stock of 10 and an entry of 2,5, the new
                                    // balance shown is 12.5.
                                    Text("Atual: ${formatQuantity(product.stock)} ${product.unit} → Novo: ${formatQuantity(product.stock + value)} ${product.unit}")
                                    OutlinedTextField(
                                        entered,
                                        {
                                            // Clearing the field removes the item from the
                                            // selection. Any other text, even if invalid, stores
                                            // the item with that text and replaces an earlier
                                            // entry for the same id.
                                            selected = if (it.isBlank()) selected - product.id
                                            else selected + (product.id to (product to it))
                                        },
                                        label = { Text("Entrada") },
                                        enabled = !busy,
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }
                    // The count includes selected entries that the current search hides from the
                    // list.
                    Text("${selected.size} item(ns) selecionado(s). A seleção é mantida ao pesquisar.", style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(reason, { reason = it }, label = { Text("Motivo") }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Non-digits are stripped and the input is cut to 8 digits, which fits the 4
                    // to 8 digit length the confirm button requires.
                    OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, label = { Text("PIN") }, enabled = !busy, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                    if (inlineError.isNotEmpty()) Text(inlineError, color = MaterialTheme.colorScheme.error)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancelar") }
                        // Enabled only when idle, with 1 to 100 selected items, a PIN of 4 to 8
                        // digits and a reason of at least three characters after trimming.
                        Button(
                            onClick = {
                                scope.launch {
                                    // Setting busy first disables the inputs and dialog dismissal.
                                    // Any earlier error is then cleared.
                                    busy = true
                                    inlineError = ""
                                    try {
                                        val items = JSONArray()
                                        // All entries are checked before anything is sent. The
                                        // first bad one throws, its message becomes the inline
                                        // error, and no request is made.
                                        selected.values.forEach { (product, text) ->
                                            val quantity = text.replace(',', '.').toDoubleOrNull()
                                                ?: throw IllegalArgumentException("Confira a entrada de ${product.name}.")
                                            // Rejects NaN, infinity, zero, negative amounts and
                                            // anything above one million.
                                            if (!quantity.isFinite() || quantity <= 0 || quantity > 1_000_000) {
                                                throw IllegalArgumentException("Informe uma entrada positiva para ${product.name}.")
                                            }
                                            // UN items need whole numbers: 3 passes, but 2.5 fails
                                            // because 2.5 % 1.0 is 0.5.
                                            if (product.unit.uppercase() == "UN" && quantity % 1.0 != 0.0) {
                                                throw IllegalArgumentException("${product.name}: use quantidade inteira em UN.")
                                            }
                                            // Each line carries the catalog key, the variant key
                                            // stored in rawJson under _selectedVariantId, and the
                                            // parsed quantity.
                                            items.put(JSONObject()
                                                .put("catalogKey", product.catalogKey)
                                                .put("variantKey", JSONObject(product.rawJson).optString("_selectedVariantId"))
                                                .put("quantity", quantity))
                                        }
                                        // The PIN and reason travel in the same payload as the
                                        // items, with partyType fixed to other.
                                        val response = vm.native168(
                                            "stock.entry",
                                            JSONObject().put("items", items).put("adminPin", pin).put("description", reason).put("partyType", "other")
                                        )
                                        val output = response.optJSONObject("operation")?.optJSONArray("items")
                                        // A response without operation.items gives an empty
                                        // summary list, and array entries that are not objects are
                                        // skipped.
                                        val lines = (0 until (output?.length() ?: 0)).mapNotNull { output?.optJSONObject(it) }
                                        // Each line reads previous + quantity = new, followed by
                                        // the unit, such as 10 + 2.5 = 12.5. A non-empty result
                                        // switches the dialog to its summary view.
                                        result = "Entrada confirmada. " + lines.joinToString("\n") { line ->
                                            "${line.optString("productName")}: ${formatQuantity(line.optDouble("previousStock"))} + ${formatQuantity(line.optDouble("quantity"))} = ${formatQuantity(line.optDouble("newStock"))} ${line.optString("unit")}"
                                        }
                                        // Reloads products so the listed balances include the
                                        // entry. The selection map is left as it is.
                                        vm.refreshProducts()
                                    } catch (error: Exception) {
                                        // Validation messages are shown as thrown. An exception
                                        // without a message falls back to text asking the user to
                                        // resend the same data.
                                        inlineError = error.message ?: "Não foi possível confirmar. Reenvie os mesmos dados para recuperar o lançamento."
                                    } finally {
                                        // Runs after success and failure alike, so the form is
                                        // usable again after an error.
                                        busy = false
                                    }
                                }
                            },
                            enabled = !busy && selected.isNotEmpty() && selected.size <= 100 && pin.length in 4..8 && reason.trim().length >= 3,
                            modifier = Modifier.weight(1f)
                        ) { Text(if (busy) "Confirmando…" else "Confirmar entrada") }
                    }
                }
            }
        }
    }
}
