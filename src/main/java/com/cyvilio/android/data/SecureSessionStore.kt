package com.cyvilio.android.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Saved accounts, their device and operator sessions and their private state, kept as JSON values
 * in the app's private SharedPreferences. Every member is synchronous.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("meupdv_sessions", Context.MODE_PRIVATE)

    /** Generated once per installation and kept, so the device is recognised across starts. */
    val fingerprint: String = prefs.getString("fingerprint", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("fingerprint", it).commit() }

    private val active = MutableStateFlow(prefs.getString("active_account", "").orEmpty())
    val activeAccountId: StateFlow<String> = active.asStateFlow()

    private fun ids(): List<String> = JSONArray(prefs.getString("accounts", "[]")).let { array ->
        (0 until array.length()).map(array::getString)
    }

    private fun account(accountId: String): JSONObject? =
        prefs.getString("account:$accountId", null)?.let(::JSONObject)

    private fun update(accountId: String, change: JSONObject.() -> Unit) {
        val row = account(accountId) ?: return
        prefs.edit().putString("account:$accountId", row.apply(change).toString()).commit()
    }

    /** The active account's session. */
    fun read(): SessionSnapshot = read(active.value)

    /** A blank snapshot when the account is not saved here. */
    @Synchronized
    fun read(accountId: String): SessionSnapshot {
        val row = account(accountId) ?: return SessionSnapshot()
        return SessionSnapshot(
            accountId = accountId,
            tenantId = row.optString("tenantId"),
            accountToken = row.optString("accountToken"),
            accountEmail = row.optString("email"),
            companyName = row.optString("companyName"),
            operatorToken = row.optString("operatorToken"),
            operatorName = row.optString("operatorName"),
            deviceId = row.optString("deviceId"),
            deviceName = row.optString("deviceName"),
            databaseName = row.optString("databaseName"),
        )
    }

    /** Creates the account, or updates the saved one with the same e-mail and tenant, and makes it active. */
    @Synchronized
    fun saveAccount(accountToken: String, email: String, companyName: String, tenantId: String) {
        val existing = ids().firstOrNull { id ->
            account(id)?.let { it.optString("email").equals(email, true) && it.optString("tenantId") == tenantId } == true
        }
        val accountId = existing ?: UUID.randomUUID().toString()
        val row = (account(accountId) ?: JSONObject().put("databaseName", "meupdv-$accountId.db"))
            .put("accountToken", accountToken)
            .put("email", email)
            .put("companyName", companyName)
            .put("tenantId", tenantId)
        val editor = prefs.edit().putString("account:$accountId", row.toString()).putString("active_account", accountId)
        if (existing == null) editor.putString("accounts", JSONArray(ids() + accountId).toString())
        editor.commit()
        active.value = accountId
    }

    @Synchronized
    fun saveDevice(deviceId: String, deviceName: String, accountId: String) =
        update(accountId) { put("deviceId", deviceId).put("deviceName", deviceName) }

    @Synchronized
    fun saveOperator(operatorToken: String, operatorName: String, accountId: String) =
        update(accountId) { put("operatorToken", operatorToken).put("operatorName", operatorName) }

    @Synchronized
    fun lockOperator(accountId: String) = update(accountId) { put("operatorToken", "") }

    @Synchronized
    fun switchAccount(accountId: String): Boolean {
        if (account(accountId) == null) return false
        prefs.edit().putString("active_account", accountId).commit()
        active.value = accountId
        return true
    }

    @Synchronized
    fun accounts(): List<SavedAccountSummary> = ids().mapNotNull { id ->
        account(id)?.let {
            SavedAccountSummary(id, it.optString("email"), it.optString("companyName"), it.optString("operatorName"), id == active.value)
        }
    }

    @Synchronized
    fun privateState169(accountId: String, key: String): JSONObject? =
        prefs.getString("state:$accountId:$key", null)?.let(::JSONObject)

    /** A null value deletes the entry. */
    @Synchronized
    fun savePrivateState169(accountId: String, key: String, value: JSONObject?) {
        val editor = prefs.edit()
        if (value == null) editor.remove("state:$accountId:$key") else editor.putString("state:$accountId:$key", value.toString())
        editor.commit()
    }

    fun saveOfflinePixConfig(config: JSONObject?, accountId: String) = savePrivateState169(accountId, "offline-pix", config)

    fun offlinePixConfig(accountId: String): JSONObject? = privateState169(accountId, "offline-pix")
}
