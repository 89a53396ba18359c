/*
 * Hosts the Compose UI and wires Play billing to the view model. Billing callbacks pass completed
 * purchases and errors to the view model. The UI's purchase and restore actions call the billing
 * manager.
 */
package com.cyvilio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    /**
     * The factory casts application to MeuPdvApplication, so the app must run with that
     * application class; the view model is created lazily on first access.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory((application as MeuPdvApplication).repository)
    }
    private lateinit var playBilling: PlayBillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent so that the UI lambdas never read the lateinit property
        // before it is set.
        playBilling = PlayBillingManager(
            activity = this,
            onPurchaseCompleted = { productId, planKey, purchaseToken, orderId, obfuscatedAccountId ->
                viewModel.verifyPlayPurchase(
                    productId = productId,
                    planKey = planKey,
                    purchaseToken = purchaseToken,
                    orderId = orderId,
                    obfuscatedAccountId = obfuscatedAccountId
                )
            },
            onError = { message ->
                viewModel.reportExternalError(message)
            }
        )
        setContent {
            MeuPdvTheme {
                MeuPdvRoot(
                    viewModel = viewModel,
                    onPurchasePlan = { productId, planKey ->
                        playBilling.launch(
                            activity = this,
                            productId = productId,
                            planKey = planKey,
                            preferredAccountId = viewModel.activeAccountId()
                        )
                    },
                    onRestorePurchase = { playBilling.restore() }
                )
            }
        }
    }

    override fun onDestroy() {
        // Billing is closed before super.onDestroy, and a fresh manager is built on every
        // onCreate.
        playBilling.close()
        super.onDestroy()
    }
}
