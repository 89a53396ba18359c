package com.cyvilio.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app as a user starts it: MainActivity, its view model and root screen, against the stand-in cloud. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { StubCloud.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppScreen(compose)

    @Test
    fun registerSetTheOwnerPinUnlockAndReachTheHomeNavigation() {
        app.registerWithOwnerPin("2468")
        app.unlock("2468")

        app.shown("Olá", substring = true)
        app.shown("Loja da Tela")
        app.shown("Orçamentos")
        app.shown("Financeiro")
        compose.onNodeWithContentDescription("Bloquear").performClick()
        app.shown("PIN do operador")
    }

    @Test
    fun logInToASecondCompanyFromThePinStageAndSwitchBackFromTheSavedAccounts() {
        val first = app.registerWithOwnerPin("2468")
        val second = BackOfficeScreenTest.Partner("Loja Dois")

        app.shown("Loja da Tela")
        app.press("Entrar em outra empresa")
        app.type("E-mail", second.email)
        app.type("Senha", StubCloud.PASSWORD)
        app.press("Entrar")
        app.shown("Celular autorizado. Digite o PIN do operador.")
        app.shown("Loja Dois")
        app.unlock("4321")
        app.shown("Olá, Gerente")
        // The bootstrap's navigation: locked before it ends, its answer would name this company again.
        app.shown("Orçamentos")

        compose.onNodeWithContentDescription("Bloquear").performClick()
        app.press("Loja da Tela · $first")
        app.shown("Empresa trocada. Digite o PIN do operador.")
        app.shown("Loja da Tela")
        app.unlock("2468")
        app.shown("Olá, Dona")
    }

    @Test
    fun aBlockedSubscriptionShowsBillingWithThePlansAndTheOpenInvoice() {
        val email = app.registerWithOwnerPin("1357")
        StubCloud.server.expireTrial(email)
        app.unlock("1357")

        app.shown("Assinatura bloqueada")
        app.shown("Assinar Essencial", substring = true)
        app.press("Pagar fatura")
        app.shown("Fatura: pending")

        // Play Billing finds no billing on this device: the plan purchase ends in the error PlayBillingManager
        // reports, and the subscription stays blocked.
        app.press("Assinar Essencial · R$ 49,90/mês")
        app.shown("Service connection is disconnected.")
        app.shown("Assinatura bloqueada")
    }
}
