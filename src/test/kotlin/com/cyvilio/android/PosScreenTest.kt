package com.cyvilio.android

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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

/** The point of sale as a user runs it: catalogue, cart, variants, quantities and the barcode reader. */
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalTestApi::class)
class PosScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    private fun variant(id: String, name: String, price: Double) = JSONObject().put("id", id).put("name", name).put("price", price).put("stock", 4)

    /** Taps an item of the product grid or the cart list, scrolled into view first. */
    private fun tap(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        app.press(text)
    }

    /** Presses a button that sits outside any scrolling container (the POS's bottom bar). */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun scan(code: String) {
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
        app.shown("2 item(ns) · ${money(1250)}")
        click("Carrinho")
        compose.onAllNodes(hasText("+") and hasClickAction())[0].performScrollTo().performClick()
        app.shown("2 UN")
        app.shown("2 item(ns) · ${money(1750)}")

        click("Produtos")
        tap("Camiseta")
        app.press("G · ${money(3500)}")
        app.shown("3 item(ns) · ${money(5250)}")

        scan("100")
        app.shown("Produto 100 adicionado.")
        app.shown("3 item(ns) · ${money(5750)}")
        scan("999")
        app.shown("Produto não localizado neste caixa.")
        app.press("Ver carrinho")
        app.shown("3 UN")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Camiseta · G"))

        click("Produtos")
        compose.onNodeWithText("Buscar produto").performTextInput("quei")
        app.gone("Produto 200")
        tap("Queijo")
        app.type("Quantidade (KG)", "0,5")
        app.press("Adicionar")
        app.shown("4 item(ns) · ${money(7750)}")
    }
}
