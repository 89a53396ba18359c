/*
 * Runs the gas module's orders and deliveries screen inside MainActivity against StubCloud's
 * server. The shared setup sells two gas cylinders at the POS to a customer who has an address,
 * and that sale becomes order 000001 on the deliveries screen. One test edits that order, assigns
 * a newly registered driver, dispatches it and delivers it. The other test shows that cancelling
 * needs the admin PIN and a reason. Controls in the POS's bottom bar are pressed through click,
 * and cards in the orders list are scrolled to through order.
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
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.lifecycle.ViewModelProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Gas orders and deliveries (the "gas" screen of a company of the gas module), through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class GasScreenTest {
    companion object {
        /**
         * Only reads StubCloud.server, so whatever its initialisation does runs before the first
         * test.
         */
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /** A gas company with one P13 at R$ 110,00, two sold at the POS in cash to a customer with an address, and its orders screen. */
    private fun gasShopWithADeliverySale() {
        // A gas-module company with product 7891 priced at 110.
        app.openShop("1234", "Gás", listOf(StubCloud.product("7891", price = 110.0)))
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        val address = CustomerAddress168(street = "Rua das Flores", number = "10", neighborhood = "Centro", city = "Curitiba", state = "PR")
        // The customer is saved through the ViewModel on the UI thread, and the test then waits
        // until the customer list holds her.
        compose.runOnUiThread { vm.saveContact("customer", null, "Maria Souza", "", "41999990000", "", address) {} }
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.ui.value.customers.any { it.name == "Maria Souza" } }
        app.press("PDV")
        // The cash register is opened with R$ 100 before selling.
        click("Abrir caixa")
        app.type("Valor de abertura (R$)", "100")
        app.press("Confirmar abertura")
        // Scrolls the POS list to the product before each of the two presses: 2 × 110 = 220.
        repeat(2) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Produto 7891"))
            app.press("Produto 7891")
        }
        click("Carrinho")
        click("Escolher cliente")
        app.type("Buscar cliente", "maria")
        app.shown("Maria Souza")
        app.press("Maria Souza")
        app.press("Fechar")
        click("Cobrar")
        app.press("Dinheiro")
        app.press("Continuar")
        // The toggle must be switched on before the cash payment can be confirmed.
        compose.onNode(isToggleable()).performClick()
        click("Recebi e confirmei")
        app.shown("Venda 000001")
        app.press("Nova venda")
        // The entry comes with the bootstrap's navigation.
        app.shown("Entregas")
        app.press("Entregas")
        app.shown("Pedidos e entregas")
    }

    /** Presses a button that sits outside any scrolling container (the POS's bottom bar). */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Scrolls the orders list to the card with this text, once it is listed. */
    private fun order(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun aDeliverySaleIsListedEditedDispatchedWithANewDriverAndDelivered() {
        gasShopWithADeliverySale()
        app.press("Cadastrar entregador")
        app.type("Nome *", "João Entregas")
        // The plate is typed in lowercase and later shown in uppercase as ABC1D23.
        app.type("Placa · opcional", "abc1d23")
        app.press("Salvar entregador")
        order("João Entregas")

        order("Pedido 000001 · Aguardando saída")
        app.press("Pedido 000001 · Aguardando saída")
        app.press("Editar pedido")
        // Increasing the quantity gives three cylinders: 3 × 110 = 330,00.
        compose.onNodeWithContentDescription("Aumentar").performClick()
        app.press("Salvar")
        app.shown("330,00 · Dinheiro", substring = true)

        // The driver's card, in its row below the fold of the dialog.
        compose.onNode(hasText("Confirmar saída") and hasClickAction()).performScrollTo()
        app.press("ABC1D23")
        app.shown("Entregador: João Entregas")
        app.press("Na entrega")
        // The customer will pay with R$ 350, so the driver takes change.
        app.type("Troco para R$ · opcional", "350")
        app.press("Confirmar saída")
        app.shown("Em rota")
        app.press("Marcar como entregue")
        app.shown("Entregue")
        app.press("Cupom cliente")
        app.shown("PEDIDO PARA ENTREGA", substring = true)
        // The newline checks that the driver's line ends right after the name.
        app.shown("Entregador: João Entregas\n", substring = true)
        app.shown("COBRAR DO CLIENTE", substring = true)
        app.shown("Troco para R$", substring = true)
        app.press("Imprimir neste celular")
        // Printing on this phone fails, as AppScreen.printFailed describes.
        app.printFailed()
    }

    @Test
    fun aDeliveryIsCancelledWithTheAdminPinAndAReasonAfterAWrongPinIsRefused() {
        gasShopWithADeliverySale()
        // A new order opens the POS, and the test goes back to the deliveries screen.
        app.press("Novo pedido no PDV")
        app.shown("Buscar produto")
        app.press("Entregas")
        app.type("Nome, telefone ou pedido", "Pedro")
        // A name that matches no order leaves the list empty.
        order("Nenhum pedido neste filtro.")
        compose.onNodeWithText("Nome, telefone ou pedido").performTextClearance()
        // "99999" is found within Maria's phone, 41999990000, so the search matches her order.
        app.type("Nome, telefone ou pedido", "99999")

        order("Pedido 000001 · Aguardando saída")
        app.press("Pedido 000001 · Aguardando saída")
        app.press("Cancelar entrega · PIN e motivo")
        // A wrong PIN is refused, and its message is dismissed before the owner PIN 1234 set by
        // openShop is typed.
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
        // The order stays listed, now as cancelled, and the cancel dialog is closed.
        order("Pedido 000001 · Cancelado")
        app.gone("Confirmar cancelamento")
    }
}
