/*
 * These tests drive MainActivity through the AppScreen helper against the CloudStubServer that
 * StubCloud starts once per JVM, and check both the visible text and MainViewModel's UI state.
 * Each test opens a shop, enters one settings section with settings(), and acts through the row
 * helpers. toggleBeside finds switches by their label, left compares menu positions, and count
 * checks whether text is present. send posts directly to the server with this account's token,
 * acting as a second device. The server object and its state last across tests, so a test that
 * changes shared server state puts it back before it ends.
 */
package com.cyvilio.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.PASSWORD
import com.cyvilio.android.StubCloud.sellCash
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Settings, devices, employees, menu, operations report, app update and account deletion, through MainActivity. */
@RunWith(AndroidJUnit4::class)
// A tall screen keeps the long settings forms on it, where clicks land.
@Config(qualifiers = "w360dp-h1800dp")
class SettingsScreenTest {
    companion object {
        /**
         * Touching the server here initialises StubCloud, which sets cyvilio.apiBaseUrl before the
         * activity rule creates the application and its repository.
         */
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /**
     * ViewModelProvider keyed on the activity returns the activity-scoped MainViewModel the screen
     * draws from, so this is the state the screen is showing at the moment of the call.
     */
    private fun ui() = ViewModelProvider(compose.activity)[MainViewModel::class.java].ui.value

    /**
     * Waits for the Configurações entry first, because it appears only once the shop has loaded;
     * then it opens the named section.
     */
    private fun settings(section: String) {
        app.shown("Configurações")
        app.press("Configurações")
        app.press(section)
    }

    /** Clicks the checkbox or switch drawn just before [label] on its row. */
    private fun toggleBeside(label: String) {
        // The unmerged tree keeps the label as a separate node, with its switch as a sibling under
        // the same parent, rather than folded into the row.
        val text = compose.onNodeWithText(label, useUnmergedTree = true).fetchSemanticsNode()
        val row = text.parent!!.children
        // Takes the siblings before the label and picks the last one that has a toggleable state,
        // which is the nearest switch to its left; if there is none, last() throws.
        val toggle = row.take(row.indexOfFirst { it.id == text.id }).last { SemanticsProperties.ToggleableState in it.config }
        compose.onNode(SemanticsMatcher("toggle before $label") { it.id == toggle.id }).performScrollTo().performClick()
    }

    /**
     * This is the x position in root coordinates of the one clickable node with this text; a
     * smaller value means further left, which is how menu order is compared.
     */
    private fun left(text: String) = compose.onNode(hasText(text) and hasClickAction()).fetchSemanticsNode().positionInRoot.x

    /**
     * Counts nodes without asserting anything, so 0 means the text is absent.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** A request to the stand-in as another device of the same account would send it; answers the HTTP status. */
    private fun send(path: String, body: JSONObject): Int {
        val connection = URL(StubCloud.server.apiBaseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The server maps this account token to the same company as this device, so the request
        // acts for the same account.
        connection.setRequestProperty("Authorization", "Bearer " + StubCloud.repository().sessions.read().accountToken)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // A 4xx status is returned rather than thrown, so tests can assert refusals such as 403.
        return connection.responseCode.also { connection.disconnect() }
    }

    @Test
    fun anEmployeeWithOnePermissionUnlocksAndSeesOnlyThatScreen() {
        app.openShop("1234")
        settings("Equipe")
        app.press("Novo funcionário")
        app.type("Nome do funcionário", "Caio")
        app.type("PIN do funcionário (4 a 8 números)", "5678")
        toggleBeside("Clientes e fornecedores")
        app.type("Seu PIN administrativo", "12")
        app.press("Salvar funcionário")
        app.shown("Informe seu PIN administrativo.")
        app.type("Seu PIN administrativo", "99")
        app.press("Salvar funcionário")
        // 99 matches no active operator whose permissions include *, so the server's admin check
        // answers 403 with this text.
        app.shown("PIN administrativo não reconhecido.")
        compose.onNodeWithText("Seu PIN administrativo").performTextReplacement("1234")
        app.press("Salvar funcionário")
        // A new employee gets the role operator and stays active, and a non-blank PIN marks it as
        // PIN cadastrado.
        app.shown("operator · ativo · PIN cadastrado")

        compose.onNodeWithContentDescription("Bloquear").performClick()
        app.unlock("5678")
        app.shown("Olá, Caio")
        app.shown("Clientes")
        // The server builds navigation from the operator's permissions. Orçamentos needs sell and
        // Financeiro needs finance.manage. Relatórios and Configurações are not in that map, so
        // they fall back to *, and none of the four shows for this employee.
        assertEquals(0, count("Orçamentos") + count("Financeiro") + count("Configurações") + count("Relatórios"))
    }

    @Test
    fun anotherDeviceIsRemovedAndRefusedAndThisOneBecomesTheHost() {
        app.openShop()
        app.shown("Configurações")
        // This registers fingerprint caixa-2 with the same Authorization header this device uses,
        // so both devices carry the same stored token.
        assertEquals(200, send("devices/register", JSONObject().put("fingerprint", "caixa-2").put("name", "Caixa 2")))
        compose.onNodeWithContentDescription("Atualizar").performClick()
        settings("Aparelhos")
        app.shown("Remover Caixa 2")
        app.press("Remover Caixa 2")
        app.shown("Dispositivo desconectado com segurança.")
        app.gone("Remover Caixa 2")
        // The shared token survives the removal, because this device still holds it. The call
        // therefore passes account lookup, and unlock answers 403 because caixa-2 is marked
        // removed.
        assertEquals(403, send("android/operator/unlock", JSONObject().put("fingerprint", "caixa-2").put("pin", "1234")))

        // claimHost sets isHost to true on the calling device and to false on every other device.
        app.press("Tornar este aparelho o Host")
        app.shown("Este aparelho agora é o Host da empresa.")
        app.shown("Host · este aparelho", substring = true)
    }

    @Test
    fun aPaymentMethodDisabledIsNoLongerOffered() {
        app.openShop()
        settings("Caixa")
        toggleBeside("Maquininha · Débito")
        app.press("Salvar caixa")
        app.shown("Configurações do caixa salvas.")
        // The remaining methods keep the order in which the server created them (cash, pix, debit,
        // credit, fiado), with debit left out.
        assertEquals(listOf("cash", "pix", "credit", "fiado"), ui().paymentMethods.map { it.id })
    }

    @Test
    fun aPaymentProviderIsSavedAndTestedAndItsSecretNeverComesBack() {
        app.openShop()
        settings("Pagamentos")
        app.shown("Mercado Pago · não configurado")
        app.press("Testar Mercado Pago")
        app.shown("Salve as credenciais antes de testar.")
        app.press("Pix Mercado Pago")
        app.press("Salvar preferência de Pix")
        app.shown("Configure o provedor antes de escolhê-lo para o Pix.")

        app.type("Token de acesso Mercado Pago", "APP_USR-segredo")
        app.press("Salvar Mercado Pago")
        app.shown("Mercado Pago · configurado")
        app.press("Testar Mercado Pago")
        app.shown("Credenciais presentes", substring = true)
        app.press("Salvar preferência de Pix")
        app.shown("Preferência de Pix salva.")
        // The typed access token must appear neither on screen nor anywhere in the payment
        // settings held in the UI state.
        assertEquals(0, count("APP_USR-segredo"))
        assertFalse(ui().paymentSettings.toString().contains("segredo"))
    }

    @Test
    fun fiscalConfigurationIsSavedAndTrainingModeSwitched() {
        app.openShop()
        settings("Fiscal")
        // Waits up to 15 s for the fiscal config to reach the UI state before the form is used.
        compose.waitUntil(15_000) { ui().fiscalConfig != null }
        toggleBeside("Emitir NFC-e")
        app.type("Série", "1")
        app.press("Salvar fiscal")
        app.shown("Configuração fiscal salva.")
        toggleBeside("Modo de treinamento")
        app.shown("Modo de treinamento ativado.")
        // Refreshing reloads bootstrap, whose fiscalTrainingMode carries the server-side switch
        // checked below.
        compose.onNodeWithContentDescription("Atualizar").performClick()
        app.shown("Emissão fiscal pronta.")
        assertTrue(ui().fiscalTrainingMode)
    }

    @Test
    fun aStorefrontIsCreatedPublishedAndSaved() {
        app.openShop()
        settings("Loja online")
        app.type("Endereço do catálogo", "ab")
        app.press("Vitrine")
        app.press("Criar e publicar catálogo")
        app.shown("Informe um endereço com pelo menos 3 caracteres.")
        // The field already holds ab, so this makes abc-loja. The two-character ab was refused by
        // the three-character minimum.
        app.type("Endereço do catálogo", "c-loja")
        app.press("Criar e publicar catálogo")
        app.shown("Catálogo publicado: ${StubCloud.server.apiBaseUrl().removeSuffix("/api/")}/loja/abc-loja")
        app.type("Título da loja", "Loja da Tela")
        app.press("Salvar catálogo")
        app.shown("Catálogo salvo.")
        assertEquals("Loja da Tela", ui().storefront?.optJSONObject("config")?.optString("title"))
    }

    @Test
    fun theMenuIsReorderedAndAnEntryHiddenOnThisDevice() {
        app.openShop()
        settings("Menu")
        assertTrue(left("Orçamentos") < left("Financeiro"))
        // The ↑ button is found as a sibling of the Financeiro label, so it moves that row up one
        // place, ahead of Orçamentos.
        compose.onNode(hasText("↑") and hasAnySibling(hasText("Financeiro"))).performScrollTo().performClick()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Clientes"))).performScrollTo().performClick()
        app.shown("Oculto do menu")
        assertTrue(left("Financeiro") < left("Orçamentos"))
        // The hidden Clientes entry still has one node here, its row in the menu editor.
        assertEquals(1, count("Clientes"))

        compose.onNodeWithContentDescription("Bloquear").performClick()
        app.unlock("1234")
        app.shown("Financeiro")
        assertTrue(left("Financeiro") < left("Orçamentos"))
        // After locking and unlocking, the order and the hidden entry still apply, so both are
        // kept on this device.
        assertEquals(0, count("Clientes"))
    }

    @Test
    fun theOperationsReportSumsTwoSalesWithinItsFilters() {
        app.openShop()
        app.shown("Relatórios")
        // Off the main thread, which the view model's jobs need meanwhile.
        val sold = AtomicReference<Result<Unit>>()
        // The Result is stored so that a failure in this thread is rethrown on the test thread by
        // getOrThrow below, instead of being lost.
        thread {
            sold.set(runCatching {
                runBlocking {
                val repository = StubCloud.repository()
                repository.pushProducts(listOf(StubCloud.product("7891")), "products.edit")
                val product = repository.findProductByCode("7891")!!
                repository.sellCash(product, 1.0)
                // The product is at the default price of 5.0: 1 × 5,00 + 2 × 5,00 = 15,00, which
                // is the 1500 cents expected in cash across 2 sales.
                repository.sellCash(product, 2.0)
                }
                Unit
            })
        }
        compose.waitUntil(30_000) { sold.get() != null }
        sold.get().getOrThrow()
        app.shown("Relatórios")
        app.press("Relatórios")
        // Waits up to 15 s until the clickable Dona filter has loaded before pressing it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Dona") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.press("Dona")
        app.press("Gerar relatório")
        app.shown("Vendas: 2 · ${money(1500)}")
        app.shown("Dinheiro: ${money(1500)} (2)")
        // A range that ends yesterday leaves today's sales out.
        compose.onNodeWithText("Até (AAAA-MM-DD)").performTextReplacement(LocalDate.now().minusDays(1).toString())
        app.press("Gerar relatório")
        app.shown("Vendas: 0 · ${money(0)}")
    }

    @Test
    fun theUpdateCheckTellsWhetherANewerVersionExists() {
        app.openShop()
        settings("Aplicativo")
        app.press("Verificar atualização")
        app.shown("Você já usa a versão mais recente (1.0.69).")
        // The update manifest reports a newer version whenever its latest version differs from the
        // installed 1.0.69.
        StubCloud.server.publishAppVersion("1.0.70", 71)
        try {
            app.press("Verificar atualização")
            app.shown("Nova versão 1.0.70 disponível (você usa 1.0.69).")
            app.shown("${StubCloud.server.apiBaseUrl().removeSuffix("/api/")}/downloads/android-1.0.70.apk")
        } finally {
            // The server is shared by every test in the JVM, so the manifest is put back to
            // 1.0.69, code 70, even if an assertion fails.
            StubCloud.server.publishAppVersion("1.0.69", 70)
        }
    }

    @Test
    fun accountDeletionIsRefusedWithoutTheConfirmationThenRequested() {
        app.openShop()
        settings("Aplicativo")
        app.type("Senha da conta", PASSWORD)
        app.type("Digite EXCLUIR para confirmar", "apagar")
        app.press("Solicitar exclusão da conta")
        // Any text other than EXCLUIR is refused with this message, so the request below goes out
        // only after the replacement.
        app.shown("Digite EXCLUIR para confirmar.")
        compose.onNodeWithText("Digite EXCLUIR para confirmar").performTextReplacement("EXCLUIR")
        app.press("Solicitar exclusão da conta")
        app.shown("Pedido de exclusão recebido. A conta será removida após a conferência.")
    }
}
