/*
 * When a mapper upgrade is requested, deletes stored products and resets the catalog revision and
 * mapper state, then has the repository persist the given catalog.
 */
package com.cyvilio.android.data

import org.json.JSONObject

internal suspend fun bootstrapCatalogStep(
    mapperUpgrade: Boolean,
    accountDao: MeuPdvDao,
    repository: MeuPdvRepository,
    catalog: JSONObject
) {
    if (mapperUpgrade) {
        accountDao.clearProducts()
        accountDao.saveState(AppStateEntity("catalog_revision", "0"))
        accountDao.saveState(AppStateEntity("catalog_mapper", "9"))
    }
    repository.persistCatalog(catalog, accountDao)
}
