/*
 * Drives MainViewModel's entry points directly, with no UI, and checks the AppUiState and cart
 * they leave behind. The until helper idles Robolectric's main looper and polls the state. The job
 * helper runs one entry point on the view model and waits until loading clears. openShop builds on
 * both to reach an unlocked company with its cash open. The repository is used two ways: to seed
 * the server with companies and products, and to read back stock and sessions after a job. Each
 * test then combines these with one flow: registration, scanning, payment rules, fiado, quotes or
 * the PIN.
 */
package com.cyvilio.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.PASSWORD
import com.cyvilio.android.StubCloud.openCompany
import com.cyvilio.android.StubCloud.product
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The jobs and rules through MainViewModel, built as MainActivity builds it, against the stand-in cloud. */
@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    companion object {
        /**
         * Reading StubCloud.server before any test runs its initialization, so it exists before
         * each test builds its repository below.
         */
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with its own repository and
     * view model; only what the shared server stores carries over.
     */
    private val repo = StubCloud.repository()
    private val vm = MainViewModel.Factory(repo).create(MainViewModel::class.java)

    /** Runs the main looper until [done] holds for the state (10 s at most). */
    private fun until(done: (AppUiState) -> Boolean): AppUiState {
        val end = System.currentTimeMillis() + 10_000
        // Robolectric holds main-thread work queued until the looper is idled, so each pass runs
        // whatever the view model posted; the 10 ms sleep gives work on other threads time to post
        // its results.
        while (!done(vm.ui.value) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        // On timeout the message carries the state's error text, so a job that failed shows why
        // instead of only timing out.
        assertTrue("state not reached: ${vm.ui.value.error}", done(vm.ui.value))
        return vm.ui.value
    }

    /** Starts an entry point and waits for its job to end. */
    private fun job(start: MainViewModel.() -> Unit): AppUiState { vm.start(); return until { !it.loading } }

    /**
     * single throws if the id is missing or listed twice, so a test stops at once on an unexpected
     * method list.
     */
    private fun method(id: String) = vm.ui.value.paymentMethods.single { it.id == id }

    /** A company with two products (5,00 and 3,50), unlocked in the view model with its cash open. */
    private fun openShop() {
        // openCompany gets no PIN here, yet the unlock below uses "1234"; 789100 keeps product's
        // default price of 5,00 and 789200 is set to 3,50.
        runBlocking { repo.openCompany(); repo.pushProducts(listOf(product("789100"), product("789200", price = 3.5)), "products.edit") }
        job { unlock("1234") }
        job { openCash(0) }
        // The catalogue and the cash flag can arrive after the two jobs have cleared loading, so
        // both are waited on here.
        until { it.products.size == 2 && it.cashOpen }
    }

    @Test
    fun registerSetPinUnlockAndBootstrapFillTheScreen() {
        // A random address lets repeated runs against the same server register a new account each
        // time.
        val email = "dono-${UUID.randomUUID()}@loja.test"
        var ui = job { register("Loja Teste", "Dono", PASSWORD, "essencial", "", "11988887777", email, "restaurant", "Robolectric") }
        assertEquals(AuthStage.PIN, ui.stage)
        // Right after registering there is no owner PIN yet, and refreshPinAccess reports that one
        // must be set.
        assertTrue(job { refreshPinAccess() }.pinSetupRequired)
        job { setupOwnerPin(PASSWORD, "1234") }
        ui = job { unlock("1234") }
        assertEquals("", ui.error)
        assertEquals(AuthStage.READY, ui.stage)
        assertEquals("Dono", ui.operatorName)
        assertEquals("Loja Teste", ui.companyName)
        // The default methods in the order the checkout lists them; method() in the other tests
        // looks them up by these ids.
        assertEquals(listOf("cash", "pix", "debit", "credit", "fiado"), ui.paymentMethods.map { it.id })
        assertTrue(ui.navigation.containsAll(listOf("pos", "products", "finance")))
        assertTrue(ui.modules.any { it.screen == "quotes" })
        assertTrue("*" in ui.permissions)
        // The phone that registered, under the device name "Robolectric", is the only device.
        assertEquals(1, ui.devices.size)
        assertTrue(ui.tablesEnabled && ui.kitchenEnabled && "tables" in ui.navigation)
        assertEquals(false, ui.cashOpen)
        // The product is pushed after unlock, and the test only idles and polls, with no refresh
        // call, until it reaches the state.
        runBlocking { repo.pushProducts(listOf(product("789100")), "products.edit") }
        assertEquals(listOf("Produto 789100"), until { it.products.isNotEmpty() }.products.map { it.name })
        job { saveFiscalConfig(org.json.JSONObject().put("enabled", true)) }
        // Saving a fiscal config with enabled true, followed by a refresh, leaves the fiscal area
        // both visible and ready.
        assertTrue(job { refresh() }.let { it.fiscalVisible && it.fiscalReady })
    }

    @Test
    fun scanAddCheckOutAndShowTheReceipt() {
        openShop()
        // A code that is blank after trimming only prompts for a code, and an unknown one reports
        // not found; neither touches the cart.
        vm.addScannedCode("  ")
        assertEquals("Escaneie ou digite um código.", vm.ui.value.message)
        vm.addScannedCode("000000")
        assertEquals("Produto não localizado neste caixa.", vm.ui.value.message)
        vm.setScannerVisible(true)
        // The spaces around the code are trimmed, the product is found, and a successful scan also
        // hides the scanner.
        vm.addScannedCode(" 789100 ")
        assertEquals("Produto 789100 adicionado.", vm.ui.value.message)
        assertEquals(false, vm.ui.value.showScanner)
        vm.add(vm.ui.value.products.single { it.barcode == "789200" }, 2.0)
        // Scanning a code already in the cart raises that line from 1 to 2 rather than adding a
        // line, so the cart keeps the order of the first adds: 789100, then 789200.
        vm.addScannedCode("789100")
        assertEquals(listOf(2.0, 2.0), vm.cart.value.map { it.quantity })
        // 2 x 5,00 + 2 x 3,50 = 17,00, paid with 20,00 in cash.
        val ui = job { checkout(listOf(PaymentPart(method("cash"), 1700, 2000)), "", "") }
        assertEquals("", ui.error)
        val receipt = ui.receipt!!
        assertEquals(1700L, receipt.totalCents)
        assertEquals("Loja Teste", receipt.companyName)
        assertEquals(listOf("Dinheiro: ${receiptMoney168(1700)} · Recebido ${receiptMoney168(2000)} · Troco ${receiptMoney168(300)}"), receipt.paymentDetails)
        assertTrue(vm.cart.value.isEmpty())
        // Read back from the repository: product's default stock of 10 less the 2 sold.
        assertEquals(8.0, runBlocking { repo.findProductByCode("789100")!!.stock }, 0.0)
        // After a refresh the new sale is the first of the recent sales.
        assertEquals(receipt.saleNumber, job { refresh() }.recentSales.first().number)
    }

    @Test
    fun checkoutRefusesPaymentsThatDoNotAddUpOrBadCashAndKeepsTheCart() {
        openShop()
        vm.addScannedCode("789100")
        // Total 5,00: cash 4,00 falls short; cash 5,00 with only 3,00 received; debit with 6,00
        // received, so change on a card; and no part at all.
        val refusals = listOf(
            listOf(PaymentPart(method("cash"), 400)) to "A soma das formas de pagamento precisa ser igual ao total da venda.",
            listOf(PaymentPart(method("cash"), 500, 300)) to "Valores de pagamento ou troco inválidos.",
            listOf(PaymentPart(method("debit"), 500, 600)) to "Valores de pagamento ou troco inválidos.",
            emptyList<PaymentPart>() to "Escolha uma forma de pagamento.",
        )
        refusals.forEach { (payments, message) -> assertEquals(message, job { checkout(payments, "", "") }.error) }
        // Every refusal leaves the cart as it was, with its one line.
        assertEquals(1, vm.cart.value.size)
        // Split in two methods, cash given exactly: no change.
        val ui = job { checkout(listOf(PaymentPart(method("cash"), 200), PaymentPart(method("debit"), 300)), "", "") }
        // The receipt label joins the methods' names with " + ", in the order the parts were
        // given.
        assertEquals("Dinheiro + Maquininha · Débito", ui.receipt!!.paymentLabel)
        assertTrue(ui.receipt!!.paymentDetails.first().endsWith("Troco ${receiptMoney168(0)}"))
    }

    @Test
    fun fiadoNeedsACustomerAndSplitsTheCreditPart() {
        openShop()
        vm.addScannedCode("789100")
        val fiado = listOf(PaymentPart(method("cash"), 400), PaymentPart(method("fiado"), 100))
        // The phone has no area code, so it counts as invalid even though a name is given.
        assertEquals("No fiado, escolha um cliente cadastrado ou informe nome e WhatsApp válido.", job { checkout(fiado, "Ana", "98888-7777") }.error)
        // 1,00 on fiado split into 101 installments leaves less than one cent for each.
        assertEquals("Cada parcela precisa ter pelo menos um centavo.", job { checkout(fiado, "Ana", "(11) 98888-7777", creditInstallments = 101, creditDueDate = "2030-01-10") }.error)
        // Only the ISO year-month-day form is accepted for the first due date.
        assertEquals("Informe o primeiro vencimento no formato AAAA-MM-DD.", job { checkout(fiado, "Ana", "(11) 98888-7777", creditDueDate = "10/01/2030") }.error)
        // No due date given: the first one falls an interval after today, and the sale goes through.
        val ui = job { checkout(fiado, "Ana", "(11) 98888-7777", creditInstallments = 3, creditIntervalDays = 15) }
        assertEquals("", ui.error)
        val receipt = ui.receipt!!
        assertEquals(3, receipt.creditInstallments)
        assertEquals(LocalDate.now().plusDays(15).toString(), receipt.creditDueDate)
        // The phone is stored on the receipt with its digits only.
        assertEquals("11988887777", receipt.customerPhone)
    }

    @Test
    fun aQuoteWhoseTotalChangedIsNotCharged() {
        openShop()
        vm.addScannedCode("789100")
        // With submit true, the saved quote goes straight to the "analysis" status.
        job { saveQuoteFromCart(null, "Balcão", "2030-01-31", submit = true) }
        val quote = vm.ui.value.quotes.single()
        assertEquals("analysis", quote.status)
        job { prepareQuoteCharge(quote) {} }
        // prepareQuoteCharge marks the quote as the sale now being charged.
        assertEquals(quote.id, vm.ui.value.activeQuoteCheckoutId)
        vm.addScannedCode("789200")
        // The 3,50 product raises the cart to 8,50 while the quote is 5,00, so the charge is
        // refused even though the payment covers the cart.
        assertEquals("O orçamento mudou. Reabra-o antes de cobrar.", job { checkout(listOf(PaymentPart(method("cash"), 850)), "", "") }.error)
        // A quantity of 0 takes the line out, which brings the cart back to the quote's 5,00.
        vm.update(vm.cart.value.single { it.product.barcode == "789200" }.product.id, 0)
        val ui = job { checkout(listOf(PaymentPart(method("cash"), 500)), "", "") }
        assertEquals("", ui.error)
        // Once the sale goes through, the active quote is cleared and the quote itself is marked
        // paid.
        assertEquals("", ui.activeQuoteCheckoutId)
        assertEquals("paid", ui.quotes.single().status)
    }

    @Test
    fun pinRulesRefuseWrongPinsAndLockClearsTheSale() {
        // openCompany takes the owner PIN and returns the account e-mail that login uses next.
        val email = runBlocking { repo.openCompany("4321").also { repo.pushProducts(listOf(product("789300")), "products.edit") } }
        job { login(email, PASSWORD, "Robolectric") }
        assertEquals(AuthStage.PIN, vm.ui.value.stage)
        // A PIN containing a letter is refused by its format alone, with the 4-to-8-digits
        // message.
        assertEquals("Digite o PIN de 4 a 8 números.", job { unlock("12a4") }.error)
        var ui = job { unlock("9999") }
        // A wrong PIN gives the message pinFailureMessage builds for PIN_INVALID, and the stage
        // stays at PIN.
        assertEquals(pinFailureMessage("PIN_INVALID", ""), ui.error)
        assertEquals(AuthStage.PIN, ui.stage)
        assertEquals(AuthStage.READY, job { unlock("4321") }.stage)
        // The catalogue arrives after unlock, so the test waits for it before adding its one
        // product.
        vm.add(until { it.products.isNotEmpty() }.products.single())
        ui = job { lock() }
        assertEquals(AuthStage.PIN, ui.stage)
        assertTrue(vm.cart.value.isEmpty())
        // Locking also empties the operator token kept in the repository's sessions.
        assertEquals("", runBlocking { repo.sessions.read().operatorToken })
        // Unlocked again, the POS still lists the catalogue.
        assertEquals(listOf("789300"), job { unlock("4321") }.products.map { it.barcode })
    }
}
