/*
 * Drives the back-office screens of MainActivity through Compose test actions, with AppScreen for
 * the shared steps and StubCloud's server behind both the repository and the network client. Every
 * test opens a new company unlocked with the owner PIN 1234. Data the screens do not create is
 * added through the repository on an IO coroutine by off, while the main looper keeps running. The
 * tests then check what the screens show. The branch tests add Partner, a second company calling
 * the same server through CloudApi; the screen picks up its invites, sends and removals on
 * "Sincronizar agora". Pressing depends on where a control sits: app.press and tap scroll to it
 * first, while click fires its click action without scrolling.
 */
package com.cyvilio.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.PASSWORD
import com.cyvilio.android.StubCloud.product
import com.cyvilio.android.data.CartLine
import com.cyvilio.android.network.CloudApi
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Finance, stock entry, customers and suppliers, and branches, run from their screens in MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class BackOfficeScreenTest {
    companion object {
        /**
         * Runs once before the class, so the CEP lookup of the customer form reaches StubCloud's
         * server from the first test on; the customers test relies on it to fill "Praça da Sé" and
         * "São Paulo" from CEP 01001000.
         */
        @BeforeClass @JvmStatic fun cloud() { System.setProperty("cyvilio.cepBaseUrl", StubCloud.server.cepBaseUrl()) }
    }

    /**
     * Launches a new MainActivity for each test; JUnit also builds a new instance of this class
     * per test, so app and its init blocks run again each time.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Built with the rule, so AppScreen's setup (Play Billing registration, FileProvider cache
     * cleared) runs before any screen step of the test.
     */
    private val app = AppScreen(compose)
    /**
     * A getter, not a stored value: every use calls StubCloud.repository() again rather than
     * holding one instance.
     */
    private val repo get() = StubCloud.repository()

    /**
     * Types into the field labelled [label] (scrolled to when it sits in a scrolling container), its old text first cleared.
     * [scroll] false for a field already in view in a dialog's lazy list: performScrollTo never settles there under Robolectric.
     */
    private fun replace(label: String, value: String, clear: Boolean = true, scroll: Boolean = true) = compose.onNodeWithText(label).run {
        // runCatching lets a field outside any scrolling container go on to the typing instead of
        // failing the test.
        if (scroll) runCatching { performScrollTo() }
        // Clearing first makes the new value replace the old one; without it the text would be
        // appended to what the field already holds.
        if (clear) performTextClearance()
        performTextInput(value)
    }

    /** Runs [block] off the main thread while the main looper goes on (the app's own jobs there may hold what it waits for). */
    private fun <T> off(block: suspend () -> T): T {
        // The block runs on Dispatchers.IO, so a main-thread job it waits on is not blocked by the
        // test.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Each poll drains the main looper, which lets the app's pending main-thread work finish;
        // the 30-second limit is twice AppScreen's 15 seconds.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); job.isCompleted }
        // await returns the block's result, or throws the block's own exception, once the job is
        // already complete.
        return runBlocking { job.await() }
    }

    /** Opens a screen by its navigation chip, once the bootstrap has listed it. */
    private fun open(screen: String) { app.shown(screen); app.press(screen) }

    /**
     * Always opens the shop with the defaults of openShop (PIN 1234, module Varejo) and pushes
     * products only when some are given.
     */
    private fun shop(vararg products: JSONObject) {
        app.openShop()
        // The rows are pushed after openShop has returned, that is, after the bootstrap's
        // navigation was shown.
        if (products.isNotEmpty()) off { repo.pushProducts(products.toList(), "products.edit") }
    }

    /** Scrolls the screen's lazy list (the last one shown: a dialog's over the screen's) until [text] is composed. */
    private fun reach(text: String) = compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true))

    /** Waits until [text] is in the lazy list, scrolled into view. */
    private fun seen(text: String) = try {
        // Retries the scroll until it succeeds, because the item may not yet be in the list when
        // the wait starts.
        compose.waitUntil(15_000) { runCatching { reach(text) }.isSuccess }
    } catch (e: Throwable) {
        // On a timeout the whole semantics tree is printed to stderr before the error is thrown
        // again, so a failed run shows what was on screen.
        System.err.println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e
    }

    /** Presses a button outside any scrolling container (a dialog's own buttons, which may reach below the test window). */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches by substring, and index picks among several cards holding the same text, for example
     * the second "Entrada de Filial Centro" later on.
     */
    private fun tap(text: String, index: Int = 0) {
        seen(text)
        // seen has already scrolled the lazy list to the card; performScrollTo then brings it
        // fully into view before the click.
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[index].performScrollTo().performClick()
    }

    /** This company's code, once the branches overview has brought it after "Sua empresa: #". */
    private fun ownCode(): String {
        // Filled inside the wait, so the last text read is the one returned.
        var code = ""
        compose.waitUntil(15_000) {
            // singleOrNull keeps the wait going while no node, or more than one, holds the prefix;
            // the code is what follows the first "#" of the node's joined text.
            code = compose.onAllNodes(hasText("Sua empresa: #", substring = true)).fetchSemanticsNodes().singleOrNull()
                ?.config?.get(SemanticsProperties.Text)?.joinToString().orEmpty().substringAfter("#")
            // An empty code keeps polling, so the method either returns a non-empty code or fails
            // with the wait's timeout.
            code.isNotEmpty()
        }
        return code
    }

    /** Another company on the stand-in, run from its own phone through the app's network client. */
    internal class Partner(name: String) {
        /**
         * Talks to StubCloud's server through the app's own network client, so the partner's side
         * runs through the same API calls as a real phone's.
         */
        val api = CloudApi(StubCloud.server.apiBaseUrl())
        /**
         * One fingerprint per partner: every call below sends it, so all of them come from the
         * same registered device.
         */
        val fingerprint = UUID.randomUUID().toString()
        val email = "filial-${UUID.randomUUID()}@loja.test"
        /**
         * Registers the partner's account, named by the constructor's argument, and keeps the
         * account token that every later call needs.
         */
        val token: String = runBlocking {
            api.registerAccount(JSONObject().put("email", email).put("password", PASSWORD)
                .put("companyName", name).put("name", "Gerente").put("planId", "essencial").put("acceptTerms", true)).getString("token")
        }
        /**
         * Runs in this order: the device is registered, its owner PIN 4321 is created with the
         * account password, and unlocking with that PIN returns the operator token.
         */
        val operator: String = runBlocking {
            api.registerDevice(token, fingerprint, "Filial")
            api.setupOwnerPin(token, fingerprint, PASSWORD, "4321")
            api.unlock(token, fingerprint, "4321").getString("operatorToken")
        }

        /**
         * Writes action, fingerprint and a new operationId into the given object itself, so each
         * call is sent as a separate operation.
         */
        fun native(action: String, input: JSONObject = JSONObject()): JSONObject = runBlocking {
            api.native168(token, operator, input.put("action", action).put("fingerprint", fingerprint).put("operationId", UUID.randomUUID().toString()))
        }

        /**
         * Sends the rows as the partner's catalogue under the products.edit permission.
         */
        fun products(vararg rows: JSONObject) = runBlocking {
            api.pushProducts(token, operator, JSONObject().put("fingerprint", fingerprint).put("permission", "products.edit").put("products", JSONArray(rows.toList())))
        }

        /** A fiado sale of one product to [customer], due in one instalment. */
        fun sellOnCredit(row: JSONObject, customer: JSONObject) = runBlocking {
            // One unit of the product at its price, keyed by its catalogKey.
            val line = JSONObject().put("catalogKey", row.getString("catalogKey")).put("name", row.getString("name")).put("quantity", 1).put("unitPrice", row.getDouble("price"))
            // Paid as fiado with the customer attached, so the debt is recorded against that
            // customer on the partner's side.
            api.submitSale(token, operator, JSONObject().put("fingerprint", fingerprint).put("operationId", UUID.randomUUID().toString()).put("sale",
                JSONObject().put("paymentMethod", "fiado").put("paymentKind", "fiado").put("items", JSONArray().put(line)).put("customer", customer)))
        }

        /**
         * The first transfer in the partner's branches.list whose status matches; first throws if
         * no transfer has that status yet.
         */
        fun transfer(status: String): JSONObject = objects168(native("branches.list").getJSONArray("transfers")).first { it.getString("status") == status }
    }

    @Test
    fun financeReceivableInInstalmentsEditedSettledFilteredAndTheCustomerStatementSavedAndShared() {
        // One product at R$ 30,00, sold on credit below to Maria Fiado in two instalments, as the
        // customer view later shows with "2 parcela(s)".
        shop(product("555001", price = 30.0))
        off {
            repo.submitSale(listOf(CartLine(repo.findProductByCode("555001")!!, 1.0)), "fiado", "fiado", "Fiado",
                JSONObject().put("name", "Maria Fiado").put("phone", "11988887777"), "", 2, 30, null, false, null, null, false)
        }
        open("Financeiro")
        // Refreshes the finance screen so it shows the sale made through the repository outside
        // the screens.
        app.press("Atualizar")
        seen("Maria Fiado")
        // A new receivable account: 300 in 3 instalments, so 100 each, with each due date 30 days
        // after the one before.
        tap("Nova conta")
        app.type("Descrição", "Aluguel do ponto")
        app.type("Valor (R$)", "300")
        replace("Vencimento (AAAA-MM-DD)", "2030-01-10")
        app.press("A receber")
        replace("Parcelas", "3")
        // The dialog's Save button may reach below the test window, so its click action is fired
        // without scrolling.
        click("Salvar")

        reach("Buscar cliente")
        app.shown("Todas")
        // Shows entries of every status, so the search below finds all of the account's
        // instalments.
        app.press("Todas")
        app.type("Buscar cliente, não fiscal, documento ou telefone", "Aluguel")
        seen("Conta • Parcela 3/3 • 11/03/2030")
        // The second instalment is opened and edited to 120 with a new due date.
        tap("Parcela 2/3 • 09/02/2030")
        app.press("Editar")
        replace("Valor (R$)", "120")
        replace("Vencimento (AAAA-MM-DD)", "2030-03-15")
        app.press("Salvar")
        // The edit shows once the refresh brings the entry back.
        app.shown("Parcela 2/3 • 15/03/2030", substring = true)
        app.shown("Valor R$\u00a0120,00", substring = true)

        // Settling the edited instalment leaves a balance of zero.
        app.press("Receber")
        click("Confirmar")
        app.shown("Saldo R$\u00a00,00", substring = true)
        // A settled entry offers no second settlement.
        app.gone("Receber")
        click("Fechar")
        // The settled filter shows instalment 2 only; instalment 1 is still open, so it is no
        // longer listed.
        reach("Quitadas")
        app.press("Quitadas")
        app.shown("Parcela 2/3", substring = true)
        app.gone("Parcela 1/3", substring = true)

        reach("Limpar")
        // Clears the filters, goes back to the open entries, and moves to the fiado customers,
        // where Maria's sale is listed.
        app.press("Limpar")
        app.press("Em aberto")
        app.press("Clientes / fiado")
        tap("Maria Fiado")
        // Maria's two fiado instalments, with her phone.
        app.shown("2 parcela(s) • 11988887777", substring = true)
        app.shown("Venda vinculada", substring = true)
        val activity = compose.activity
        val pdf = ByteArrayOutputStream()
        val uri = Uri.parse("content://documentos/extrato.pdf")
        // The content resolver sends whatever the app writes to this URI into the in-memory
        // stream, so the PDF bytes can be checked below.
        shadowOf(activity.contentResolver).registerOutputStream(uri, pdf)
        click("Salvar PDF")
        compose.waitForIdle()
        // Saving the PDF first starts the system document picker; the test answers it with the
        // registered URI, as a user choosing a file would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        seen("Extrato salvo em PDF.")
        // ISO-8859-1 maps each byte to one character, so text in the PDF's bytes can be searched
        // as a string.
        val statement = pdf.toByteArray().toString(Charsets.ISO_8859_1)
        // "(Maria Fiado)" is the name as a PDF string literal; the sale's line shows instalment 2
        // of 2.
        assertTrue(statement.startsWith("%PDF") && "(Maria Fiado)" in statement && "Venda 000001 · parcela 2/2" in statement)
        click("Compartilhar")
        var chooser: Intent? = null
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper()
            // Drains the activities started so far until one is a chooser; other started intents
            // are skipped.
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.let { chooser = it }
            chooser != null
        }
        // The chooser carries the real send intent in EXTRA_INTENT, which must share a PDF.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
    }

    @Test
    fun stockEntryFromEstoqueRefusesAWrongPinAndAFractionOfAUnitThenShowsOldPlusEntry() {
        // Stock of 10 and 4 units of the two products, which are sold in UN.
        shop(product("700001", stock = 10.0), product("700002", stock = 4.0))
        open("Estoque")
        // The selection is kept while searching: one product at a time.
        replace("Buscar para selecionar…", "700001")
        replace("Entrada", "5", scroll = false)
        replace("Buscar para selecionar…", "700002")
        // Selecting the second product shows its current stock of 4, before any entry is typed for
        // it.
        app.shown("Atual: 4 UN → Novo: 4 UN")
        // A fraction for a product sold in UN, which is refused below.
        replace("Entrada", "2,5", scroll = false)
        app.shown("2 item(ns) selecionado(s). A seleção é mantida ao pesquisar.")
        replace("Motivo", "Nota 123 do fornecedor")
        replace("PIN", "9999")
        click("Confirmar entrada")
        // The quantity is checked before the PIN: the wrong PIN 9999 is already typed, but the
        // fraction is reported first.
        app.shown("Produto 700002: use quantidade inteira em UN.")
        replace("Entrada", "3", scroll = false)
        click("Confirmar entrada")
        // With a whole quantity, the wrong PIN is reported next.
        app.shown("PIN administrativo não reconhecido.")
        replace("PIN", "1234")
        click("Confirmar entrada")
        // Each product's old stock plus its entry: 10 + 5 = 15 and 4 + 3 = 7.
        app.shown("Produto 700001: 10 + 5 = 15 UN", substring = true)
        app.shown("Produto 700002: 4 + 3 = 7 UN", substring = true)
        click("Fechar")

        // Reopening the screen shows the new stock of 15, so the entry was kept after the dialog
        // closed.
        open("Estoque")
        replace("Buscar para selecionar…", "700001")
        app.shown("Atual: 15 UN → Novo: 15 UN")
    }

    @Test
    fun customersWithTheCepLookupADuplicateDocumentASupplierAndThePurchaseHistoryAndRepurchaseFilters() {
        shop(product("600001", price = 30.0))
        open("Clientes")
        app.press("Cadastrar cliente")
        app.type("Nome/Razão social", "Ana Souza")
        app.type("WhatsApp obrigatório", "11977776666")
        app.type("CPF/CNPJ (opcional)", "12345678909")
        app.type("CEP", "01001000")
        // The CEP lookup goes to the server set up in cloud(), and its answer fills the street and
        // the city.
        app.shown("Cidade e endereço preenchidos. Confira o número e o complemento.")
        app.shown("Praça da Sé")
        app.shown("São Paulo")
        app.type("Número", "100")
        click("Salvar e continuar")
        seen("Ana Souza")

        app.press("Cadastrar cliente")
        app.type("Nome/Razão social", "Ana Repetida")
        // The same digits with dots and a dash still count as the document already registered, so
        // saving stays disabled.
        app.type("CPF/CNPJ (opcional)", "123.456.789-09")
        app.shown("Documento já cadastrado. Selecione o cliente existente.")
        compose.onNodeWithText("Salvar e continuar").assertIsNotEnabled()
        click("Cancelar")

        app.press("Fornecedores")
        app.press("Cadastrar fornecedor")
        app.type("Nome/Razão social", "Distribuidora Alfa")
        app.type("WhatsApp obrigatório", "11955554444")
        click("Salvar e continuar")
        seen("Distribuidora Alfa")

        // A sale to Ana (made through the repository, as the point of sale would) and a customer who never bought.
        off {
            // Ana's id is read from the bootstrap, so the sale is tied to the customer the screen
            // registered.
            val ana = objects168(repo.bootstrap().getJSONObject("business").getJSONArray("customers")).first { it.getString("name") == "Ana Souza" }
            repo.submitSale(listOf(CartLine(repo.findProductByCode("600001")!!, 1.0)), "cash", "cash", "Dinheiro",
                JSONObject().put("id", ana.getString("id")).put("name", "Ana Souza").put("phone", "11977776666"), "", 1, 30, null, false, null, null, false)
            // Bruno is added with no sale, for the "never bought" filter.
            repo.mutateBusiness("customer", payload = JSONObject().put("id", "bruno").put("name", "Bruno Lima").put("phone", "11944443333"))
        }
        // More than one clickable node reads "Clientes" here; the second of them is pressed.
        compose.onAllNodes(hasText("Clientes") and hasClickAction())[1].performClick()
        app.press("Atualizar")
        // The refreshed list brings Ana's purchase (the customer row that the history dialog reads).
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ViewModelProvider(compose.activity)[MainViewModel::class.java].ui.value.customers.any { it.name == "Ana Souza" && it.purchaseCount == 1 } }
        seen("Bruno Lima")
        tap("Ana Souza")
        // One purchase of R$ 30,00, the product's price.
        app.shown("1 compra(s) · R$\u00a030,00", substring = true)
        app.shown("Última compra há 0 dia(s)")
        app.shown("Praça da Sé, 100", substring = true)
        app.press("Fechar")
        app.press("Nunca comprou")
        // The "never bought" filter lists Bruno and no longer lists Ana.
        seen("Bruno Lima")
        app.gone("Ana Souza")
        app.press("30+ dias sem comprar")
        // Ana bought today and Bruno never bought, so no one has gone 30 or more days without
        // buying.
        app.shown("Nenhum cadastro nesta lista.")
    }

    @Test
    fun branchesInviteByCodeCopyAProductTransfersBothWaysPartnerDebtsAndTheLinkRemoved() {
        val partner = Partner("Filial Centro")
        // The product the partner offers: price 12, 10 units in stock.
        val row = product("800001", price = 12.0, stock = 10.0)
        partner.products(row)
        // The partner's fiado sale of R$ 30,00 to Carla, which the debts query shows at the end.
        partner.sellOnCredit(product("800002", price = 30.0), JSONObject().put("name", "Carla Dias").put("phone", "11966665555").put("document", "98765432100"))
        val partnerCode = partner.native("branches.list").getString("companyCode")
        app.openShop()
        // This company's own customer with Carla's name, phone and document.
        off { repo.mutateBusiness("customer", payload = JSONObject().put("id", "carla").put("name", "Carla Dias").put("phone", "11966665555").put("document", "98765432100")) }

        open("Filiais")
        // This company's code has five digits.
        assertTrue(ownCode().matches(Regex("\\d{5}")))
        app.press("Vincular empresa")
        app.type("Código da loja", partnerCode)
        app.press("Enviar convite")
        app.shown("Filial Centro · #$partnerCode")
        app.shown("Convite pendente")
        // This company sent the invite, so the link's inviter is its tenant, and the partner
        // accepts with it.
        val mine = objects168(partner.native("branches.list").getJSONArray("links")).single().getString("inviterTenant")
        partner.native("branches.accept", JSONObject().put("otherTenant", mine))
        app.press("Sincronizar agora")
        app.shown("Vínculo ativo")

        app.press("Produtos e cadastros")
        app.press("Filial Centro")
        tap("Produto 800001")
        // Pulls the product's registration from the partner; the button is gone once it has been
        // pulled.
        app.press("Puxar 1 cadastro(s)")
        app.gone("Puxar 1 cadastro(s)")
        tap("Produto 800001")
        app.press("Solicitar envio")
        // Asks for 3 of the 10 units the partner has.
        replace("Quantidade · disponível 10.0", "3")
        app.press("Solicitar transferência")
        app.shown("Solicitada · aguardando origem")
        val requested = partner.transfer("requested")
        // The partner sends the transfer, naming it by id and its current revision.
        partner.native("branches.send", JSONObject().put("otherTenant", mine).put("data", JSONObject().put("id", requested.getString("id")).put("revision", requested.getInt("revision"))))
        app.press("Sincronizar agora")
        app.shown("Em trânsito · aguardando destino")
        tap("Entrada de Filial Centro")
        app.press("Receber")
        app.shown("Recebida")
        tap("Entrada de Filial Centro")
        // Stock moves from 10 to 7 at the partner and from 0 to 3 here.
        app.shown("Origem · Produto 800001: 10.0 → 7.0")
        app.shown("Destino · Produto 800001: 0.0 → 3.0")
        app.press("Fechar")

        app.press("Produtos e cadastros")
        tap("Produto 800001")
        app.press("Solicitar envio")
        // Asks for 1 of the 7 units left.
        replace("Quantidade · disponível 7.0", "1")
        app.press("Solicitar transferência")
        app.shown("Solicitada · aguardando origem")
        // The second entry card from the partner is the new request, cancelled here before the
        // partner sends it.
        tap("Entrada de Filial Centro", index = 1)
        app.press("Cancelar")
        app.shown("Cancelada")

        reach("Consultar dívidas")
        app.press("Consultar dívidas")
        // The partner's fiado debt, R$ 30,00, with Carla listed as its customer.
        app.shown("Filial Centro · R$\u00a030,00", substring = true)
        app.shown("Clientes: Carla Dias")

        reach("Lojas vinculadas")
        app.press("Lojas vinculadas")
        // Removing the link leaves the company with no linked branch.
        app.press("Excluir vínculo")
        app.shown("Nenhuma filial vinculada")
    }

    @Test
    fun aDocumentAnotherPhoneRegisteredIsRefusedByTheCloudWhenTheListHasNotCaughtUp() {
        app.openShop()
        open("Clientes")
        // The customer is added after the list has loaded, so the screen's own duplicate check
        // cannot see its document.
        off { repo.mutateBusiness("customer", payload = JSONObject().put("id", "outro").put("name", "Cliente do Outro Celular").put("document", "11122233344")) }
        app.press("Cadastrar cliente")
        app.type("Nome/Razão social", "Novo Cliente")
        app.type("CPF/CNPJ (opcional)", "11122233344")
        click("Salvar e continuar")
        // The refusal comes from the server, and the new customer is not saved.
        app.shown("Este CPF/CNPJ já está cadastrado.")
        click("Cancelar")
        app.gone("Novo Cliente")
    }

    @Test
    fun aLinkAcceptedByCodeOnThisScreenAndATransferRequestedAfterThePartnerRemovedItIsRefused() {
        val partner = Partner("Filial Norte")
        partner.products(product("810001", stock = 5.0))
        app.openShop()
        open("Filiais")
        val code = ownCode()
        // The partner invites this company by its code, and Sincronizar agora then brings the
        // invite to accept.
        partner.native("branches.invite", JSONObject().put("data", JSONObject().put("companyCode", code)))
        app.press("Sincronizar agora")
        app.shown("Aceitar")
        app.press("Aceitar")
        app.shown("Vínculo ativo")

        app.press("Produtos e cadastros")
        app.press("Filial Norte")
        tap("Produto 810001")
        val link = objects168(partner.native("branches.list").getJSONArray("links")).single()
        // This company is the invitee, so the partner removes the link naming this company's
        // tenant.
        partner.native("branches.remove", JSONObject().put("otherTenant", link.getString("inviteeTenant")).put("data", JSONObject().put("linkId", link.getString("id"))))
        app.press("Solicitar envio")
        replace("Quantidade · disponível 5.0", "1")
        app.press("Solicitar transferência")
        // The link is removed after the product was opened, so the request is refused when it is
        // sent.
        app.shown("As empresas não estão vinculadas.")
        // The refused request leaves no transfer on the partner's side.
        assertEquals(0, partner.native("branches.list").getJSONArray("transfers").length())
    }
}
