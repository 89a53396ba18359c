package com.cyvilio.android.data

import android.content.Context
import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MeuPdvRepository(private val context: Context) {
    private val api = CloudApi()
    val sessions = SecureSessionStore(context)

    suspend fun refreshExtraDeviceAccess(): JSONObject {
        val session = sessions.read()
        if (session.accountToken.isBlank()) {
            throw IllegalArgumentException("Entre novamente na sua conta para consultar a vaga.")
        }
        val status = try {
            api.extraDeviceStatus(session.accountToken, sessions.fingerprint)
        } catch (error: CloudException) {
            // Only a 404 is recovered from here. The device is registered and the result is marked
            // allowed, so the save below runs. Any other cloud error propagates.
            if (error.status != 404) throw error
            api.registerDevice(session.accountToken, sessions.fingerprint, session.deviceName.ifBlank { "MeuPDV Android" })
                .put("allowed", true)
        }
        // A missing "allowed" reads as false, and then no device is saved.
        if (status.optBoolean("allowed")) {
            status.optJSONObject("device")?.let { device ->
                sessions.saveDevice(
                    device.getString("id"),
                    device.optString("name", session.deviceName.ifBlank { "MeuPDV Android" }),
                    session.accountId
                )
            }
        }
        return status
    }

    suspend fun unlock(pin: String): JSONObject {
        val session = sessions.read()
        val response = try {
            unlockOnline169(pin)
        } catch (error: Exception) {
            // Only temporary connection failures fall back to the offline PIN check. Every other
            // error is rethrown.
            if (!temporaryConnection169(error)) {
                if (error is CloudException && error.status in setOf(401, 402, 403)) {
                    // Authorization failures clear the stored offline PINs.
                    sessions.savePrivateState169(session.accountId, "offline-pins", null)
                }
                throw error
            }
            withContext(Dispatchers.Default) { offlinePin169(sessions, session, pin) }
        }
        // The active account can change while awaiting the online or offline check. This
        // comparison keeps an operator token from being saved under another account.
        if (sessions.activeAccountId.value != session.accountId) {
            throw IllegalArgumentException("A empresa foi alterada. Confirme o PIN novamente.")
        }
        sessions.saveOperator(response.getString("operatorToken"), response.getJSONObject("operator").optString("name"), session.accountId)
        cachedBootstrap169(sessions.read())
        return response
    }

    private suspend fun unlockOnline169(pin: String): JSONObject {
        val session = sessions.read()
        val accountId = session.accountId
        if (session.accountToken.isBlank()) {
            throw IllegalArgumentException("Entre novamente na sua conta antes de digitar o PIN.")
        }
        val registered = api.registerDevice(
            session.accountToken,
            sessions.fingerprint,
            session.deviceName.ifBlank { "MeuPDV Android" }
        )
        // Rechecked after each suspending call, because the active account can be switched
        // meanwhile.
        if (sessions.activeAccountId.value != accountId) {
            throw IllegalArgumentException("A empresa foi trocada durante a validação. Digite o PIN da empresa selecionada.")
        }
        val registeredTenant = registered.optString("tenantId")
        // The tenant comparison runs only when both ids are non-blank. A blank id on either side
        // skips it.
        if (registeredTenant.isNotBlank() && session.tenantId.isNotBlank() && registeredTenant != session.tenantId) {
            throw IllegalArgumentException("O Cloud respondeu com dados de outra empresa. Nada foi salvo neste aparelho.")
        }
        val device = registered.getJSONObject("device")
        sessions.saveDevice(device.getString("id"), device.optString("name", session.deviceName.ifBlank { "MeuPDV Android" }), accountId)

        val response = api.unlock(session.accountToken, sessions.fingerprint, pin)
        if (sessions.activeAccountId.value != accountId) {
            throw IllegalArgumentException("A empresa foi trocada durante a validação. A sessão anterior foi descartada.")
        }
        val responseTenant = response.optString("tenantId")
        if (responseTenant.isNotBlank() && session.tenantId.isNotBlank() && responseTenant != session.tenantId) {
            throw IllegalArgumentException("O Cloud respondeu com um PIN de outra empresa. A sessão foi descartada.")
        }
        val operator = response.getJSONObject("operator")
        sessions.saveOperator(
            response.getString("operatorToken"),
            operator.optString("name", "Operador"),
            accountId
        )
        // A missing flag reads as false, so the PIN is remembered for offline use unless one of
        // the block flags is present and true.
        if (!response.optBoolean("subscriptionBlocked") && !response.optBoolean("hardBlocked")) {
            withContext(Dispatchers.Default) {
                rememberPin169(sessions, sessions.read(), pin, response)
            }
        }
        scheduleSync()
        schedulePeriodicSync()
        return response
    }

    suspend fun pinAccessStatus(): JSONObject {
        val session = sessions.read()
        // The check runs after the call returns. If the account was switched, require throws
        // IllegalArgumentException and the response is dropped.
        return api.pinAccessStatus(session.accountToken, sessions.fingerprint).also {
            require(sessions.activeAccountId.value == session.accountId) { "A empresa foi trocada. Atualize o acesso da empresa selecionada." }
        }
    }

    suspend fun setupOwnerPin(password: String, pin: String): JSONObject {
        val session = sessions.read()
        return api.setupOwnerPin(session.accountToken, sessions.fingerprint, password, pin)
    }

    suspend fun lock() {
        val session = sessions.read()
        sessions.lockOperator(session.accountId)
    }

    private fun offlineKey169(session: SessionSnapshot): String =
        "bootstrap:${actorKey169(session.operatorToken)}"

}
