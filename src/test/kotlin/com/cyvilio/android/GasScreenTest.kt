package com.cyvilio.android

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyvilio.android.data.CartLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Gas orders and deliveries (the "gas" screen of a company of the gas module), through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class GasScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /** A gas company with one P13 at R$ 110,00, a sale of two to a customer with an address, and its orders screen. */
    private fun gasShopWithADeliverySale() {
        app.openShop("1234", "Gás", listOf(StubCloud.product("7891", price = 110.0)))
        // The POS is in the build, its payment step not yet: the sale goes through the repository.
        val repo = StubCloud.repository()
        val customer = CustomerAddress168(street = "Rua das Flores", number = "10", neighborhood = "Centro", city = "Curitiba", state = "PR")
            .writeTo(JSONObject().put("name", "Maria Souza").put("phone", "41999990000"))
        // Off the main thread while its looper runs, as AppScreen.openShop pushes the products.
        val sale = CoroutineScope(Dispatchers.IO).async {
            repo.submitSale(listOf(CartLine(repo.findProductByCode("7891")!!, 2.0)), "cash", "cash", "Dinheiro", customer, "", 1, 30, null, false, null, null, false)
        }
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); sale.isCompleted }
        runBlocking { sale.await() }
        // The entry comes with the bootstrap's navigation.
        app.shown("Entregas")
        app.press("Entregas")
        app.shown("Pedidos e entregas")
    }

    /** Scrolls the orders list to the card with this text, once it is listed. */
    private fun order(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun aDeliverySaleIsListedEditedDispatchedWithANewDriverAndDelivered() {
        gasShopWithADeliverySale()
        app.press("Cadastrar entregador")
        app.type("Nome *", "João Entregas")
        app.type("Placa · opcional", "abc1d23")
        app.press("Salvar entregador")
        order("João Entregas")

        order("Pedido 000001 · Aguardando saída")
        app.press("Pedido 000001 · Aguardando saída")
        app.press("Editar pedido")
        compose.onNodeWithContentDescription("Aumentar").performClick()
        app.press("Salvar")
        app.shown("330,00 · Dinheiro", substring = true)

        // The driver's card, in its row below the fold of the dialog.
        compose.onNode(hasText("Confirmar saída") and hasClickAction()).performScrollTo()
        app.press("ABC1D23")
        app.shown("Entregador: João Entregas")
        app.press("Na entrega")
        app.type("Troco para R$ · opcional", "350")
        app.press("Confirmar saída")
        app.shown("Em rota")
        app.press("Marcar como entregue")
        app.shown("Entregue")
        app.press("Cupom cliente")
        app.shown("PEDIDO PARA ENTREGA", substring = true)
        app.shown("Entregador: João Entregas\n", substring = true)
        app.shown("COBRAR DO CLIENTE", substring = true)
        app.shown("Troco para R$", substring = true)
    }

    @Test
    fun aDeliveryIsCancelledWithTheAdminPinAndAReasonAfterAWrongPinIsRefused() {
        gasShopWithADeliverySale()
        app.press("Novo pedido no PDV")
        app.shown("Buscar produto")
        app.press("Entregas")
        app.type("Nome, telefone ou pedido", "Pedro")
        order("Nenhum pedido neste filtro.")
        compose.onNodeWithText("Nome, telefone ou pedido").performTextClearance()
        app.type("Nome, telefone ou pedido", "99999")

        order("Pedido 000001 · Aguardando saída")
        app.press("Pedido 000001 · Aguardando saída")
        app.press("Cancelar entrega · PIN e motivo")
        app.type("PIN do administrador", "9999")
        app.type("Motivo do cancelamento", "Cliente desistiu")
        app.press("Confirmar cancelamento")
        app.shown("PIN administrativo não reconhecido.")
        compose.onNode(hasText("Entendi") and hasClickAction()).performClick()
        compose.onNodeWithText("PIN do administrador").performTextClearance()
        app.type("PIN do administrador", "1234")
        app.press("Confirmar cancelamento")
        app.shown("Cancelado")
        app.press("Fechar")
        order("Pedido 000001 · Cancelado")
        app.gone("Confirmar cancelamento")
    }
}
