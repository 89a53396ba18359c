package com.cyvilio.android

import androidx.test.core.app.ApplicationProvider
import com.cyvilio.android.data.CartLine
import com.cyvilio.android.data.MeuPdvRepository
import com.cyvilio.android.data.ProductEntity
import cyvilio.stub.CloudStubServer
import java.util.UUID
import org.json.JSONObject

/**
 * The stand-in cloud for repository tests: started once per test JVM, and named in the system
 * property cyvilio.apiBaseUrl before MeuPdvApplication is created, so the app builds its
 * repository against it. Test classes touch [server] in a @BeforeClass.
 */
object StubCloud {
    val server: CloudStubServer = CloudStubServer.start(0).also { System.setProperty("cyvilio.apiBaseUrl", it.apiBaseUrl()) }

    fun repository(): MeuPdvRepository {
        val app = ApplicationProvider.getApplicationContext<MeuPdvApplication>()
        // Android runs the manifest's providers as the process starts, androidx.startup's among
        // them, which initialises WorkManager; Robolectric creates a provider only when it is first
        // asked for, so it is asked for here.
        app.contentResolver.acquireContentProviderClient("com.cyvilio.android.androidx-startup")?.close()
        return app.repository
    }

    fun product(code: String, price: Double = 5.0, stock: Double = 10.0): JSONObject =
        JSONObject().put("catalogKey", "p-$code").put("id", "p-$code").put("name", "Produto $code").put("barcode", code)
            .put("price", price).put("stock", stock).put("unit", "UN")

    /** Registers a new company, creates the owner PIN, unlocks with it and bootstraps; returns the e-mail. */
    suspend fun MeuPdvRepository.openCompany(pin: String = "1234"): String {
        val email = "dono-${UUID.randomUUID()}@loja.test"
        registerAccount(
            JSONObject().put("email", email).put("password", PASSWORD).put("companyName", "Loja Teste").put("name", "Dono")
                .put("planId", "essencial").put("acceptTerms", true),
            "Robolectric",
        )
        if (pinAccessStatus().optBoolean("ownerPinSetupRequired")) setupOwnerPin(PASSWORD, pin)
        unlock(pin)
        bootstrap()
        return email
    }

    suspend fun MeuPdvRepository.sellCash(product: ProductEntity, quantity: Double): JSONObject =
        submitSale(listOf(CartLine(product, quantity)), "cash", "cash", "Dinheiro", null, "", 1, 30, null, false, null, null, false)

    const val PASSWORD = "senha-segura-1"
}
