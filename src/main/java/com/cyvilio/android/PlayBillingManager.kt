/*
 * Wraps a Google Play BillingClient so the app can load product details, start checkout and hear
 * about owned purchases through the onPurchaseCompleted and onError callbacks. load connects,
 * queries Play and caches the results in details. launch uses that cache, or loads first, and then
 * launchStart builds and opens the billing flow. New purchases arrive in the client listener, and
 * restore re-reports owned purchases. Both paths call onPurchaseCompleted once per product id. The
 * connecting flag and checkoutAccountId are state shared across these calls.
 */
package com.cyvilio.android

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class PlayBillingManager(
    activity: Context,
    private val onPurchaseCompleted: (productId: String, productType: String, purchaseToken: String, orderId: String, appAccountId: String) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Maps product id to a pair of the type given to load and the ProductDetails returned by Play.
     * Only load writes it; launch, launchStart and the purchase listener read it.
     */
    private val details = mutableMapOf<String, Pair<String, ProductDetails>>()
    /**
     * Account id of the latest checkout that reached launchStart's launch step. The listener
     * attaches it to every purchase it reports, so a purchase that arrives after a newer launch
     * gets the newer id.
     */
    private var checkoutAccountId = ""
    /**
     * Set while startConnection is pending, and cleared by both setup callbacks.
     */
    private var connecting = false

    private val billingClient: BillingClient = BillingClient.newBuilder(activity.applicationContext)
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Pending and other non-PURCHASED purchases are skipped. A purchase holding
                // several products yields one callback per product.
                purchases.orEmpty()
                    .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .forEach { purchase ->
                        purchase.products.forEach { productId ->
                            val productType = details[productId]?.first ?: BillingClient.ProductType.SUBS
                            onPurchaseCompleted(
                                productId,
                                productType,
                                purchase.purchaseToken,
                                purchase.orderId.orEmpty(),
                                checkoutAccountId
                            )
                        }
                    }
            } else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                // A user cancel is silent. Any other non-OK code reaches onError with Play's debug
                // message or the fallback text.
                onError(result.debugMessage.ifBlank { "A Google Play não concluiu a compra." })
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * If the client is ready, onReady runs right away. If a connection is already pending, the
     * call returns without keeping its onReady, so that callback never runs.
     */
    fun connect(onReady: (() -> Unit)? = null) {
        if (billingClient.isReady) {
            onReady?.invoke()
            return
        }
        if (connecting) return
        connecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connecting = false
                if (result.responseCode == BillingClient.BillingResponseCode.OK) onReady?.invoke()
                else onError(result.debugMessage.ifBlank { "Google Play Billing indisponível neste aparelho." })
            }

            // Only clears the flag. No callback or error is raised here.
            override fun onBillingServiceDisconnected() {
                connecting = false
            }
        })
    }

    fun load(productIds: List<Pair<String, String>>, onLoaded: (() -> Unit)? = null) {
        // Blank ids are dropped and duplicates keep their first type, e.g.
        // [("a","subs"),("a","inapp"),("","subs")] becomes [("a","subs")].
        val cleanProducts = productIds
            .filter { it.first.isNotBlank() }
            .distinctBy { it.first }
        // With nothing to query, onLoaded runs without connecting to Play.
        if (cleanProducts.isEmpty()) {
            onLoaded?.invoke()
            return
        }
        connect {
            val products = cleanProducts.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it.first)
                    .setProductType(it.second)
                    .build()
            }
            billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build()
            ) { result, queryResult ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    onError(result.debugMessage.ifBlank { "Não foi possível carregar os produtos da Google Play." })
                    return@queryProductDetailsAsync
                }
                // Ids that Play does not return are not stored, but onLoaded still runs, so
                // launchStart later reports the product as not loaded.
                queryResult.productDetailsList.forEach { product ->
                    val productType = cleanProducts.firstOrNull { it.first == product.productId }?.second
                        ?: BillingClient.ProductType.SUBS
                    details[product.productId] = productType to product
                }
                onLoaded?.invoke()
            }
        }
    }

    /**
     * Needs a cached ProductDetails. For subs, it uses the offer token of the first offer that has
     * at least one pricing phase. Other types are sent without an offer token.
     */
    private fun launchStart(productId: String, productType: String, accountId: String, activity: Activity) {
        val product = details[productId]?.second
        if (product == null) {
            onError("Produto ainda não carregado pela Google Play. Tente novamente.")
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
        if (productType == BillingClient.ProductType.SUBS) {
            val offer = product.subscriptionOfferDetails
                ?.firstOrNull { it.pricingPhases.pricingPhaseList.isNotEmpty() }
            if (offer == null) {
                onError("Este plano ainda não possui uma oferta ativa na Play Console.")
                return
            }
            productParams.setOfferToken(offer.offerToken)
        }
        // Stored before launching, even if launchBillingFlow then fails, so the listener can pair
        // the purchase with this account.
        checkoutAccountId = accountId
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))
        // Blank ids are not sent, and longer ids are cut to their first 64 characters.
        if (accountId.isNotBlank()) params.setObfuscatedAccountId(accountId.take(64))
        val result = billingClient.launchBillingFlow(activity, params.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onError(result.debugMessage.ifBlank { "Não foi possível abrir a compra da Google Play." })
        }
    }

    // planKey is the Play product type (subs or inapp); preferredAccountId the account that starts checkout.
    fun launch(activity: Activity, productId: String, planKey: String, preferredAccountId: String) {
        // The type passed on is planKey, not the type cached in details. If the load fails,
        // onLoaded is not called, so no checkout opens after the error.
        if (details.containsKey(productId)) {
            launchStart(productId, planKey, preferredAccountId, activity)
            return
        }
        load(listOf(productId to planKey)) {
            launchStart(productId, planKey, preferredAccountId, activity)
        }
    }

    /**
     * Queries subs and inapp separately, so their callbacks run independently. Non-OK results are
     * ignored silently, and purchases are reported with an empty account id.
     */
    fun restore() {
        connect {
            listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { productType ->
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(productType).build()
                ) { result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                            .forEach { purchase ->
                                purchase.products.forEach { productId ->
                                    onPurchaseCompleted(
                                        productId,
                                        productType,
                                        purchase.purchaseToken,
                                        purchase.orderId.orEmpty(),
                                        ""
                                    )
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Ends the Play connection. The details cache and checkoutAccountId are left as they are.
     */
    fun close() = billingClient.endConnection()
}
