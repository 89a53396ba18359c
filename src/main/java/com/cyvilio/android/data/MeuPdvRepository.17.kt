package com.cyvilio.android.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.cyvilio.android.network.CloudApi
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Scheduling of the outbox and periodic sync work, account deletion and fiscal calls,
// and catalog persistence.
// Member declared elsewhere in this class and used here:
//   fun dao(session: SessionSnapshot? = null): MeuPdvDao
class MeuPdvRepository(
    private val context: Context,
    internal val api: CloudApi,
    private val sessions: SecureSessionStore
) {
    suspend fun pendingSyncCount(accountId: String = sessions.activeAccountId.value): Int {
        if (accountId.isBlank()) return 0
        val snap = sessions.read(accountId)
        // The snapshot read back may belong to a different account, so only the requested
        // account's outbox is counted.
        if (snap.accountId != accountId) return 0
        return dao(snap).pendingCount()
    }

    suspend fun requestAccountDeletion(password: String, confirmation: String): JSONObject {
        val s = sessions.read()
        require(s.accountToken.isNotBlank() && s.operatorToken.isNotBlank()) { "Entre novamente e confirme o PIN administrativo." }
        return api.requestAccountDeletion(s.accountToken, s.operatorToken, sessions.fingerprint, password, confirmation, UUID.randomUUID().toString())
    }

    suspend fun fiscalConfig(): JSONObject {
        val s = sessions.read()
        return api.fiscalConfig(s.accountToken)
    }

    suspend fun saveFiscalConfig(payload: JSONObject): JSONObject {
        val s = sessions.read()
        return api.saveFiscalConfig(s.accountToken, sessions.fingerprint, payload)
    }

    suspend fun fiscalTrainingMode(): JSONObject {
        val s = sessions.read()
        return api.fiscalTrainingMode(s.accountToken, sessions.fingerprint)
    }

    suspend fun saveFiscalTrainingMode(training: Boolean): JSONObject {
        val s = sessions.read()
        return api.saveFiscalTrainingMode(s.accountToken, sessions.fingerprint, training)
    }

    fun scheduleSync(accountId: String = sessions.activeAccountId.value) {
        if (accountId.isBlank()) return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .setInputData(Data.Builder().putString("account_id", accountId).build())
            .addTag("meupdv-account-$accountId")
            .build()
        // KEEP leaves a pending or running outbox job for this account in place, so repeated calls
        // never stack duplicate syncs.
        WorkManager.getInstance(context).enqueueUniqueWork("meupdv-outbox-$accountId", ExistingWorkPolicy.KEEP, request)
    }

    fun schedulePeriodicSync(accountId: String = sessions.activeAccountId.value) {
        if (accountId.isBlank()) return
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(Data.Builder().putString("account_id", accountId).build())
            .addTag("meupdv-account-$accountId")
            .build()
        // UPDATE keeps the existing periodic schedule but applies this request's settings. 15
        // minutes is the minimum interval WorkManager allows.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("meupdv-cloud-periodic-$accountId", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun scheduleAllAccountSync() {
        // Work names carry the account id, so scheduling one account never replaces another
        // account's jobs.
        sessions.accounts().forEach { account ->
            scheduleSync(account.id)
            schedulePeriodicSync(account.id)
        }
    }

    private suspend fun persistCatalog(catalog: JSONObject?, accountDao: MeuPdvDao, advanceCursor: Boolean = true) {
        if (catalog == null) return
        // Read before saving the new rules so the change check further down compares against the
        // old value.
        val previousRules169 = accountDao.state("product_rules169")
        val nextRules169 = catalog.optJSONObject("productRules")
            ?.also { accountDao.saveState(AppStateEntity("product_rules169", it.toString())) }
        // With no productRules in this catalog, the stored rules are used. With none stored, an
        // empty object gives every product no surcharge.
        val rules169 = nextRules169 ?: accountDao.state("product_rules169")?.let(::JSONObject) ?: JSONObject()
        // A catalog without rows returns here, so neither rule re-application nor the cursor
        // advance happens.
        val rows = catalog.optJSONArray("rows") ?: return
        val entities = withContext(Dispatchers.Default) { rows.mapCatalogProducts(rules169) }
        if (entities.isNotEmpty()) accountDao.upsertProducts(entities)
        // Changed product rules are re-applied to the products already stored.
        if (nextRules169 != null && nextRules169.toString() != previousRules169) {
            val local169Products = accountDao.allProductRows169()
            val updated169Products = local169Products.mapNotNull { productRow ->
                val raw = JSONObject(productRow.rawJson)
                val before169 = raw.toString()
                raw.put("_timePricing169", rules169.optJSONObject("_timePricing169"))
                val rule = rules169.optJSONObject(productRow.catalogKey)
                // A product with no rule gets its surcharge disabled and set to 0.
                raw.put("pos_surcharge_enabled", rule?.optInt("enabled") ?: 0)
                    .put("pos_surcharge_percent", rule?.optDouble("percent") ?: 0.0)
                // Unchanged rows map to null and are not rewritten.
                if (raw.toString() == before169) null else productRow.copy(rawJson = raw.toString())
            }
            if (updated169Products.isNotEmpty()) accountDao.upsertProducts(updated169Products)
        }
        if (advanceCursor) {
            // nextSince wins, then currentRevision, then 0 when both are missing.
            val cursor = catalog.optLong("nextSince", catalog.optLong("currentRevision"))
            accountDao.saveState(AppStateEntity("catalog_revision", cursor.toString()))
        }
    }

    private suspend fun resetCatalogForAccount() {
        val accountDao = dao()
        accountDao.clearProducts()
        // Revision 0 restarts the catalog cursor from the beginning after products are cleared.
        accountDao.saveState(AppStateEntity("catalog_revision", "0"))
        accountDao.saveState(AppStateEntity("catalog_mapper", "9"))
    }
}
