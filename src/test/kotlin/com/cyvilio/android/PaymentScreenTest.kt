/*
 * Walks the POS payment step through MainActivity's real screens, from the cart to the receipt.
 * AppScreen opens a shop and drives the UI by label. The activity's own MainViewModel is used for
 * setup steps that have no screen here, such as saving quotes, payment providers and employees,
 * and for waits on its state. The local helpers open the register, tap grid products, overwrite
 * amount fields and tick the received confirmation, in that order. StubCloud.server can be paused
 * to stand for a lost connection; every pause sits in try/finally so the shared server always
 * resumes for later tests. The last test also runs the WorkManager job that sends the queued sale.
 */
package com.cyvilio.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The POS's payment step as a user runs it: parts, confirmation, receipt, Pix, cash register and the offline queue. */
@RunWith(AndroidJUnit4::class)
class PaymentScreenTest {
    companion object {
        /**
         * Reading StubCloud.server before the first test runs its initialization, so the server
         * exists before the activity the rule launches talks to it.
         */
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /**
     * ViewModelProvider returns the instance the activity already holds, so calls here change the
     * same state the screens show.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Taps a product of the POS grid, scrolled into view first. */
    private fun tap(text: String) {
        // Scrolls the first scrollable container until the node is composed; a product that was
        // never laid out could not be found to press.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        app.press(text)
    }

    /** Presses a button that sits outside any scrolling container (the POS's bottom bar). */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * performTextReplacement overwrites the field's whole text rather than appending to the amount
     * already filled in.
     */
    private fun replace(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /**
     * The register must be open before the sale; otherwise the confirmed sale is refused, as the
     * cash-register test shows.
     */
    private fun openCash(amount: String) {
        click("Abrir caixa")
        app.type("Valor de abertura (R$)", amount)
        app.press("Confirmar abertura")
        app.shown("Caixa aberto")
    }

    /** Confirms, in PaymentConfirmation168, the one part that asks for it. */
    private fun confirmReceived() {
        app.shown("Conferi e recebi este valor")
        // The checkbox must be ticked before "Recebi e confirmei" goes through.
        compose.onNode(isToggleable()).performClick()
        click("Recebi e confirmei")
    }

    /** A shop with two products, at the POS with the register open and both in the cart (R$ 12,50), on the payment step. */
    private fun chargeTwoProducts() {
        // Prices 5,00 and 7,50 add up to the 12,50 checked at the end of this helper.
        app.openShop(products = listOf(StubCloud.product("100", 5.0), StubCloud.product("200", 7.5)))
        app.press("PDV")
        openCash("100,00")
        tap("Produto 100")
        tap("Produto 200")
        click("Cobrar")
        app.shown("Total: ${money(1250)}")
    }

    @Test
    fun aCashSaleShowsTheChangeOnTheReceiptAndTakesTheStockOffOnTheServer() {
        chargeTwoProducts()
        app.press("Dinheiro")
        // 20,00 received on a 12,50 total gives 7,50 change, both on this step and later on the
        // receipt.
        app.type("Valor recebido em dinheiro", "20")
        app.shown("Troco: ${money(750)}")
        app.press("Continuar")
        confirmReceived()

        // This is the shop's first sale, so it is numbered 000001.
        app.shown("Venda 000001")
        app.shown("Troco ${money(750)}", substring = true)
        app.shown("PAGAMENTO RECEBIDO", substring = true)
        // AndroidReceiptPrinter's hidden literals stay blank, so printing on this phone ends in its error.
        app.press("Imprimir neste celular")
        app.printFailed()
        // Starting a new sale returns to the POS, where the catalogue shows the stock after the
        // sale.
        app.press("Nova venda")
        // The catalogue the server sends back after the sale.
        app.shown("Estoque: 9 UN")
        app.gone("Estoque: 10 UN")
    }

    @Test
    fun aQuoteOpenedAtThePosIsChargedThroughTheSameStepsAndEndsPaid() {
        app.openShop(products = listOf(StubCloud.product("100", 5.0)))
        app.press("PDV")
        openCash("0")
        tap("Produto 100")
        // The quote is saved through the view model on the UI thread, and it takes the cart's item
        // with it.
        compose.runOnUiThread { vm.saveQuoteFromCart(null, "Balcão", java.time.LocalDate.now().plusDays(10).toString(), true) }
        compose.waitUntil(15_000) { vm.ui.value.quotes.isNotEmpty() && vm.cart.value.isEmpty() }
        val quote = vm.ui.value.quotes.single()
        // Reopening the quote loads its single 5,00 line back into the cart.
        compose.runOnUiThread { vm.openQuoteForSale(quote) }
        app.shown("1 item(ns) · ${money(500)}")
        click("Cobrar")
        // The payment step names the quote it is charging.
        app.shown("Orçamento ${quote.number}")
        app.press("Dinheiro")
        // Cash is confirmed here without typing a received amount.
        app.press("Continuar")
        confirmReceived()
        app.shown("Venda 000001")
        // Marking the quote paid happens after the receipt appears, so it is waited for.
        compose.waitUntil(15_000) { vm.ui.value.quotes.single().status == "paid" }
    }

    @Test
    fun partsThatDoNotAddUpAndFiadoWithoutACustomerAreRefused() {
        chargeTwoProducts()
        app.press("Dinheiro")
        // Selecting a method fills in an amount, so it is replaced: 5,00 in cash plus 5,00 on
        // debit leaves 2,50 of the 12,50 open.
        replace("Valor · Dinheiro", "5,00")
        app.press("Maquininha · Débito")
        replace("Valor · Maquininha · Débito", "5,00")
        app.shown("Falta ${money(250)}")
        app.press("Continuar")
        app.shown("A soma dos pagamentos deve ser igual ao total.")
        // The two methods are pressed again before fiado is picked on its own.
        app.press("Dinheiro")
        app.press("Maquininha · Débito")

        // Fiado with no customer is refused by the same rule MainViewModel applies.
        app.press("Fiado / convênio")
        app.press("Continuar")
        app.shown("No fiado, escolha um cliente cadastrado ou informe nome e WhatsApp válido.")
        app.type("Nome do cliente", "Ana Prazo")
        app.type("WhatsApp do cliente", "11988887777")
        // With 3 installments, the preview lists them as "1/3" to "3/3".
        replace("Parcelas", "3")
        app.shown("3/3 · ", substring = true)
        app.press("Continuar")
        app.shown("PAGAMENTO A PRAZO", substring = true)
        app.shown("3x · Venc.", substring = true)
    }

    @Test
    fun aPixSaleIsConfirmedOnlineAndAManualPixOffline() {
        app.openShop(products = listOf(StubCloud.product("100", 5.0)))
        // The manual Pix provider needs a key, a merchant name and a city, which are then part of
        // the code shown offline.
        compose.runOnUiThread { vm.savePaymentProvider("pix-manual", JSONObject().put("key", "loja@pix.test").put("merchantName", "Loja da Tela").put("city", "Recife")) }
        compose.waitUntil(15_000) { vm.ui.value.paymentSettings != null }
        // The bootstrap brings the manual Pix key to this phone for offline charges.
        compose.onNodeWithContentDescription("Atualizar").performClick()
        compose.waitUntil(15_000) { !vm.ui.value.loading }
        app.press("PDV")
        openCash("0")
        tap("Produto 100")
        click("Cobrar")
        app.press("PIX · confirmar recebimento")
        app.press("Continuar")
        app.shown("Cobrança Pix")
        // The Pix charge screen shows the copy-and-paste code.
        app.shown("000201", substring = true)
        app.press("Conferir pagamento")
        // While the server reports the charge as pending, the receipt can only come from the
        // manual confirmation below.
        app.shown("Pagamento Pix ainda pendente.")
        app.press("Confirmar recebimento")
        app.shown("Venda 000001")
        app.press("Nova venda")

        tap("Produto 100")
        // With the server paused, the same steps take the offline path: a Pix built on the phone
        // from the manual key, and a sale queued for sync.
        StubCloud.server.pause()
        try {
            click("Cobrar")
            app.press("PIX · confirmar recebimento")
            app.press("Continuar")
            app.shown("Sem internet: receba o Pix fora do aplicativo", substring = true)
            app.shown("0014BR.GOV.BCB.PIX0113loja@pix.test", substring = true)
            app.press("Confirmar Pix recebido")
            app.shown("Pendente de sincronizacao", substring = true)
        } finally {
            StubCloud.server.resume()
        }
    }

    @Test
    fun aBankPixChargeLeftUnconfirmedIsTakenUpAgain() {
        app.openShop(products = listOf(StubCloud.product("100", 5.0)))
        // A bank provider saved and preferred for Pix, so the charge is created through the server
        // rather than on the phone.
        compose.runOnUiThread { vm.savePaymentProvider("mercadopago", JSONObject().put("accessToken", "teste")) }
        app.shown("Configuração salva.")
        compose.runOnUiThread { vm.savePixPreference("mercadopago") }
        app.shown("Preferência de Pix salva.")
        compose.onNodeWithContentDescription("Atualizar").performClick()
        compose.waitUntil(15_000) { !vm.ui.value.loading }
        app.press("PDV")
        openCash("0")
        tap("Produto 100")
        click("Cobrar")
        app.press("PIX · confirmar recebimento")
        StubCloud.server.pause()
        try {
            // The server is paused while the charge is being created, so the bank's answer never
            // arrives and the charge is left unconfirmed.
            app.press("Continuar")
            app.shown("O banco ainda não confirmou a criação do PIX", substring = true)
        } finally {
            StubCloud.server.resume()
        }
        // Once the server is back, a refresh offers to resume the pending charge.
        compose.onNodeWithContentDescription("Atualizar").performClick()
        app.shown("Retomar cobrança Pix pendente")
        app.press("Retomar cobrança Pix pendente")
        app.shown("Cobrança Pix")
        app.shown("Aguardando o pagamento do Pix.")
        app.press("Conferir pagamento")
        app.shown("Pagamento Pix ainda pendente.")
        // For a bank charge, the manual "Confirmar recebimento" is not offered.
        app.gone("Confirmar recebimento")
    }

    @Test
    fun theCashRegisterOpensAndClosesAndAWaiterOpensAndClosesTheShift() {
        app.openShop(products = listOf(StubCloud.product("100", 5.0)))
        app.shown("Caixa fechado")
        app.press("PDV")
        tap("Produto 100")
        click("Cobrar")
        app.press("Dinheiro")
        app.press("Continuar")
        // A sale is tried before any register is open; it gets as far as confirmation and is
        // refused there.
        confirmReceived()
        app.shown("Abra o caixa deste celular antes de vender.")
        app.press("Voltar ao carrinho")
        openCash("150,00")
        // Opening the register is confirmed by the server and is then reflected on the home
        // screen.
        app.shown("Caixa confirmado no servidor.")
        app.press("Início")
        app.shown("Caixa aberto")
        app.press("PDV")
        click("Fechar caixa")
        app.type("Valor contado (R$)", "150,00")
        app.press("Confirmar fechamento")
        app.shown("Caixa fechado")

        // A waiter with PIN 5678 and the "sell" permission, so locking and unlocking with that PIN
        // switches the operator.
        compose.runOnUiThread { vm.saveEmployee("Garçom Zé", "1234", null, "waiter", true, setOf("sell"), "5678") }
        app.shown("Equipe atualizada.")
        compose.onNodeWithContentDescription("Bloquear").performClick()
        app.unlock("5678")
        app.shown("Olá, Garçom Zé")
        app.press("PDV")
        // A waiter sees a shift instead of a cash register, opened and closed from the same bottom
        // bar.
        app.shown("Turno fechado")
        click("Abrir turno")
        app.shown("Turno aberto")
        click("Encerrar turno")
        app.shown("Turno fechado")
    }

    @Test
    fun aSaleMadeWhileTheServerIsDownIsQueuedAndSyncWorkerSendsIt() {
        val context = ApplicationProvider.getApplicationContext<MeuPdvApplication>()
        // WorkManager runs the work the repository schedules, as the test's driver lets it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        app.openShop(products = listOf(StubCloud.product("100", 5.0)))
        app.press("PDV")
        openCash("0")
        tap("Produto 100")
        StubCloud.server.pause()
        try {
            click("Cobrar")
            app.press("Dinheiro")
            app.press("Continuar")
            confirmReceived()
            // With the server paused, the sale is saved on the phone and put in the outbox for
            // later sending.
            app.shown("Venda salva no aparelho e aguardando sincronizacao.")
            app.shown("Pendente de sincronizacao", substring = true)
            app.press("Nova venda")
            app.press("Início")
            app.shown("1 envio(s) aguardando sincronização")
        } finally {
            StubCloud.server.resume()
        }

        val workManager = WorkManager.getInstance(context)
        // The repository registers the outbox as unique work named after the active account, and
        // exactly one such work is expected.
        val work = workManager.getWorkInfosForUniqueWork("meupdv-outbox-${vm.activeAccountId()}").get().single()
        // The test driver holds work until its constraints are marked met; this lets the sync run
        // now that the server is back.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(15_000) { workManager.getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
        compose.onNodeWithContentDescription("Atualizar").performClick()
        // After the queued sale is sent and the screen refreshed, the pending count is gone and
        // the stock reflects the sale.
        app.gone("1 envio(s) aguardando sincronização")
        app.press("PDV")
        app.shown("Estoque: 9 UN")
    }
}
