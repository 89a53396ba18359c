package com.cyvilio.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.UUID

/** The app as a user starts it: MainActivity, its view model and root screen, against the stand-in cloud. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(value)

    private fun press(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Registers a company through the account stage and creates its owner PIN; returns the e-mail. */
    private fun registerWithOwnerPin(pin: String): String {
        StubCloud.repository()
        val email = "tela-${UUID.randomUUID()}@loja.test"
        press("Criar conta")
        type("Empresa", "Loja da Tela")
        type("Seu nome", "Dona")
        type("E-mail", email)
        type("Senha", StubCloud.PASSWORD)
        shown(" · ", substring = true)
        compose.onAllNodes(hasText(" · ", substring = true) and hasClickAction())[0].performScrollTo().performClick()
        press("Criar conta")

        shown("PIN do operador")
        press("Atualizar acesso")
        shown("Criar o primeiro PIN do proprietário")
        type("Senha da conta", StubCloud.PASSWORD)
        type("Novo PIN (4 a 8 números)", pin)
        type("Confirme o PIN", pin)
        press("Criar PIN")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Criar PIN")).fetchSemanticsNodes().isEmpty() }
        return email
    }

    private fun unlock(pin: String) {
        type("PIN", pin)
        press("Entrar")
    }

    @Test
    fun registerSetTheOwnerPinUnlockAndReachTheHomeNavigation() {
        registerWithOwnerPin("2468")
        unlock("2468")

        shown("Olá", substring = true)
        shown("Loja da Tela")
        shown("Orçamentos")
        shown("Financeiro")
        compose.onNodeWithContentDescription("Bloquear").performClick()
        shown("PIN do operador")
    }

    @Test
    fun aBlockedSubscriptionShowsBillingWithThePlansAndTheOpenInvoice() {
        val email = registerWithOwnerPin("1357")
        StubCloud.server.expireTrial(email)
        unlock("1357")

        shown("Assinatura bloqueada")
        shown("Assinar Essencial", substring = true)
        press("Pagar fatura")
        shown("Fatura: pending")
    }
}
