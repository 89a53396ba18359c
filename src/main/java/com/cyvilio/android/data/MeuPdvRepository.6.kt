package com.cyvilio.android.data

import android.content.Context
import androidx.room.withTransaction
import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MeuPdvRepository(
    private val context: Context,
    internal val api: CloudApi,
    private val sessions: SecureSessionStore,
    private val catalogMutex: Mutex
) {
    private fun cachedBootstrap169(session: SessionSnapshot): JSONObject {
        val cached = sessions.privateState169(session.accountId, offlineKey169(session))
            ?: throw IllegalStateException("Conecte este aparelho e confirme o PIN uma vez para preparar o acesso offline.")
        val now = System.currentTimeMillis()
        // The cache is refused when it belongs to another device, the operator token is blank, or
        // the offline window has lapsed. The stored state itself is kept.
        if (cached.optString("deviceId") != session.deviceId || session.operatorToken.isBlank() ||
            !offlineWindow169(cached.optLong("validatedAt"), cached.optLong("observedAt"), now)
        ) {
            throw IllegalArgumentException("O acesso offline precisa ser validado novamente pela internet. Os dados e a fila foram preservados.")
        }
        // The max keeps observedAt from moving backwards when the device clock is set earlier than
        // the last recorded check.
        cached.put("observedAt", maxOf(cached.optLong("observedAt"), now))
        sessions.savePrivateState169(
            session.accountId,
            offlineKey169(session),
            cached
        )
        // Returns a copy rebuilt from text, so callers can change it without touching the stored
        // cache, and flags it as coming from the offline cache.
        return JSONObject(cached.getJSONObject("data").toString()).put("offlineCache", true)
    }

    private fun rememberBootstrap169(session: SessionSnapshot, data: JSONObject) {
        val copy = JSONObject(data.toString())
        // The catalog is left out because it is stored in the database, not in the session store.
        copy.remove("catalog")
        sessions.savePrivateState169(
            session.accountId,
            offlineKey169(session),
            JSONObject().put("deviceId", session.deviceId)
                .put("validatedAt", System.currentTimeMillis())
                .put("observedAt", System.currentTimeMillis())
                .put("data", copy)
        )
    }

    private fun updateCachedCash169(session: SessionSnapshot, cash: JSONObject?) {
        // Without an offline cache there is nothing to update.
        val cached = sessions.privateState169(session.accountId, offlineKey169(session))
            ?: return
        val data = cached.getJSONObject("data")
        if (cash == null) data.remove("cash") else data.put("cash", cash)
        sessions.savePrivateState169(session.accountId, offlineKey169(session), cached)
    }

    private fun bindActor169(session: SessionSnapshot, envelope: JSONObject): JSONObject {
        // Saves the current operator token under a derived key, so a queued operation can later
        // run as the operator who created it.
        val keyId = actorKey169(session.operatorToken)
        sessions.savePrivateState169(session.accountId, "actor:$keyId", JSONObject().put("token", session.operatorToken))
        return envelope.put("_actor169", keyId)
    }

    private fun queuedActor169(session: SessionSnapshot, envelope: JSONObject): String {
        val keyId = envelope.optString("_actor169")
        // Envelopes without a bound actor fall back to the current session's operator token.
        if (keyId.isBlank()) return session.operatorToken
        return sessions.privateState169(session.accountId, "actor:$keyId")
            ?.optString("token")?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("A operação aguarda a autorização do operador original.")
    }

    suspend fun bootstrap(): JSONObject = catalogMutex.withLock {
        val session = sessions.read()
        val dao = dao(session)
        // Unless the mapper state is "9", revision 0 is sent to request the whole catalog. A
        // missing, unparseable or negative stored revision also becomes 0.
        val legacyToMapper = dao.state("catalog_mapper") != "9"
        val revision = if (legacyToMapper) 0L else dao.state("catalog_revision")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val data = try {
            api.bootstrap(
                session.accountToken,
                session.operatorToken,
                sessions.fingerprint,
                revision
            )
        } catch (error: Exception) {
            if (error.temporaryConnection169()) return cachedBootstrap169(session)
            // A 401, 402 or 403 deletes the offline cache, so later offline starts fail until a
            // login succeeds online again.
            if (error is CloudException && error.status in setOf(401, 402, 403)) {
                sessions.savePrivateState169(session.accountId, offlineKey169(session), null)
            }
            throw error
        }
        if (dao.pendingCount() == 0) {
            rememberBootstrap169(session, data)
        } else {
            // Com operações pendentes, o caixa guardado localmente prevalece sobre o do servidor.
            val cached = sessions.privateState169(session.accountId, offlineKey169(session))?.optJSONObject("data")
            if (cached != null) {
                // Mirrors the cached entry exactly: if the cache has no cash, the server's cash is
                // dropped as well.
                if (cached.has("cash")) data.put("cash", cached.opt("cash")) else data.remove("cash")
            }
        }
        sessions.saveOfflinePixConfig(
            data.optJSONObject("pix")?.optJSONObject("manualOffline"),
            session.accountId
        )
        dao.saveState(
            AppStateEntity(
                "pix_provider",
                data.optJSONObject("pix")?.optString("provider") ?: ""
            )
        )
        val catalogPayload = data.optJSONObject("catalog")
        if (catalogPayload != null && catalogPayload.optJSONArray("rows") != null) {
            // Catalog rows are written in one transaction, so a failure does not leave a partly
            // updated catalog.
            AppDatabase.get(context, session.databaseName).withTransaction {
                bootstrapCatalog(legacyToMapper, dao, catalogPayload)
            }
        }
        data
    }
    suspend fun operationsReport(
        from: String,
        to: String,
        devices: List<String> = emptyList(),
        operators: List<String> = emptyList(),
        shifts: List<String> = emptyList()
    ): JSONObject {
        val session = sessions.read()
        if (session.accountToken.isBlank() || session.operatorToken.isBlank()) {
            throw IllegalArgumentException("Entre novamente e confirme o PIN para abrir os relatórios.")
        }
        return api.operationsReport(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            from,
            to,
            devices,
            operators,
            shifts
        )
    }

    suspend fun storefront(): JSONObject {
        val session = sessions.read()
        return api.storefront(session.accountToken, session.operatorToken, sessions.fingerprint)
    }

    suspend fun createStorefront(slug: String, templateKey: String): JSONObject {
        val session = sessions.read()
        return api.createStorefront(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            slug,
            templateKey
        )
    }

    suspend fun saveStorefront(config: JSONObject): JSONObject {
        val session = sessions.read()
        return api.saveStorefront(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            JSONObject().put("config", config)
        )
    }

}
