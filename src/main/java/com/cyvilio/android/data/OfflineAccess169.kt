/*
 * Lets an operator unlock offline with a PIN that was first confirmed online. rememberPin169
 * stores, per account, a salted PBKDF2 proof of the PIN together with the online response, one row
 * per operator. offlinePin169 later checks an entered PIN against rows for the same device that
 * are still inside the offline window, and on a match it returns a copy of the stored response.
 * Both functions share the "offline-pins" private state, which also holds a failure counter, a
 * lockout deadline and the latest observed clock time. temporaryConnection169 reports whether an
 * error is an IOException or a CloudException with one of the listed statuses.
 */
package com.cyvilio.android.data

import com.cyvilio.android.network.CloudException
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * 96 hours in milliseconds (345,600,000) is the longest a PIN validated online stays usable
 * offline, as checked in offlineWindow169.
 */
internal const val OFFLINE_WINDOW_169 = 96L * 60L * 60L * 1_000L

internal fun temporaryConnection169(error: Throwable): Boolean =
    error is IOException || (error is CloudException && error.status in setOf(408, 429, 500, 502, 503, 504))

internal fun actorKey169(token: String): String =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun pinHash169(pin: String, salt: String): String {
    // The salt used here is the bytes of the hex string, not decoded binary, so verification must
    // pass back the same stored hex salt.
    val spec = PBEKeySpec(pin.toCharArray(), salt.toByteArray(), 120_000, 256)
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.joinToString("") {
        "%02x".format(it)
    }
}

/**
 * Replaces this operator's row and keeps other operators' rows. The saved state holds only rows
 * and failures, so any lockUntil and observedAt are dropped.
 */
internal fun SecureSessionStore.rememberPin169(session: SessionSnapshot, pin: String, response: JSONObject) {
    val old = privateState169(session.accountId, "offline-pins")?.optJSONArray("rows") ?: JSONArray()
    val operator = response.getJSONObject("operator").getString("id")
    // A new 16-byte random salt, as 32 hex characters, is made on every save.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    val rows = JSONArray()
    for (i in 0 until old.length()) {
        old.optJSONObject(i)?.takeIf { it.optString("operatorId") != operator }?.let(rows::put)
    }
    rows.put(JSONObject()
        .put("operatorId", operator)
        .put("deviceId", session.deviceId)
        .put("salt", salt)
        .put("proof", pinHash169(pin, salt))
        .put("validatedAt", System.currentTimeMillis())
        .put("response", response))
    savePrivateState169(session.accountId, "offline-pins", JSONObject().put("rows", rows).put("failures", 0))
}

internal fun SecureSessionStore.offlinePin169(session: SessionSnapshot, pin: String): JSONObject {
    val state = privateState169(session.accountId, "offline-pins")
        ?: throw IllegalStateException("Este PIN precisa ser validado com internet antes do primeiro acesso offline.")
    val now = System.currentTimeMillis()
    if (now < state.optLong("lockUntil")) throw IllegalArgumentException("Aguarde alguns minutos antes de tentar o PIN novamente.")
    val rows = state.optJSONArray("rows") ?: JSONArray()
    for (i in 0 until rows.length()) {
        val row = rows.optJSONObject(i) ?: continue
        if (row.optString("deviceId") != session.deviceId) continue
        // A row from another device or outside the window is skipped, and the loop moves on to the
        // next row.
        if (!offlineWindow169(row.optLong("validatedAt"), state.optLong("observedAt"), now)) continue
        val calculated = pinHash169(pin, row.getString("salt"))
        if (MessageDigest.isEqual(row.optString("proof").toByteArray(), calculated.toByteArray())) {
            state.put("failures", 0).put("observedAt", now)
            savePrivateState169(session.accountId, "offline-pins", state)
            // Returns a copy parsed from the stored response, so adding offlineCache leaves the
            // saved row unchanged.
            return JSONObject(row.getJSONObject("response").toString()).put("offlineCache", true)
        }
    }
    val failures = state.optInt("failures") + 1
    // On the fifth miss the counter goes back to 0 and a 5-minute lock starts. For example, 4
    // previous failures become 5, so lockUntil is now plus 300,000. Here observedAt only moves
    // forward.
    state.put("failures", if (failures >= 5) 0 else failures).put("observedAt", maxOf(state.optLong("observedAt"), now))
    if (failures >= 5) state.put("lockUntil", now + 5L * 60L * 1_000L)
    savePrivateState169(session.accountId, "offline-pins", state)
    throw IllegalStateException("PIN não autorizado no acesso offline. Confira o PIN ou conecte para validar o acesso.")
}

/**
 * True when validatedAt is set, the clock is at most 120 seconds behind both validatedAt and
 * observedAt, and no more than 96 hours have passed. Example: validatedAt 1,000,000 and now
 * 880,000 passes, while now 879,999 fails.
 */
internal fun offlineWindow169(validatedAt: Long, observedAt: Long, now: Long): Boolean =
    validatedAt > 0L &&
        now >= validatedAt - 120_000L &&
        now >= observedAt - 120_000L &&
        now - validatedAt <= OFFLINE_WINDOW_169
