package com.cyvilio.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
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
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The sales history and the restaurant's tables as a user runs them. */
@RunWith(AndroidJUnit4::class)
class SalesTablesScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    /** Presses a button that sits outside any scrolling container. */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** At the POS: the register opened and Produto 100 put twice in the cart (R$ 10,00). */
    private fun twoInTheCart() {
        app.press("PDV")
        click("Abrir caixa")
        app.type("Valor de abertura (R$)", "0")
        app.press("Confirmar abertura")
        app.shown("Caixa aberto")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Produto 100"))
        app.press("Produto 100")
        app.press("Produto 100")
    }

    /** On the payment step of R$ 10,00: paid in cash, the amount received confirmed, the receipt closed. */
    private fun payInCash() {
        app.shown("Total: ${money(1000)}")
        app.press("Dinheiro")
        app.press("Continuar")
        compose.onNode(isToggleable()).performClick()
        click("Recebi e confirmei")
        app.shown("Venda 000001")
        app.press("Nova venda")
    }

    /** Presses an action on the card of [table], scrolled into view in the grid. */
    private fun onTable(table: String, action: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(table))
        // By its click action: the status chips sit in a sideways-scrolling row that performScrollTo leaves out of view.
        compose.onNode(hasText(action) and hasClickAction() and hasAnyAncestor(hasAnyChild(hasText(table)))).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aSaleSeenInTheHistoryReprintedAndCancelledWithTheAdminPin() {
        app.openShop(products = listOf(StubCloud.product("100", 5.0)))
        twoInTheCart()
        click("Cobrar")
        payInCash()
        // This device becomes the company's Host, the print target a reprint goes to.
        app.repository { claimHost() }
        app.press("Vendas")
        compose.onNodeWithContentDescription("Atualizar vendas").performClick()
        app.shown("Venda 000001")
        app.press("Venda 000001")
        app.shown("2 UN × Produto 100 · ${money(1000)}")
        app.shown("Pagamento: Dinheiro")
        app.shown("Situação: Concluída")

        app.press("Reimprimir")
        app.shown("Escolha o caixa Windows que vai imprimir.")
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        app.press(vm.ui.value.printTargets.single().name)
        app.press("Reimprimir")
        app.shown("Comprovante reimpresso por", substring = true)

        app.type("Motivo do cancelamento", "Cliente desistiu")
        app.type("PIN administrativo", "9999")
        app.press("Confirmar cancelamento")
        app.shown("PIN administrativo não reconhecido.")
        compose.onNodeWithText("PIN administrativo").performTextReplacement("1234")
        app.press("Confirmar cancelamento")
        app.shown("Venda 000001 cancelada; estoque devolvido.")
        app.shown("Situação: Cancelada")
        app.gone("Confirmar cancelamento")
    }

    @Test
    fun restaurantTablesCreatedRenamedOrderedChargedInCashAndCancelled() {
        app.openShop(module = "Restaurante", products = listOf(StubCloud.product("100", 5.0)))
        app.repository { claimHost() }
        compose.onNodeWithContentDescription("Atualizar").performClick()
        app.press("Mesas")
        app.shown("Nenhuma mesa cadastrada.")
        click("Criar mesas")
        compose.onNodeWithText("Quantidade de mesas").performTextReplacement("2")
        app.press("Criar")
        app.shown("2 mesa(s) criada(s) e sincronizada(s).")
        app.shown("Mesa 01")

        onTable("Mesa 02", "Renomear")
        compose.onNodeWithText("Nome da mesa").performTextReplacement("  Varanda  ")
        app.press("Salvar nome")
        app.shown("Mesa renomeada para Varanda e sincronizada.")

        // The order is the cart's items, added at the POS.
        twoInTheCart()
        app.press("Mesas")
        onTable("Varanda", "Pedido")
        app.shown("2 UN × Produto 100 · ${money(1000)}")
        app.type("Nome do cliente", "Ana")
        app.type("Observações", "Sem gelo")
        app.press("Enviar pedido")
        app.shown("Pedido enviado para Varanda.")
        app.shown("1 item(ns) · ${money(1000)}")
        app.shown("Situação: Ocupada")
        onTable("Varanda", "Imprimir conferência")
        app.shown("Conferência enviada por", substring = true)

        // The bill through the payment step; the server closes the table and frees it.
        onTable("Varanda", "Cobrar")
        payInCash()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Varanda"))
        app.gone("Situação: Ocupada")
        app.gone("1 item(ns) · ${money(1000)}")

        onTable("Mesa 01", "Reservada")
        app.shown("Situação: Reservada")
        onTable("Mesa 01", "Cancelar mesa")
        app.type("Motivo do cancelamento", "Reserva desmarcada")
        app.type("PIN administrativo", "1234")
        app.press("Confirmar cancelamento")
        app.shown("Mesa 01 cancelada.")
        app.gone("Situação: Reservada")
    }
}
