/*
 * Exposes the cloud backend's JSON endpoints as suspend functions for the Android app. Almost
 * every public method builds a relative path, with query values passed through encode, plus an
 * optional JSONObject body, and hands both to the private request. request runs on Dispatchers.IO
 * and adds the account and operator token headers when they are non-blank. It gunzips the reply if
 * needed, parses it as a JSONObject and throws CloudException for non-2xx or unparseable replies.
 * androidUpdateManifest instead builds its own URL from baseUrl's origin, mediaUrl only rewrites
 * link strings, and the only shared state is the immutable baseUrl.
 */
package com.cyvilio.android.network

import android.os.Build
import com.cyvilio.android.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

/**
 * baseUrl may end with or without a slash, because request trims it before joining; for example a
 * base ending in /api/ and the path public/plans join as .../api/public/plans. mediaUrl and
 * androidUpdateManifest keep only its scheme and authority, so any path in it is dropped there.
 */
class CloudApi(
    private val baseUrl: String = "https://cloud.example/api/",
) {
    /**
     * Sends the caller's payload unchanged and attaches both the account and the operator tokens.
     */
    suspend fun native168(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/native168", "POST", payload, accountToken, operatorToken)

    /**
     * Turns a stored media reference into an absolute link that resolves against the API's origin.
     * The MalformedURLException comes from parsing baseUrl, which happens only after the
     * pass-through checks below.
     */
    @Throws(MalformedURLException::class)
    fun mediaUrl(value: String): String {
        // Every later check runs on the trimmed value, so surrounding whitespace never decides
        // which branch is taken.
        val raw = value.trim()
        // These prefix tests are case-sensitive and run before baseUrl is parsed. Blank, data:,
        // content: and file: references therefore come back trimmed, never throw and are never
        // prefixed with the server origin.
        if (raw.isBlank() || raw.startsWith("data:") || raw.startsWith("content:") || raw.startsWith("file:")) {
            return raw
        }
        val base = URL(baseUrl)
        // Scheme plus host and port, without baseUrl's path. This makes relative media resolve
        // from the server root rather than under the API path.
        val origin = "${base.protocol}://${base.authority}"
        return when {
            // A protocol-relative reference such as //host/a.png borrows the API's own scheme.
            raw.startsWith("//") -> "${base.protocol}:$raw"
            raw.startsWith("https://") -> raw
            raw.startsWith("http://") -> {
                // Plain-http links to the API host are upgraded when the API itself uses https.
                val parsed = runCatching { URL(raw) }.getOrNull()
                // parsed is null when raw cannot be parsed, and the nullable equals then yields
                // false, so the !! below is reached only with a parsed URL. Hosts are compared
                // case-insensitively and ports are not compared. The rebuilt link keeps the
                // original authority, path and query.
                if (parsed?.host.equals(base.host, ignoreCase = true) && base.protocol == "https") {
                    "https://${parsed!!.authority}${parsed.file}"
                } else {
                    // Links to other hosts, or any http link while the API itself is not on https,
                    // are returned unchanged.
                    raw
                }
            }
            // A root-relative /img/a.png becomes origin + /img/a.png, and a bare img/a.png reaches
            // the same result through the else branch.
            raw.startsWith('/') -> "$origin$raw"
            else -> "$origin/${raw.trimStart()}"
        }
    }

    /**
     * No tokens are passed, so this request carries no Authorization header.
     */
    suspend fun plans(): JSONObject = request("public/plans", "GET", null)

    /**
     * Bypasses request: it targets a fixed file at the server origin, does not ask for gzip and
     * uses a 30 s read timeout instead of 45 s.
     */
    suspend fun androidUpdateManifest(): JSONObject = withContext(Dispatchers.IO) {
        val base = URL(baseUrl)
        val origin = "${base.protocol}://${base.authority}"
        // The installed version is URL-encoded, and the millisecond timestamp makes each URL
        // unique. Together with useCaches = false and the Cache-Control header, this keeps caches
        // from serving an older manifest.
        val url = "$origin/updates/android-mobile-latest.json?installed=${encode(BuildConfig.VERSION_NAME)}&check=${System.currentTimeMillis()}"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 30_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("", "android")
            connection.setRequestProperty("", BuildConfig.VERSION_NAME)
            // Reading responseCode sends the request and blocks until the status line arrives.
            // Network failures surface here as IOExceptions that are not wrapped.
            val status = connection.responseCode
            // errorStream can be null, in which case text ends up empty and parsing falls through
            // to the fallback object.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
            // Unlike request, an unparseable body does not throw here. It is replaced by an object
            // holding only an error message, and on a 2xx status that object is what gets
            // returned.
            val payload = runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("error", "O servidor devolveu uma atualização inválida.")
            }
            // Error replies throw with the server's error text when present, else a fixed message,
            // and carry the parsed or fallback payload.
            if (status !in 200..299) throw CloudException(status, payload.optString("error", "Não foi possível consultar a atualização."), payload = payload)
            payload
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The PDF travels inline as a base64 string inside the JSON body. Only the account token is
     * sent.
     */
    suspend fun publishQuote(accountToken: String, fingerprint: String, quote: JSONObject, pdfBase64: String): JSONObject =
        request(
            "quotes/publish",
            "POST",
            JSONObject().put("fingerprint", fingerprint).put("quote", quote).put("pdfBase64", pdfBase64),
            accountToken = accountToken,
        )

    /**
     * The payload is sent as given, with no tokens.
     */
    suspend fun registerAccount(payload: JSONObject): JSONObject =
        request("auth/register", "POST", payload)

    /**
     * The email is trimmed, but the password is sent exactly as entered.
     */
    suspend fun login(email: String, password: String): JSONObject =
        request(
            "auth/login",
            "POST",
            JSONObject().put("email", email.trim()).put("password", password),
        )

    /**
     * architecture is the first ABI in Build.SUPPORTED_ABIS, capped at 16 characters, or empty if
     * the list is empty. The capability flags are constant true values, not probed from the
     * hardware.
     */
    suspend fun registerDevice(accountToken: String, fingerprint: String, name: String): JSONObject =
        request(
            "devices/register",
            "POST",
            JSONObject()
                .put("fingerprint", fingerprint)
                .put("name", name)
                .put("platform", "android")
                .put("architecture", Build.SUPPORTED_ABIS.firstOrNull().orEmpty().take(16))
                .put("appBuild", BuildConfig.VERSION_NAME)
                .put(
                    "capabilities",
                    JSONObject()
                        .put("camera", true)
                        .put("barcodeScanner", true)
                        .put("bluetooth", true)
                        .put("usb", true),
                ),
            accountToken = accountToken,
        )

    suspend fun extraDeviceStatus(accountToken: String, fingerprint: String): JSONObject =
        request(
            "devices/extra-device/status",
            "POST",
            JSONObject().put("fingerprint", fingerprint).put("appBuild", BuildConfig.VERSION_NAME),
            accountToken = accountToken,
        )

    /**
     * The PIN goes in the body and only the account token is attached, since no operator token is
     * passed.
     */
    suspend fun unlock(accountToken: String, fingerprint: String, pin: String): JSONObject =
        request(
            "android/operator/unlock",
            "POST",
            JSONObject()
                .put("fingerprint", fingerprint)
                .put("pin", pin)
                .put("platform", "android")
                .put("appBuild", BuildConfig.VERSION_NAME),
            accountToken = accountToken,
        )

    /**
     * The same PIN is sent as both pin and confirm, so the confirmation field always matches.
     */
    suspend fun setupOwnerPin(accountToken: String, fingerprint: String, password: String, pin: String): JSONObject =
        request(
            "android/operator/setup-owner-pin",
            "POST",
            JSONObject()
                .put("fingerprint", fingerprint)
                .put("currentPassword", password)
                .put("pin", pin)
                .put("confirm", pin),
            accountToken = accountToken,
        )

    /**
     * Both tokens are attached, along with the device fingerprint in the body.
     */
    suspend fun lock(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request(
            "android/operator/lock",
            "POST",
            JSONObject().put("fingerprint", fingerprint),
            accountToken = accountToken,
            operatorToken = operatorToken,
        )

    /**
     * catalogSince is clamped at zero, so a value of -5 is sent as catalogSince=0. The fingerprint
     * is URL-encoded.
     */
    suspend fun bootstrap(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        catalogSince: Long,
    ): JSONObject = request(
        "android/bootstrap?fingerprint=${encode(fingerprint)}&catalogSince=${catalogSince.coerceAtLeast(0)}",
        "GET",
        null,
        accountToken,
        operatorToken,
    )

    suspend fun operationsReport(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        from: String,
        to: String,
        devices: List<String> = emptyList(),
        operators: List<String> = emptyList(),
        shifts: List<String> = emptyList(),
    ): JSONObject {
        // Parameters are joined in this fixed order with &. from and to are encoded as given, with
        // no format check here.
        val query = buildList {
            add("fingerprint=${encode(fingerprint)}")
            add("from=${encode(from)}")
            add("to=${encode(to)}")
            // Each non-empty list is serialized as a JSON array and then URL-encoded. For example,
            // ["a","b"] becomes devices=%5B%22a%22%2C%22b%22%5D. Empty lists are omitted entirely.
            if (devices.isNotEmpty()) add("devices=${encode(JSONArray(devices).toString())}")
            if (operators.isNotEmpty()) add("operators=${encode(JSONArray(operators).toString())}")
            if (shifts.isNotEmpty()) add("shifts=${encode(JSONArray(shifts).toString())}")
            // When exactly one device or operator is chosen, it is also sent as a plain single
            // value next to the array form.
            if (devices.size == 1) add("register=${encode(devices.first())}")
            if (operators.size == 1) add("operator=${encode(operators.first())}")
        }.joinToString("&")
        return request("reports/operations?$query", "GET", null, accountToken, operatorToken)
    }

    suspend fun storefront(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/storefront?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    /**
     * The slug is trimmed, and source is always the fixed android_native marker.
     */
    suspend fun createStorefront(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        slug: String,
        templateKey: String,
    ): JSONObject = request(
        "android/storefront/create",
        "POST",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("slug", slug.trim())
            .put("templateKey", templateKey)
            .put("source", "android_native"),
        accountToken,
        operatorToken,
    )

    /**
     * payload is copied through its string form before fingerprint is added. The caller's object
     * is therefore left unmodified, and any fingerprint key it already had is overwritten in the
     * copy.
     */
    suspend fun saveStorefront(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        payload: JSONObject,
    ): JSONObject = request(
        "android/storefront",
        "POST",
        JSONObject(payload.toString()).put("fingerprint", fingerprint),
        accountToken,
        operatorToken,
    )

    suspend fun tables(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
    ): JSONObject = request("android/tables?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    /**
     * quantity and capacity are sent without any range check here.
     */
    suspend fun createTables(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        quantity: Int,
        capacity: Int,
    ): JSONObject = request(
        "android/tables/batch",
        "POST",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("quantity", quantity)
            .put("capacity", capacity),
        accountToken,
        operatorToken,
    )

    /**
     * tableId is an Int, so it is placed into the path without encoding. printTargetDeviceId is
     * always included in the body, even when the default is used.
     */
    suspend fun updateTableStatus(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        tableId: Int,
        status: String,
        printTargetDeviceId: String = "",
    ): JSONObject = request(
        "android/tables/$tableId/status",
        "POST",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("status", status)
            .put("printTargetDeviceId", printTargetDeviceId),
        accountToken,
        operatorToken,
    )

    /**
     * The reason is trimmed before sending, and the PIN is sent alongside it.
     */
    suspend fun cancelTable(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        tableId: Int,
        reason: String,
        pin: String,
    ): JSONObject = request(
        "android/tables/$tableId/cancel",
        "POST",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("reason", reason.trim())
            .put("pin", pin),
        accountToken,
        operatorToken,
    )

    /**
     * The new name is trimmed before sending.
     */
    suspend fun renameTable(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        tableId: Int,
        name: String,
    ): JSONObject = request(
        "android/tables/$tableId/name",
        "POST",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("name", name.trim()),
        accountToken,
        operatorToken,
    )

    /**
     * Copies the caller's payload before adding fingerprint, in the same way as saveStorefront.
     */
    suspend fun sendTableOrder(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        tableId: Int,
        payload: JSONObject,
    ): JSONObject = request(
        "android/tables/$tableId/orders",
        "POST",
        JSONObject(payload.toString()).put("fingerprint", fingerprint),
        accountToken,
        operatorToken,
    )

    suspend fun printTableConference(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        tableId: Int,
        printTargetDeviceId: String = "",
    ): JSONObject = request(
        "android/tables/$tableId/conference",
        "POST",
        JSONObject().put("fingerprint", fingerprint).put("printTargetDeviceId", printTargetDeviceId),
        accountToken,
        operatorToken,
    )

    /**
     * commandId is encoded before being placed in the path, so characters such as / or ? cannot
     * add extra path segments or query parts.
     */
    suspend fun commandStatus(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        commandId: String,
    ): JSONObject = request(
        "android/commands/${encode(commandId)}/status?fingerprint=${encode(fingerprint)}",
        "GET",
        null,
        accountToken,
        operatorToken,
    )

    /**
     * The result count is fixed at 40 per search.
     */
    suspend fun searchImageLibrary(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        query: String,
    ): JSONObject = request(
        "android/image-library/search?fingerprint=${encode(fingerprint)}&query=${encode(query)}&limit=40",
        "GET",
        null,
        accountToken,
        operatorToken,
    )

    /**
     * Unlike the other mutating calls, this one uses PUT.
     */
    suspend fun assignLibraryImage(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        catalogKey: String,
        imageSha256: String,
    ): JSONObject = request(
        "android/image-library/catalog-product",
        "PUT",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("catalogKey", catalogKey)
            .put("imageSha256", imageSha256),
        accountToken,
        operatorToken,
    )

    /**
     * Unlike bootstrap, since is not clamped here. Each pull is capped at 1000 entries through the
     * limit parameter.
     */
    suspend fun pullCatalog(accountToken: String, operatorToken: String, fingerprint: String, since: Long): JSONObject =
        request("android/catalog/pull?fingerprint=${encode(fingerprint)}&since=$since&limit=1000", "GET", null, accountToken, operatorToken)

    /**
     * This and the other autoparts calls attach only the account token.
     */
    suspend fun autoPartsPreferences(accountToken: String): JSONObject =
        request("autoparts/preferences", "GET", null, accountToken)

    suspend fun saveAutoPartsPreferences(accountToken: String, selectedTypes: JSONArray): JSONObject =
        request(
            "autoparts/preferences",
            "POST",
            JSONObject().put("selectedTypes", selectedTypes),
            accountToken,
        )

    suspend fun autoPartsCatalog(accountToken: String, type: String): JSONObject =
        request("autoparts/catalog?type=${encode(type)}", "GET", null, accountToken)

    /**
     * Amounts are whole cents as Long, never fractional currency values.
     */
    suspend fun openCash(accountToken: String, operatorToken: String, fingerprint: String, openingCents: Long): JSONObject =
        request("android/cash/open", "POST", JSONObject().put("fingerprint", fingerprint).put("openingCents", openingCents), accountToken, operatorToken)

    suspend fun closeCash(accountToken: String, operatorToken: String, fingerprint: String, closingCents: Long): JSONObject =
        request("android/cash/close", "POST", JSONObject().put("fingerprint", fingerprint).put("closingCents", closingCents), accountToken, operatorToken)

    suspend fun openWaiterShift(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/waiter-shift/open", "POST", JSONObject().put("fingerprint", fingerprint), accountToken, operatorToken)

    suspend fun closeWaiterShift(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/waiter-shift/close", "POST", JSONObject().put("fingerprint", fingerprint), accountToken, operatorToken)

    suspend fun employees(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/employees?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    suspend fun saveEmployee(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/employees", "POST", payload, accountToken, operatorToken)

    suspend fun submitSale(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/sales", "POST", payload, accountToken, operatorToken)

    suspend fun saleDetail(accountToken: String, operatorToken: String, fingerprint: String, saleId: String): JSONObject =
        request("android/sales/${encode(saleId)}?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    /**
     * Unlike cancelTable, the reason is sent untrimmed.
     */
    suspend fun cancelSale(accountToken: String, operatorToken: String, fingerprint: String, saleId: String, reason: String, pin: String): JSONObject =
        request(
            "android/sales/${encode(saleId)}/cancel",
            "POST",
            JSONObject().put("fingerprint", fingerprint).put("reason", reason).put("pin", pin),
            accountToken,
            operatorToken,
        )

    /**
     * copies is clamped to 1..5, so 0 is sent as 1 and 9 is sent as 5.
     */
    suspend fun reprintSale(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        saleId: String,
        printTargetDeviceId: String,
        copies: Int = 1,
    ): JSONObject =
        request(
            "android/sales/${encode(saleId)}/print",
            "POST",
            JSONObject()
                .put("fingerprint", fingerprint)
                .put("printTargetDeviceId", printTargetDeviceId)
                .put("copies", copies.coerceIn(1, 5)),
            accountToken,
            operatorToken,
        )

    suspend fun productTransactions(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/products/transactions", "POST", payload, accountToken, operatorToken)

    suspend fun generateInternalProductCode(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/products/internal-code", "POST", JSONObject().put("fingerprint", fingerprint), accountToken, operatorToken)

    /**
     * confirm defaults to false, and the flag is always included in the body.
     */
    suspend fun pixStatus(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        saleId: String,
        confirm: Boolean = false,
    ): JSONObject = request(
        "android/pix/status",
        "POST",
        JSONObject()
            .put("fingerprint", fingerprint)
            .put("saleId", saleId)
            .put("confirm", confirm),
        accountToken,
        operatorToken,
    )

    suspend fun pushProducts(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/catalog/push", "POST", payload, accountToken, operatorToken)

    suspend fun mutateBusiness(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/business/mutate", "POST", payload, accountToken, operatorToken)

    suspend fun billing(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/billing?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    suspend fun playCatalog(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/play/catalog?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    suspend fun verifyPlayPurchase(accountToken: String, operatorToken: String, payload: JSONObject): JSONObject =
        request("android/play/purchases/verify", "POST", payload, accountToken, operatorToken)

    suspend fun requestAccountDeletion(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        password: String,
        confirmation: String,
        requestId: String,
    ): JSONObject =
        request(
            "android/account/deletion-request",
            "POST",
            JSONObject()
                .put("fingerprint", fingerprint)
                .put("password", password)
                .put("confirmation", confirmation)
                .put("requestId", requestId),
            accountToken,
            operatorToken,
        )

    /**
     * orderId is URL-encoded into the path.
     */
    suspend fun prepareInvoice(accountToken: String, operatorToken: String, fingerprint: String, orderId: String): JSONObject =
        request("android/billing/orders/${encode(orderId)}/prepare", "POST", JSONObject().put("fingerprint", fingerprint).put("method", ""), accountToken, operatorToken)

    suspend fun invoiceStatus(accountToken: String, operatorToken: String, fingerprint: String, orderId: String): JSONObject =
        request("android/billing/orders/${encode(orderId)}/status?fingerprint=${encode(fingerprint)}", "GET", null, accountToken, operatorToken)

    suspend fun claimHost(accountToken: String, operatorToken: String, fingerprint: String): JSONObject =
        request("android/device/claim-host", "POST", JSONObject().put("fingerprint", fingerprint), accountToken, operatorToken)

    /**
     * A DELETE that still sends a JSON body; request sets doOutput whenever a body is present.
     */
    suspend fun removeDevice(accountToken: String, operatorToken: String, fingerprint: String, deviceId: String): JSONObject =
        request("android/devices/${encode(deviceId)}", "DELETE", JSONObject().put("fingerprint", fingerprint), accountToken, operatorToken)

    /**
     * Only the account token is sent, without an operator token.
     */
    suspend fun pinAccessStatus(accountToken: String, fingerprint: String): JSONObject =
        request("android/operator/status?fingerprint=${encode(fingerprint)}", "GET", null, accountToken)

    /**
     * Any provider outside the two allowed names throws IllegalArgumentException before any
     * network work. This check matters because provider is placed into the path unencoded.
     */
    suspend fun bankSettings(accountToken: String, provider: String): JSONObject {
        require(provider in setOf("pagbank", "stone"))
        return request("integrations/$provider", "GET", null, accountToken)
    }

    suspend fun saveBankSettings(accountToken: String, provider: String, payload: JSONObject): JSONObject {
        require(provider in setOf("pagbank", "stone"))
        return request("integrations/$provider", "POST", payload, accountToken)
    }

    /**
     * Sends an empty JSON object, so the request is a POST whose body is {}.
     */
    suspend fun testBankSettings(accountToken: String, provider: String): JSONObject {
        require(provider in setOf("pagbank", "stone"))
        return request("integrations/$provider/test", "POST", JSONObject(), accountToken)
    }

    suspend fun mercadoPago(accountToken: String): JSONObject =
        request("integrations/mercadopago", "GET", null, accountToken)

    suspend fun saveMercadoPago(accountToken: String, payload: JSONObject): JSONObject =
        request("integrations/mercadopago", "POST", payload, accountToken)

    suspend fun testMercadoPago(accountToken: String): JSONObject =
        request("integrations/mercadopago/test", "POST", JSONObject(), accountToken)

    suspend fun manualPix(accountToken: String): JSONObject =
        request("integrations/pix-manual", "GET", null, accountToken)

    suspend fun saveManualPix(accountToken: String, payload: JSONObject): JSONObject =
        request("integrations/pix-manual", "POST", payload, accountToken)

    suspend fun savePixPreference(accountToken: String, mode: String): JSONObject =
        request("integrations/pix-preference", "POST", JSONObject().put("mode", mode), accountToken)

    /**
     * Copies the payload before adding fingerprint, so the caller's object stays unmodified.
     */
    suspend fun saveCheckoutSettings(
        accountToken: String,
        operatorToken: String,
        fingerprint: String,
        payload: JSONObject,
    ): JSONObject = request(
        "android/settings/checkout",
        "POST",
        JSONObject(payload.toString()).put("fingerprint", fingerprint),
        accountToken,
        operatorToken,
    )

    /**
     * The fiscal calls carry only the account token.
     */
    suspend fun fiscalConfig(accountToken: String): JSONObject =
        request("fiscal/config", "GET", null, accountToken)

    suspend fun saveFiscalConfig(accountToken: String, fingerprint: String, payload: JSONObject): JSONObject =
        request("fiscal/config", "POST", JSONObject(payload.toString()).put("fingerprint", fingerprint), accountToken)

    suspend fun fiscalTrainingMode(accountToken: String, fingerprint: String): JSONObject =
        request("fiscal/training-mode?fingerprint=${encode(fingerprint)}", "GET", null, accountToken)

    suspend fun saveFiscalTrainingMode(accountToken: String, fingerprint: String, training: Boolean): JSONObject =
        request(
            "fiscal/training-mode",
            "POST",
            JSONObject().put("fingerprint", fingerprint).put("trainingMode", training),
            accountToken,
        )

    /**
     * Shared transport for every endpoint except the update manifest. Connection failures
     * propagate as raw IOExceptions, while HTTP-level failures become CloudException.
     */
    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject?,
        accountToken: String = "",
        operatorToken: String = "",
    ): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes on the base and leading slashes on the path are stripped, leaving
        // exactly one slash between them. Any query string must already be encoded by the caller.
        val url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // All headers must be set before outputStream or responseCode is touched, because
            // either call starts the connection.
            connection.apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 45_000
                setRequestProperty("Accept", "application/json")
                // Because this header is set explicitly, the body must be decompressed by hand
                // further down.
                setRequestProperty("Accept-Encoding", "gzip")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("", "android")
                setRequestProperty("", BuildConfig.VERSION_NAME)
                setRequestProperty("Connection", "Keep-Alive")
                // Blank tokens leave their header out entirely, which is how public and
                // account-only calls avoid sending empty credentials.
                if (accountToken.isNotBlank()) setRequestProperty("Authorization", "Bearer $accountToken")
                if (operatorToken.isNotBlank()) setRequestProperty("X-MeuPDV-Operator-Token", operatorToken)
                // A null body leaves the request without output, as used by GETs. Closing the
                // writer through use flushes the body before responseCode is read.
                if (body != null) {
                    doOutput = true
                    outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                }
            }
            // This blocks until the status line arrives.
            val status = connection.responseCode
            // errorStream may be null. An error reply with no body then yields empty text, fails
            // parsing and is reported as INVALID_SERVER_RESPONSE instead of with its status
            // message.
            var stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // Gzip was requested above, so the body may come back compressed.
            if (stream != null && connection.contentEncoding.equals("gzip", ignoreCase = true)) {
                stream = GZIPInputStream(stream)
            }
            val raw = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
            // Any unparseable body throws, even when the status is 2xx. The exception carries the
            // real status and the fixed INVALID_SERVER_RESPONSE code.
            val payload = runCatching { JSONObject(raw) }.getOrElse {
                throw CloudException(
                    status,
                    "O servidor não respondeu no formato esperado. Confira a conexão e tente novamente.",
                    "INVALID_SERVER_RESPONSE",
                )
            }
            if (status !in 200..299) {
                // A 404 on any android/ path, including one written with a leading slash, always
                // gets the update-the-app message instead of the server's error text. Other paths
                // use the server's error field or a generic message.
                val message = if (status == 404 && path.trimStart('/').startsWith("android/")) {
                    "O servidor ainda não recebeu esta versão do aplicativo. Atualize o app e tente novamente."
                } else {
                    payload.optString("error", "Falha de comunicacao com o Cloud.")
                }
                // The code comes from the reply's code field when it is present, and the parsed
                // payload is attached so callers can read any other fields.
                throw CloudException(
                    status,
                    message,
                    payload.optString("code"),
                    payload,
                )
            }
            payload
        } finally {
            // Runs after a normal return and after any exception, so every call releases its own
            // connection.
            connection.disconnect()
        }
    }

    /**
     * Form-encodes the value as UTF-8. Characters such as &, =, / and ? are escaped, and spaces
     * become +.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
