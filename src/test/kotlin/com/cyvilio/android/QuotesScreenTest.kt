package com.cyvilio.android

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.product
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The quotes and service-order screens run as a user runs them: MainActivity against the stand-in cloud. */
@RunWith(AndroidJUnit4::class)
class QuotesScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /** The activity's own view model (the one MeuPdvRoot shows). */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Waits for [done] while the main looper runs the view model's jobs. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); done() }

    /** A repository call run off the main thread while the main looper turns, as AppScreen.openShop pushes products. */
    private fun <T> aside(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun nextIntent(): Intent = shadowOf(compose.activity).nextStartedActivity

    /** Taps the last button of that text, as a dialog's own (a dialog's content neither scrolls nor fits the small test screen). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)

    /** Scrolls the list on top (the dialog's, else the screen's) to a node of that text: the test screen is small. */
    private fun reveal(text: String) = compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    /** Types into the field of that label in the dialog on top, replacing what it holds. */
    private fun fill(label: String, value: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(label) and hasSetTextAction())
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    /** The last field of that label: the one of the dialog on top when the screen behind has one too. */
    private fun typeLast(label: String, value: String) =
        compose.onAllNodes(hasText(label) and hasSetTextAction()).onLast().performTextInput(value)

    @Test
    fun saveTheCartAsAQuoteThenSubmitReopenApprovePublishShareCopyChargeAndCancel() {
        app.openShop(products = listOf(product("789100", price = 12.5)))
        until { vm.ui.value.products.isNotEmpty() }
        // The scanner entry fills the cart.
        vm.addScannedCode("789100")
        vm.addScannedCode("789100")
        app.press("Orçamentos")
        tap("Salvar carrinho como orçamento")
        app.shown("${quoteMoney(2500)} · nenhuma venda será registrada")
        tap("Rascunho")
        tap("Salvar rascunho")
        until { vm.ui.value.quotes.isNotEmpty() }
        val number = vm.ui.value.quotes.single().number
        assertTrue(vm.cart.value.isEmpty())

        app.press("Enviar para análise")
        app.shown("Pendente · aguardando aprovação")
        app.press("Voltar para edição")
        app.shown("$number: Rascunho.")
        app.press("Enviar para análise")
        app.shown("Pendente · aguardando aprovação")
        app.press("Aprovar/cobrar")
        app.shown("Aprovado · pronto para cobrar")
        app.shown("Cadastro salvo.")

        // Every save publishes the PDF; the stand-in serves the public link and the PDF.
        val quote = vm.ui.value.quotes.single()
        assertEquals("approved", quote.status)
        assertEquals(quote.id, JSONObject(URL(quote.publicUrl).readText()).getJSONObject("quote").getString("id"))
        assertEquals("%PDF", URL(quote.downloadUrl).openStream().use { String(it.readNBytes(4)) })
        app.press("Abrir link")
        assertEquals(quote.publicUrl, nextIntent().dataString)
        app.press("Enviar")
        assertEquals("application/pdf", nextIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // The test phone has no Downloads provider: Robolectric records the insert, and the PDF goes to this stream.
        val downloaded = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).run {
            setNextDatabaseIdForInserts(0)
            registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), downloaded)
        }
        app.press("Salvar PDF")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        app.shown("PDF salvo em Download/$number.pdf")
        assertEquals("%PDF", String(downloaded.toByteArray().copyOf(4)))
        app.press("Imprimir")
        app.shown("PDF impresso pelo celular.")
        app.press("Copiar texto comercial")
        app.shown("Texto comercial copiado pelo celular.")
        val copied = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.startsWith("Orçamento $number · Orçamento") && "Total ${mobileMoney(2500)}" in copied)

        // Charged at the POS: the cart holds the quote's lines and the app leaves the quotes screen for "pos".
        app.press("Abrir na aba Venda")
        until { vm.ui.value.activeQuoteCheckoutId == quote.id }
        app.gone("Rascunhos e pendentes", substring = true)
        assertEquals(listOf("p-789100" to 2.0), vm.cart.value.map { it.product.id to it.quantity })
        // Emptied at the POS, the cart no longer charges the quote: the next sale there is one of its own.
        compose.runOnUiThread { vm.update("p-789100", 0) }
        until { vm.ui.value.activeQuoteCheckoutId == "" }

        // The approval booked the quote's total as a receivable.
        compose.onNodeWithContentDescription("Atualizar").performClick()
        until { vm.ui.value.financeEntries.any { it.title == "Orçamento $number" } }
        vm.ui.value.financeEntries.single { it.title == "Orçamento $number" }.let { assertTrue(it.isReceivable); assertEquals(2500L, it.amountCents) }

        app.press("Orçamentos")
        app.press("Cancelar orçamento")
        app.shown("Cancelar $number?")
        tap("Cancelar orçamento")
        app.gone("Aprovado · pronto para cobrar")
        app.press("Concluídos")
        app.shown("Cancelado")
        assertEquals("cancelled", vm.ui.value.quotes.single().status)
    }

    @Test
    fun createAServiceOrderWithDeviceAndPartsSearchEditSaveAndChargeIt() {
        app.openShop(module = "Assistência técnica", products = listOf(product("789300", price = 80.0)))
        val repository = StubCloud.repository()
        aside { repository.mutateBusiness("customer", payload = JSONObject().put("id", "").put("name", "Ana Cliente").put("phone", "11977776666")) }
        compose.onNodeWithContentDescription("Atualizar").performClick()
        until { vm.ui.value.customers.isNotEmpty() && vm.ui.value.products.isNotEmpty() }

        app.press("Assistência")
        app.press("Novo atendimento")
        app.press("Selecionar cliente cadastrado")
        typeLast("Buscar", "ana")
        app.press("Ana Cliente")
        fill("Tipo de aparelho", "Celular")
        fill("Modelo", "G8")
        fill("Número de série", "SN-4410")
        fill("Defeito informado", "Tela quebrada")
        app.press("Adicionar item")
        typeLast("Buscar", "789300")
        app.press("Produto 789300")
        tap("Concluir")
        // A quantity that cannot be read blocks saving; a fractional one in UN is refused on save.
        fill("Quantidade", "dois")
        compose.onNode(hasText("Salvar") and hasClickAction()).assertIsNotEnabled()
        fill("Quantidade", "1,5")
        tap("Salvar")
        app.shown("Confira as quantidades dos itens.")
        fill("Quantidade", "2")
        reveal("Total ${mobileMoney(16000)}")
        tap("Salvar")
        app.gone("Ordem de serviço")
        val number = vm.ui.value.serviceOrders.single().number
        app.shown("Ordem $number salva.")

        typeLast("Buscar", "sn-4410")
        reveal(number)
        compose.onAllNodes(hasText("Buscar") and hasSetTextAction()).onLast().performTextReplacement("Outro aparelho")
        reveal("Nenhuma ordem de serviço encontrada.")
        compose.onAllNodes(hasText("Buscar") and hasSetTextAction()).onLast().performTextReplacement("")

        reveal(number)
        app.press(number)
        reveal("Em reparo")
        tap("Em reparo")
        fill("Diagnóstico", "Troca do display")
        tap("Salvar")
        app.gone("Ordem de serviço")
        val saved = vm.ui.value.serviceOrders.single().data
        assertEquals("repair", saved.getString("status"))
        assertEquals("Troca do display", saved.getString("diagnosis"))
        assertEquals("Ana Cliente", saved.getString("customerName"))
        assertEquals(2, saved.getJSONArray("events").length())

        // Charged at the POS: the cart holds the order's lines and the app leaves the service screen.
        reveal(number)
        app.press(number)
        tap("Cobrar")
        app.gone("Novo atendimento")
        assertEquals(listOf("p-789300" to 2.0), vm.cart.value.map { it.product.id to it.quantity })
    }
}
