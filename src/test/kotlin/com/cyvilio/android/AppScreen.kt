package com.cyvilio.android

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.cyvilio.android.data.MeuPdvRepository
import cyvilio.stub.PlayBillingStub
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity's screens as a user does, against the stand-in cloud (StubCloud). */
class AppScreen(val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    // The device's Play Store, which Play Billing binds to when a purchase or restore starts.
    init { PlayBillingStub.register(ApplicationProvider.getApplicationContext()) }

    // Every test gets its own data folder, but FileProvider keeps the first one's shared roots for the whole run:
    // they are read again for this test.
    init { ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear() }

    fun shown(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Printing on this phone fails: AndroidReceiptPrinter's blank UUID stops its initialisation, so the first try in
     * the process ends in PrintSaleReceipt's own message and later ones in the class's initialisation error.
     */
    fun printFailed() = compose.waitUntil(15_000) {
        listOf("Não foi possível imprimir.", "Could not initialize class").any { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Types into the field once it is shown (a dialog may still be opening). */
    fun type(label: String, value: String) {
        shown(label)
        compose.onNodeWithText(label).performScrollTo().performTextInput(value)
    }

    /** Presses the control once it is shown (a screen or dialog may still be loading). */
    fun press(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    /**
     * Registers a company through the account stage (the business module chip given by its label) and creates its
     * owner PIN; returns the e-mail.
     */
    fun registerWithOwnerPin(pin: String, module: String = "Varejo"): String {
        StubCloud.repository()
        val email = "tela-${UUID.randomUUID()}@loja.test"
        press("Criar conta")
        type("Empresa", "Loja da Tela")
        type("Seu nome", "Dona")
        type("E-mail", email)
        type("Senha", StubCloud.PASSWORD)
        shown(" · ", substring = true)
        compose.onAllNodes(hasText(" · ", substring = true) and hasClickAction())[0].performScrollTo().performClick()
        // performScrollTo scrolls only the chip's own row: the page is scrolled to the button below it first.
        compose.onNode(hasText("Criar conta") and hasClickAction()).performScrollTo()
        press(module)
        press("Criar conta")

        shown("PIN do operador")
        press("Atualizar acesso")
        shown("Criar o primeiro PIN do proprietário")
        type("Senha da conta", StubCloud.PASSWORD)
        type("Novo PIN (4 a 8 números)", pin)
        type("Confirme o PIN", pin)
        press("Criar PIN")
        gone("Criar PIN")
        return email
    }

    fun unlock(pin: String) {
        type("PIN", pin)
        press("Entrar")
    }

    /** A registered company, unlocked with [pin], whose catalogue holds [products] (StubCloud.product rows). */
    fun openShop(pin: String = "1234", module: String = "Varejo", products: List<JSONObject> = emptyList()): String {
        val email = registerWithOwnerPin(pin, module)
        unlock(pin)
        shown("Olá", substring = true)
        // The bootstrap's navigation, which the screens' chips come with.
        shown("PDV")
        // Pushed off the main thread while the main looper runs: the bootstrap still going on there
        // holds the catalogue lock, and blocking the main thread would never let it go.
        if (products.isNotEmpty()) {
            val push = CoroutineScope(Dispatchers.IO).async { StubCloud.repository().pushProducts(products, "products.edit") }
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); push.isCompleted }
            runBlocking { push.await() }
        }
        return email
    }

    /** A repository call made beside the screens (setting up what no screen of the test does), run as openShop's push is. */
    fun <T> repository(block: suspend MeuPdvRepository.() -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { StubCloud.repository().block() }
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); call.isCompleted }
        return runBlocking { call.await() }
    }
}
