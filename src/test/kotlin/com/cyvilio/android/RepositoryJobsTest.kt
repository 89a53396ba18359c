/*
 * Runs repository jobs end to end against StubCloud.server: registering and logging in, selling
 * for cash, and queuing sales while the server is paused. Each test opens its own company, pushes
 * products with the "products.edit" permission, and then reads the results back through the
 * repository.
 */
package com.cyvilio.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.PASSWORD
import com.cyvilio.android.StubCloud.openCompany
import com.cyvilio.android.StubCloud.product
import com.cyvilio.android.StubCloud.sellCash
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The jobs, through the repository MeuPdvApplication builds, against the stand-in cloud. */
@RunWith(AndroidJUnit4::class)
class RepositoryJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh repository.
     */
    private val repo = StubCloud.repository()

    @Test
    fun registerLogInUnlockBootstrapListsProducts() = runBlocking {
        val email = repo.openCompany()
        repo.pushProducts(listOf(product("789001"), product("789002")), "products.edit")
        // Logging in again starts the catalog over; the bootstrap brings it back.
        repo.login(email, PASSWORD, "Robolectric")
        // Right after login, before unlock and bootstrap, the local catalogue is empty.
        assertEquals(emptyList<Any>(), repo.products("").first())
        repo.unlock("1234")
        assertEquals("Loja Teste", repo.bootstrap().getString("companyName"))
        assertEquals(listOf("Produto 789001", "Produto 789002"), repo.products("").first().map { it.name })
    }

    @Test
    fun saleSentOnlineTakesStockOff() = runBlocking {
        repo.openCompany()
        repo.pushProducts(listOf(product("789003")), "products.edit")
        val result = repo.sellCash(repo.findProductByCode("789003")!!, 2.0)
        assertEquals("approved", result.getString("paymentStatus"))
        // The stock goes from the product's starting 10 to 8 after selling 2.
        assertEquals(8.0, repo.findProductByCode("789003")!!.stock, 0.0)
    }

    @Test
    fun saleQueuedOfflineIsSentBySyncOnceTheServerAnswers() = runBlocking {
        repo.openCompany()
        repo.pushProducts(listOf(product("789004")), "products.edit")
        val item = repo.findProductByCode("789004")!!
        val accountId = repo.sessions.activeAccountId.value
        StubCloud.server.pause()
        try {
            // With the server paused, the sale comes back marked queued instead of failing.
            assertTrue(repo.sellCash(item, 3.0).getBoolean("queued"))
            assertEquals(1, repo.pendingSyncCount(accountId))
        } finally {
            // Resuming in finally keeps later tests from running against a paused server.
            StubCloud.server.resume()
        }
        repo.syncPending(accountId)
        assertEquals(0, repo.pendingSyncCount(accountId))
        // Once synced, the queued sale takes 3 units off, leaving 7.
        assertEquals(7.0, repo.findProductByCode("789004")!!.stock, 0.0)
    }
}
