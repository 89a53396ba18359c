package com.cyvilio.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.openCompany
import com.cyvilio.android.StubCloud.product
import com.cyvilio.android.StubCloud.sellCash
import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.asFractionalSale
import com.cyvilio.android.data.selectVariant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: offline PIN unlock, catalog paging and conflicts, fractional sale of variants, outbox replay. */
@RunWith(AndroidJUnit4::class)
class RepositoryRulesTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    private val repo = StubCloud.repository()

    @Test
    fun offlineUnlockTakesOnlyAPinUnlockedOnlineBefore() = runBlocking {
        repo.openCompany("4321")
        repo.lock()
        StubCloud.server.pause()
        try {
            val wrong = assertThrows(IllegalStateException::class.java) { runBlocking { repo.unlock("9999") } }
            assertTrue(wrong.message!!.startsWith("PIN não autorizado no acesso offline"))
            assertTrue(repo.unlock("4321").getBoolean("offlineCache"))
            // The company state comes from the copy kept at the last online bootstrap.
            assertTrue(repo.bootstrap().getBoolean("offlineCache"))
        } finally {
            StubCloud.server.resume()
        }
    }

    @Test
    fun catalogIsPulledInPagesFromTheStoredRevision() = runBlocking {
        val email = repo.openCompany()
        // 1001 products: one more than a page of the pull.
        (0 until 1001).chunked(500).forEach { chunk -> repo.pushProducts(chunk.map { product("c$it") }, "products.edit") }
        repo.login(email, StubCloud.PASSWORD, "Robolectric")
        repo.unlock("1234")
        assertEquals(1001, repo.refreshCatalogIncremental())
        assertEquals("Produto c1000", repo.findProductByCode("c1000")!!.name)
        // An edit made from the stored revision is taken; the push's own pull brings it, so the next finds nothing.
        val base = repo.findProductByCode("c7")!!.revision
        assertEquals(1, repo.pushProducts(listOf(product("c7", price = 6.0).put("baseRevision", base)), "products.edit").getInt("acceptedCount"))
        assertEquals(0, repo.refreshCatalogIncremental())
        assertEquals(600L, repo.findProductByCode("c7")!!.priceCents)
    }

    @Test
    fun productPushedOverANewerCloudStockIsRefused() = runBlocking {
        repo.openCompany()
        repo.pushProducts(listOf(product("789010", stock = 10.0)), "products.edit")
        val base = repo.findProductByCode("789010")!!.revision
        // Another device changes the stock first; this one still edits from the old revision.
        repo.pushProduct(product("789010", stock = 5.0).put("baseRevision", base), "products.edit")
        val stale = product("789010", stock = 7.0).put("baseRevision", base)
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { repo.pushProduct(stale, "products.edit") } }
        assertEquals("O estoque mudou em outro aparelho. Atualize o produto antes de repetir.", error.message)
        assertEquals(5.0, repo.findProductByCode("789010")!!.stock, 0.0)
    }

    @Test
    fun twoVariantsSoldByThePackageStayTwoCartLines() {
        val variants = JSONArray().put(JSONObject().put("id", "cola")).put(JSONObject().put("id", "laranja"))
        val soda = ProductEntity("p-1", "p-1", 1, "Refrigerante", "1", "", "", "UN", 500, 200, 12.0, "", true,
            JSONObject().put("fraction_sale_enabled", true).put("package_quantity", 6).put("variants", variants).toString())
        // The cart merges lines by product id.
        val (cola, laranja) = (0..1).map { soda.selectVariant(variants.getJSONObject(it), it).asFractionalSale("package") }
        assertNotEquals(cola.id, laranja.id)
    }

    @Test
    fun outboxReplayOfASaleTheServerAlreadyHasIsNotCountedTwice() = runBlocking {
        repo.openCompany()
        repo.pushProducts(listOf(product("789020")), "products.edit")
        val accountId = repo.sessions.activeAccountId.value
        StubCloud.server.pause()
        val queued = try {
            repo.sellCash(repo.findProductByCode("789020")!!, 4.0)
            repo.dao().pending(25).single()
        } finally {
            StubCloud.server.resume()
        }
        // A send reached the server but its answer was lost: the outbox still holds the sale.
        val session = repo.sessions.read()
        repo.api.submitSale(session.accountToken, session.operatorToken, JSONObject(queued.payloadJson))
        repo.syncPending(accountId)
        assertEquals(0, repo.pendingSyncCount(accountId))
        assertEquals(6.0, repo.findProductByCode("789020")!!.stock, 0.0)
        assertEquals(1, repo.bootstrap().getJSONArray("recentSales").length())
    }
}
