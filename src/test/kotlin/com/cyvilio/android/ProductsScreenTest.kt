/*
 * Drives the products area of MainActivity through its Compose UI, with catalogue data placed by
 * StubCloud before each screen opens. Each test first calls openProductsWith, which fills the
 * shop, binds the repository field and waits for the products screen. Repository reads and writes
 * go through background, and the main looper keeps turning while they run. The tests then check
 * what the UI shows against what the repository or the written files hold.
 */
package com.cyvilio.android

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.StubCloud.sellCash
import com.cyvilio.android.data.MeuPdvRepository
import java.io.File
import java.net.URL
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.first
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

/** The products screen with categories and the purchase list, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProductsScreenTest {
    companion object {
        /**
         * Reads StubCloud.server once before any test of the class, so whatever its first access
         * sets up is ready before the rule launches an activity.
         */
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)
    /**
     * Assigned only in openProductsWith, so a test that reads it before opening the screen gets
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: MeuPdvRepository

    /**
     * Replaces the field's whole text rather than appending, so a field that already holds a value
     * ends up with exactly the given value.
     */
    private fun replace(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /**
     * A repository call off the main thread while the main looper turns: the view model's jobs, the catalogue
     * refresh after unlocking among them (it holds the catalogue lock), resume there.
     */
    private fun <T> background(block: suspend () -> T): T {
        // Runs on a pool thread; runBlocking lets the suspend block run there to completion.
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        // Each poll drains the main looper so main-thread work the block waits on can finish;
        // without it the future could stay pending until the 30-second timeout.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); result.isDone }
        // A failed block comes back here as an ExecutionException wrapping its error.
        return result.get()
    }

    private fun openProductsWith(vararg products: JSONObject) {
        app.openShop(products = products.toList())
        // Taken after openShop, so it sees the company and products that call set up.
        repository = StubCloud.repository()
        app.shown("Produtos")
        app.press("Produtos")
        // The "Novo produto" button showing is the sign that the products screen has replaced the
        // home screen.
        app.shown("Novo produto")
    }

    /** Waits until the catalogue list holds [text], scrolled into view as a user scrolls to it. */
    private fun listed(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        // Scrolling to a missing node throws, and runCatching turns that into a retry until the
        // 15-second limit.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /**
     * Each code becomes StubCloud.product(code); with no codes the catalogue starts empty.
     */
    private fun openProducts(vararg codes: String) = openProductsWith(*codes.map { StubCloud.product(it) }.toTypedArray())

    @Test
    fun createAProductWithAVariantSellItEditItsPriceAndRefuseABlankName() {
        openProducts()
        app.press("Novo produto")
        // Saving with the name blank must show the validation message instead of leaving the form.
        app.press("Salvar produto")
        app.shown("Informe o nome do produto.")

        app.type("Nome", "Camiseta")
        replace("Preço de venda (R$)", "39,90")
        app.type("Quantidade em estoque", "5")
        app.press("Adicionar variação")
        app.type("Variação 1", "Azul M")
        app.type("Código da variação 1", "7890001")
        app.type("Preço da variação 1", "42,00")
        app.press("Salvar produto")
        app.gone("Salvar produto")
        listed("39,90 · Estoque 5 UN", substring = true)

        // The blank barcode became the server's internal code.
        val saved = background { repository.products("Camiseta").first() }.single()
        // The saved barcode must be 13 digits with a leading 2.
        assertTrue(saved.barcode, saved.barcode.matches(Regex("2\\d{12}")))

        listed("Camiseta")
        app.press("Camiseta")
        app.shown("Editar produto")
        replace("Preço de venda (R$)", "45,00")
        app.press("Salvar produto")
        app.gone("Salvar produto")
        listed("45,00 · Estoque 5 UN", substring = true)
        // "45,00" in the form is stored as 4500 cents.
        assertEquals(4500L, background { repository.findProductByCode(saved.barcode) }!!.priceCents)

        // Sold at the point of sale, its variant at the variant's own price.
        app.press("PDV")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Camiseta"))
        app.press("Camiseta")
        // The variant button carries the variant's price of 4200 cents, not the product's 4500.
        app.press("Azul M · ${money(4200)}")
        app.shown("1 item(ns) · ${money(4200)}")
    }

    @Test
    fun findByCodeForEditingAdjustTheStockAndSeeTheMovementHistory() {
        openProducts("111")
        app.type("Código para editar", "999")
        app.press("Abrir cadastro")
        // Code 999 matches no product, so the lookup fails and the form stays closed.
        app.shown("Produto não encontrado")

        replace("Código para editar", "111")
        app.press("Abrir cadastro")
        app.shown("Editar produto")
        app.shown("Cadastro localizado • 111")
        replace("Estoque atual", "25")
        app.type("Estoque mínimo", "3")
        app.press("Salvar estoque")
        listed("5,00 · Estoque 25 UN", substring = true)
        val adjusted = background { repository.findEditableProductByCode("111") }!!
        // The minimum stock is read from the product's raw JSON; the delta of 0 demands exactly
        // 3.0.
        assertEquals(3.0, JSONObject(adjusted.rawJson).getDouble("minStock"), 0.0)

        // Sells 2 of the 25 units, so the movement summary shows one sale of 2 UN.
        background { repository.sellCash(adjusted, 2.0) }
        listed("Movimentações")
        app.press("Movimentações")
        listed("Venda 000001 · approved")
        listed("1 venda(s) · 2 UN")
    }

    @Test
    fun twoProductsDeactivatedInBulkAndAClerkMayNotDelete() {
        openProducts("201", "202")
        app.press("Selecionar")
        app.press("Desativar")
        // With nothing selected the bulk action is refused with a message.
        app.shown("Selecione ao menos um produto.")

        listed("Produto 201")
        app.press("Produto 201")
        listed("Produto 202")
        app.press("Produto 202")
        app.shown("2 selecionado(s)")
        app.press("Desativar")
        app.shown("Produtos sincronizados.")
        listed("Inativo", substring = true)
        // The search for "Produto 20" coming back empty shows that deactivated products no longer
        // appear in the repository's list.
        assertTrue(background { repository.products("Produto 20").first() }.isEmpty())

        // A clerk who may edit products but not delete them.
        background {
            repository.saveEmployee(JSONObject().put("name", "Caixa").put("role", "operator")
                .put("permissions", JSONArray().put("products.edit")).put("pin", "5678"), "1234")
        }
        // Locks the app so that unlocking with PIN 5678 starts a session as the new operator.
        compose.onNodeWithContentDescription("Bloquear").performClick()
        app.unlock("5678")
        app.shown("Produtos")
        app.press("Produtos")
        app.press("Selecionar")
        listed("Produto 201")
        app.press("Produto 201")
        app.press("Excluir")
        // That operator's permissions hold only products.edit, so deleting is refused.
        app.shown("Seu operador não possui permissão para esta ação.")
    }

    @Test
    fun aCategoryCreatedAndRenamedAndAPurchaseAddedAndMarkedBought() {
        openProducts("301")
        app.press("Categorias")
        app.type("Nome da categoria", "Bebidas")
        app.press("Salvar categoria")
        app.shown("Cadastro salvo.")
        app.press("Bebidas")
        replace("Nome da categoria", "Bebidas geladas")
        app.press("Salvar categoria")
        app.shown("Bebidas geladas")

        app.press("Compras")
        app.type("Produto a comprar", "Produto 301")
        app.press("Produto 301 · custo ${money(0)}")
        replace("Quantidade a comprar", "6")
        app.press("Adicionar à lista")
        app.shown("6 · custo ${money(0)} · Aberto")
        app.press("Marcar comprado")
        app.shown("6 · custo ${money(0)} · Comprado")

        // What the stand-in kept comes back the same after a full refresh.
        compose.onNodeWithContentDescription("Atualizar").performClick()
        app.press("Categorias")
        app.shown("Bebidas geladas")
        app.gone("Bebidas")
        app.press("Compras")
        app.shown("6 · custo ${money(0)} · Comprado")
        // After the refresh, "Produto 301" must appear exactly once, not doubled by the reload.
        assertEquals(1, compose.onAllNodes(hasText("Produto 301", substring = false)).fetchSemanticsNodes().size)
    }

    @Test
    fun aPhotoPickedFromTheImageLibraryIsSavedWithTheProduct() {
        // Starts with byte 0x89 and the letters PNG, followed by three data bytes.
        val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        openProductsWith(StubCloud.product("402").put("name", "Café torrado 500g")
            .put("imageBase64", Base64.encodeToString(photo, Base64.NO_WRAP)).put("imageMime", "image/png"),
            StubCloud.product("403").put("name", "Sabão em pó").put("imageBase64", Base64.encodeToString(photo + 4.toByte(), Base64.NO_WRAP)))
        app.press("Novo produto")
        app.type("Nome", "Café torrado")
        app.press("Buscar foto na biblioteca")
        app.shown("Café torrado 500g")
        // The search's text reaches the library: the soap's photo is not offered.
        assertEquals(1, compose.onAllNodes(hasText("Usar") and hasClickAction()).fetchSemanticsNodes().size)
        app.press("Usar")
        app.shown("Foto da biblioteca: Café torrado 500g")
        app.press("Salvar produto")
        app.shown("Produtos sincronizados.", substring = true)

        val saved = background { repository.products("Café torrado").first() }.single { it.name == "Café torrado" }
        assertTrue(saved.imageUrl, saved.imageUrl.contains("/media/"))
        // The bytes served from the image URL must match the picked photo byte for byte.
        assertTrue(background { URL(saved.imageUrl).readBytes() }.contentEquals(photo))
    }

    @Test
    fun theCodeSheetPdfIsWrittenWithItsPagesSharedAndPrinted() {
        // Makes 14 products with codes 510 to 523; the first 12 are in Bebidas and the last 2 in
        // Limpeza.
        openProductsWith(*Array(14) { StubCloud.product("5${it + 10}").put("category", if (it < 12) "Bebidas" else "Limpeza") })
        app.press("Lista de códigos")
        app.press("Compartilhar PDF")
        app.shown("PDF pronto para enviar.")

        // ISO_8859_1 maps each byte to one char, so the regexes run over the raw PDF bytes.
        val pdf = File(compose.activity.cacheDir, "receipts/Lista-codigos-Todas-categorias.pdf").readBytes().toString(Charsets.ISO_8859_1)
        // The lookahead leaves out "/Type /Pages", so only page objects are counted: 2 pages.
        assertEquals(2, Regex("/Type /Page\\b(?!s)").findAll(pdf).count())
        // A category header (10 points high) sits below the cards of the row above it (a card ends 88 points under
        // its product name's baseline).
        val drawn = Regex("BT /F1 [\\d.]+ Tf [\\d.]+ ([\\d.-]+) Td \\((.*)\\) Tj ET").findAll(pdf.substringAfterLast("/Type /Page "))
            .map { 842 - it.groupValues[1].toFloat() to it.groupValues[2] }.toList()
        // Text positions come from the last page only; 842 minus the PDF y turns the bottom-up
        // coordinate into distance from the top of the page.
        val header = drawn.single { it.second == "LIMPEZA" }.first
        // Takes the lowest product name above the LIMPEZA header.
        val rowAbove = drawn.filter { it.second.startsWith("Produto ") && it.first < header }.maxOf { it.first }
        // With the header at 400, the names above must sit above 302, since 400 - 10 > 302 + 88
        // fails at 302.
        assertTrue("header at $header, names above at $rowAbove", header - 10 > rowAbove + 88)
        // The category cut by the page break has its header again at the top of the page, above its cards' one row.
        val continued = drawn.filter { it.second.startsWith("Produto ") && it.first < header }.map { it.first }.distinct()
        // All the Bebidas names before the LIMPEZA header share one y, so they form a single row.
        assertEquals(1, continued.size)
        // BEBIDAS has a smaller distance from the top than that row, so it is drawn above it on
        // this page.
        assertTrue(drawn.single { it.second == "BEBIDAS" }.first < continued.single())
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyvilio.android.files", stream.authority)

        app.press("Imprimir")
        // Printing closes the sheet, so its share button is gone.
        app.gone("Compartilhar PDF")
    }
}
