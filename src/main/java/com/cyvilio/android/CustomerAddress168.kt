/*
 * Models a customer address, reads and writes it as JSON, and edits it through a Compose form and
 * a contact dialog. AddressFields168 watches the zip field. When the field holds eight new digits,
 * it waits out a short debounce and runs lookupCep168 off the main thread. It then passes the
 * result through mergeCep168, so fields the user edited in the meantime survive. ContactDialog168
 * keeps a contact's fields as local state, embeds that form, blocks saving on a duplicate document
 * and hands the values to onSave.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every field defaults to an empty string, so CustomerAddress168() is a blank address; zip may
 * still hold formatting until its digits are extracted.
 */
data class CustomerAddress168(
    val zip: String = "",
    val street: String = "",
    val number: String = "",
    val complement: String = "",
    val neighborhood: String = "",
    val city: String = "",
    val state: String = "",
    val reference: String = "",
    val cityCode: String = ""
) {
    /**
     * Joins up to four lines and drops blank parts and blank lines. With only city "Recife" and
     * zip "50000000" set, the result is "Recife\nCEP 50000000". A blank address gives an empty
     * string.
     */
    fun label(): String {
        return listOf(
            listOf(street, number, complement).filter { it.isNotBlank() }.joinToString(", "),
            listOf(neighborhood, city, state).filter { it.isNotBlank() }.joinToString(" · "),
            zip.takeIf { it.isNotBlank() }?.let { "CEP $it" }.orEmpty(),
            reference.takeIf { it.isNotBlank() }?.let { "Referência: $it" }.orEmpty()
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * Zip, complement, reference and city code are optional. State must be exactly two ASCII
     * capitals, so "sp" fails unless it is uppercased first, as from() and the UF field both do.
     */
    fun deliveryReady(): Boolean {
        return street.isNotBlank() &&
            number.isNotBlank() &&
            neighborhood.isNotBlank() &&
            city.isNotBlank() &&
            state.matches(Regex("[A-Z]{2}"))
    }

    /**
     * Mutates and returns target, so callers can chain on it. Blank fields are written as empty
     * strings rather than left out. Zip keeps digits only, so "12345-678" is written as
     * "12345678".
     */
    fun writeTo(target: JSONObject): JSONObject {
        return target
            .put("address", street)
            .put("number", number)
            .put("complement", complement)
            .put("neighborhood", neighborhood)
            .put("city", city)
            .put("state", state)
            .put("zip_code", zip.filter(Char::isDigit))
            .put("reference", reference)
            .put("city_code", cityCode)
    }

    companion object {
        /**
         * Prefers a nested addressDetails object and falls back to the row itself. Each field
         * tries its alternative key names in order, a missing field becomes an empty string, and
         * state is uppercased.
         */
        fun from(row: JSONObject): CustomerAddress168 {
            val source = row.optJSONObject("addressDetails") ?: row
            // First non-blank value among the given keys, ignoring literal "null"
            fun read(vararg keys: String): String {
                for (key in keys) {
                    val value = source.optString(key)
                    if (value.isNotBlank() && value != "null") return value
                }
                return ""
            }
            return CustomerAddress168(
                zip = read("zip_code", "zipCode", "cep"),
                street = read("address", "street", "addressStreet"),
                number = read("number", "addressNumber"),
                complement = read("complement"),
                neighborhood = read("neighborhood", "district"),
                city = read("city"),
                state = read("state", "uf").uppercase(),
                reference = read("reference"),
                cityCode = read("city_code", "cityCode", "ibge")
            )
        }
    }
}

/**
 * Uses only the first ten characters, so a full ISO timestamp parses by its date part. A date
 * after today clamps to 0, and unparsable or too-short input gives null instead of throwing.
 */
internal fun daysSincePurchase168(lastPurchase: String, today: java.time.LocalDate = java.time.LocalDate.now()): Long? =
    runCatching {
        java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(lastPurchase.take(10)), today).coerceAtLeast(0)
    }.getOrNull()
// Fields left untouched since the lookup started take the looked-up values; edited ones are kept.
internal fun mergeCep168(original: CustomerAddress168, current: CustomerAddress168, found: CustomerAddress168): CustomerAddress168 {
    // Changed zip digits mean the result belongs to an older zip, so the current address is
    // returned as it is.
    if (original.zip.filter { it.isDigit() } != current.zip.filter { it.isDigit() }) return current
    // Number, complement and reference are never replaced. cityCode follows the city field, not
    // its own, so a typed city keeps the empty code that its own edit set.
    return current.copy(
        street = if (current.street == original.street) found.street else current.street,
        neighborhood = if (current.neighborhood == original.neighborhood) found.neighborhood else current.neighborhood,
        city = if (current.city == original.city) found.city else current.city,
        state = if (current.state == original.state) found.state else current.state,
        cityCode = if (current.city == original.city) found.cityCode else current.cityCode
    )
}

/**
 * Runs the blocking request on the IO dispatcher. A wrong digit count, a non-200 response or an
 * error flag in the body throws IllegalArgumentException with a user-facing message, which
 * AddressFields168 displays. Network and JSON parse errors propagate as well.
 */
internal suspend fun lookupCep168(cep: String): CustomerAddress168 = withContext(Dispatchers.IO) {
    val digits = cep.filter { it.isDigit() }
    require(digits.length == 8) { "Informe os 8 números do CEP." }
    // A system property can override the base URL; the eight digits and the JSON path are appended
    // to it.
    val connection = (URL("${System.getProperty("cyvilio.cepBaseUrl") ?: "https://viacep.com.br/ws/"}$digits/json/").openConnection() as HttpURLConnection).apply {
        connectTimeout = 6000; readTimeout = 6000; setRequestProperty("Accept", "application/json")
    }
    try {
        require(connection.responseCode == 200) { "Consulta de CEP indisponível. Você pode preencher o endereço manualmente." }
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        require(!json.optBoolean("erro")) { "CEP não encontrado. Confira ou preencha manualmente." }
        // Only street, neighborhood, city, state and city code come from the response; number,
        // complement and reference stay blank.
        CustomerAddress168(digits, json.optString("logradouro"), neighborhood = json.optString("bairro"), city = json.optString("localidade"), state = json.optString("uf"), cityCode = json.optString("ibge"))
    } finally { connection.disconnect() }
}

@Composable
internal fun AddressFields168(address: CustomerAddress168, onChange: (CustomerAddress168) -> Unit) {
    var status by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Starts at the initial zip's digits, so a zip that is already complete is not looked up again
    // when the form opens. It is updated only after a successful lookup, so a failed zip is
    // retried once it is re-entered.
    var lastCep by remember { mutableStateOf(address.zip.filter { it.isDigit() }) }
    // Lets the effect read the newest address and callback after its delay and network call,
    // instead of the values captured when it was launched.
    val current by rememberUpdatedState(address); val changeAddress by rememberUpdatedState(onChange)
    // Keyed on the zip, so each edit cancels any pending delay or lookup and starts over. The
    // catch below rethrows the cancellation, so it never turns into a status message.
    LaunchedEffect(address.zip) {
        val digits = address.zip.filter { it.isDigit() }
        if (digits.length != 8 || digits == lastCep) return@LaunchedEffect
        // The 450 ms delay debounces typing. The snapshot is taken after the delay and becomes the
        // base that mergeCep168 compares against the address present when the result arrives.
        delay(450); val snapshot = current
        loading = true; status = "Consultando CEP…"
        try {
            val found = lookupCep168(digits)
            changeAddress(mergeCep168(snapshot, current, found)); lastCep = digits
            status = "Cidade e endereço preenchidos. Confira o número e o complemento."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Messages from lookupCep168's checks are shown as they are; an exception without a
            // message gets a generic manual-entry hint.
            status = e.message ?: "Preencha o endereço manualmente."
        } finally {
            loading = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keeps digits only, up to eight, so the effect's length check passes exactly when the
        // field is full.
        OutlinedTextField(address.zip, { onChange(address.copy(zip = it.filter(Char::isDigit).take(8))) }, label = { Text("CEP") }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
        // Each field silently truncates input at its cap: 160 characters here, 30 for number and
        // 300 for reference.
        OutlinedTextField(address.street, { onChange(address.copy(street = it.take(160))) }, label = { Text("Endereço (rua/avenida)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(address.number, { onChange(address.copy(number = it.take(30))) }, label = { Text("Número") }, modifier = Modifier.weight(1f), singleLine = true)
            OutlinedTextField(address.complement, { onChange(address.copy(complement = it.take(120))) }, label = { Text("Complemento") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        OutlinedTextField(address.neighborhood, { onChange(address.copy(neighborhood = it.take(120))) }, label = { Text("Bairro") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing cityCode on each edit stops a looked-up code from staying attached to a
            // typed city.
            OutlinedTextField(address.city, { onChange(address.copy(city = it.take(120), cityCode = "")) }, label = { Text("Cidade") }, modifier = Modifier.weight(3f), singleLine = true)
            // Keeps letters only, uppercased and capped at two, so typing "sp" yields "SP".
            OutlinedTextField(address.state, { onChange(address.copy(state = it.filter(Char::isLetter).uppercase().take(2))) }, label = { Text("UF") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        OutlinedTextField(address.reference, { onChange(address.copy(reference = it.take(300))) }, label = { Text("Ponto de referência") }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
internal fun ContactDialog168(label: String, contact: BusinessContact?, contacts: List<BusinessContact>, onDismiss: () -> Unit, onSave: (String, String, String, String, CustomerAddress168) -> Unit) {
    // Every field is keyed on contact, so opening the dialog for another contact resets all fields
    // from that contact. Edits survive recompositions for the same contact. A null contact means a
    // new one is being created.
    var name by remember(contact) { mutableStateOf(contact?.name ?: "") }
    var document by remember(contact) { mutableStateOf(contact?.document ?: "") }
    var phone by remember(contact) { mutableStateOf(contact?.phone ?: "") }
    var email by remember(contact) { mutableStateOf(contact?.email ?: "") }
    var address by remember(contact) { mutableStateOf(contact?.address ?: CustomerAddress168()) }
    // Compares digits only, and a document with no digits never conflicts. The contact being
    // edited is skipped by its id, so its own saved document is not flagged.
    fun duplicateParty(value: String) = value.filter(Char::isDigit).isNotBlank() && contacts.any {
        it.id != contact?.id && it.document.filter(Char::isDigit) == value.filter(Char::isDigit)
    }
    val duplicate = duplicateParty(document)
    Dialog(onDismissRequest = onDismiss, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.widthIn(max = 600.dp).fillMaxWidth().fillMaxHeight(0.94f).padding(12.dp), MaterialTheme.shapes.large) {
            Column(Modifier.padding(18.dp)) {
                Text("${if (contact == null) "Cadastrar" else "Editar"} $label", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    OutlinedTextField(name, { name = it.take(190) }, label = { Text("Nome/Razão social") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(15) }, label = { Text("WhatsApp obrigatório") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
                    OutlinedTextField(document, {
                        document = it.filter(Char::isDigit).take(14)
                    }, label = { Text("CPF/CNPJ (opcional)") }, modifier = Modifier.fillMaxWidth(), isError = duplicate, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    if (duplicate) Text("Documento já cadastrado. Selecione o cliente existente.", color = MaterialTheme.colorScheme.error)
                    OutlinedTextField(email, { email = it.take(190) }, label = { Text("E-mail (opcional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                    Text("Endereço salvo para as próximas compras", style = MaterialTheme.typography.titleSmall)
                    // Both typed edits and lookup merges arrive through this setter into the
                    // dialog's address state.
                    AddressFields168(address) { address = it }
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onDismiss) { Text("Cancelar") }
                    // Enabled only for a trimmed name of at least two characters and no duplicate
                    // document. Name and email are trimmed here, while document and phone already
                    // hold only digits.
                    Button({ onSave(name.trim(), document, phone, email.trim(), address) }, Modifier.weight(1f), enabled = name.trim().length >= 2 && !duplicate) {
                        Text("Salvar e continuar")
                    }
                }
            }
        }
    }
}
