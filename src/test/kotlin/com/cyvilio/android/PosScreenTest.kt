/*
 * Runs the POS catalogue and cart through MainActivity as a user does, on a screen 640dp tall. tap
 * scrolls the product grid or cart to a label before pressing it. click takes the last clickable
 * node with a label, since the same text can appear more than once. scan opens the reader field,
 * types a code and submits it with Enter. The first test follows how the cart total changes across
 * grid taps, quantity buttons, variants, scans and a weighed product. The second covers
 * categories, package sale, stock display, line edits, the sale customer, and a service order
 * loaded into the cart.
 */
package com.cyvilio.android

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config

/** The point of sale as a user runs it: catalogue, cart, variants, quantities and the barcode reader. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h640dp")
@OptIn(ExperimentalTestApi::class)
class PosScreenTest {
    companion object {
        /**
         * Reading StubCloud.server before the first test runs its initialization, so it exists
         * before the rule launches the activity.
         */
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /**
     * Each variant carries 4 in stock, and its price replaces the product's own price when that
     * variant is picked.
     */
    private fun variant(id: String, name: String, price: Double) = JSONObject().put("id", id).put("name", name).put("price", price).put("stock", 4)

    /** Taps an item of the product grid or the cart list, scrolled into view first. */
    private fun tap(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        app.press(text)
    }

    /** Presses a button that sits outside any scrolling container (the POS's bottom bar, below the navigation chips). */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    private fun scan(code: String) {
        // The reader's field is opened from its icon, and Enter submits the typed code the way a
        // Bluetooth or USB reader would end its input.
        compose.onNodeWithContentDescription("Leitor de código").performClick()
        app.type("Leitor Bluetooth/USB ou digitação", code)
        compose.onNodeWithText("Leitor Bluetooth/USB ou digitação").performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun sellFromTheCatalogWithAVariantTheReaderAndAKgProduct() {
        val shirt = StubCloud.product("300", 30.0).put("name", "Camiseta")
            .put("variants", JSONArray().put(variant("v-p", "P", 30.0)).put(variant("v-g", "G", 35.0)))
        val cheese = StubCloud.product("400", 40.0).put("name", "Queijo").put("unit", "KG")
        app.openShop(products = listOf(StubCloud.product("100", 5.0), StubCloud.product("200", 7.5), shirt, cheese))
        app.press("PDV")

        tap("Produto 100")
        tap("Produto 200")
        // Two lines: 5,00 + 7,50 = 12,50.
        app.shown("2 item(ns) · ${money(1250)}")
        click("Carrinho")
        // The first "+" in the cart belongs to Produto 100, which goes to 2 units: 12,50 + 5,00 =
        // 17,50.
        compose.onAllNodes(hasText("+") and hasClickAction())[0].performScrollTo().performClick()
        app.shown("2 UN")
        app.shown("2 item(ns) · ${money(1750)}")

        click("Produtos")
        tap("Camiseta")
        // Picking variant G adds a third line at 35,00, making 52,50.
        app.press("G · ${money(3500)}")
        app.shown("3 item(ns) · ${money(5250)}")

        scan("100")
        app.shown("Produto 100 adicionado.")
        // The scanned code adds to Produto 100's existing line, so the count stays at 3 lines and
        // the total rises by 5,00 to 57,50.
        app.shown("3 item(ns) · ${money(5750)}")
        scan("999")
        app.shown("Produto não localizado neste caixa.")
        app.press("Ver carrinho")
        // That line is now at 3 units after the plus button and the scan.
        app.shown("3 UN")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Camiseta · G"))

        click("Produtos")
        // The search filters the grid by name, so "quei" hides every product except the cheese.
        compose.onNodeWithText("Buscar produto").performTextInput("quei")
        app.gone("Produto 200")
        tap("Queijo")
        app.type("Quantidade (KG)", "0,5")
        // Half a kilo at 40,00/kg adds a fourth line of 20,00, making 77,50.
        app.press("Adicionar")
        app.shown("4 item(ns) · ${money(7750)}")
    }

    @Test
    fun categoriesPackagesStockCartEditsAndTheSaleCustomer() {
        // The soda is sold one unit at a time or as a pack of 6 ("FD") for 27,00.
        val soda = StubCloud.product("300", 5.0).put("name", "Refrigerante").put("category", "Bebidas").put("fraction_sale_enabled", true)
            .put("package_unit", "UN").put("sale_package_unit", "FD").put("package_quantity", 6).put("sale_package_price", 27.0)
        app.openShop(products = listOf(StubCloud.product("100", 5.0).put("category", "Bebidas"), StubCloud.product("200", 7.5).put("category", "Mercearia"),
            soda, StubCloud.product("500", 9.0, stock = 0.0)))
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.runOnUiThread { vm.saveContact("customer", null, "Maria Cliente", "", "11988887777", "", CustomerAddress168()) {} }
        // saveContact posts its result to the main looper, so each wait pass idles it before
        // checking for the customer.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.ui.value.customers.any { it.name == "Maria Cliente" } }
        app.press("PDV")
        compose.onNodeWithContentDescription("Atualizar produtos").performClick()
        app.shown("Catálogo atualizado em", substring = true)

        // The category chip shows its product count, and selecting it hides products from other
        // categories.
        app.press("Mercearia (1)")
        app.gone("Produto 100")
        tap("Produto 200")
        app.press("Todas")
        tap("Produto 100")
        tap("Refrigerante")
        app.press("FD · ${money(2700)}")
        app.press("Adicionar")
        // 7,50 + 5,00 + one pack at 27,00 = 39,50, on three lines.
        app.shown("3 item(ns) · ${money(3950)}")

        // Without negative stock a product with none is shown as such.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Produto 500"))
        app.shown("Estoque: 0 UN")
        // The same methods are kept and false is passed; from then on the zero-stock product is
        // shown as out of stock.
        compose.runOnUiThread { vm.saveCheckoutSettings(vm.ui.value.paymentMethods, false, vm.ui.value.paymentMethods.map { it.id }.toSet(), emptySet()) }
        app.shown("Sem estoque")

        click("Carrinho")
        // The first "1 UN" line is Produto 200, which was added first; 3 units at 6,00 make 18,00,
        // so 18,00 + 5,00 + 27,00 = 50,00.
        compose.onAllNodes(hasText("1 UN") and hasClickAction())[0].performClick()
        compose.onNodeWithText("Quantidade").performTextReplacement("3")
        compose.onNodeWithText("Preço unitário (R$)").performTextReplacement("6,00")
        app.press("Salvar")
        app.shown("3 item(ns) · ${money(5000)}")
        // One unit fewer on that line: 2 × 6,00 = 12,00, so the total becomes 44,00.
        compose.onAllNodes(hasText("-") and hasClickAction())[0].performClick()
        app.shown("2 UN")
        app.shown("3 item(ns) · ${money(4400)}")

        click("Escolher cliente")
        app.type("Buscar cliente", "maria")
        app.press("Maria Cliente")
        app.press("Fechar")
        app.shown("Cliente: Maria Cliente")
        compose.onNodeWithContentDescription("Remover Produto 200").performClick()
        compose.onNodeWithContentDescription("Remover Produto 100").performClick()
        compose.onNodeWithContentDescription("Remover Refrigerante · FD").performClick()
        // Once every line is removed, the chosen customer is cleared along with the cart.
        app.shown("Cliente: não informado")

        // A service order charged at the POS brings its lines and customer.
        val line = MobileQuoteLine(vm.ui.value.products.first { it.barcode == "100" }, 2.0)
        val order = JSONObject().put("id", "os-1").put("customerName", "João Balcão").put("items", JSONArray().put(line.toJson()))
        // The order's 2 units of Produto 100 and its customer name fill the emptied cart.
        compose.runOnUiThread { vm.prepareServiceCharge(MobileServiceOrder(order.toString())) {} }
        app.shown("Cliente: João Balcão")
        app.shown("2 UN")
    }
}
