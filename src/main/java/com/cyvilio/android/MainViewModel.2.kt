package com.cyvilio.android

import com.cyvilio.android.data.MeuPdvRepository
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(val repository: MeuPdvRepository) {
  private val _ui = MutableStateFlow(AppUiState())

  /** Confirma no backend uma compra concluída pela Google Play. */
  suspend fun verifyPlayPurchase(
    checkoutAccountId: String,
    productId: String,
    productType: String,
    purchaseToken: String,
    orderId: String,
  ) {
    // A compra só é confirmada na empresa gravada no checkout, não na empresa
    // ativa no momento em que a Play devolve a compra.
    if (checkoutAccountId.isNotBlank() &&
      checkoutAccountId != repository.sessions.activeAccountId.value
    ) {
      // A blank checkoutAccountId skips this check. A mismatch throws before the backend is
      // called.
      throw IllegalStateException(
        "A empresa foi trocada durante a compra. Volte para a empresa que iniciou o pagamento e restaure a compra.",
      )
    }
    // If this call throws, the UI state stays unchanged.
    val result = repository.verifyPlayPurchase(
      productId = productId,
      productType = productType,
      purchaseToken = purchaseToken,
      orderId = orderId,
    )
    loadBootstrap()
    // The backend's message is preferred. A missing or blank "message" falls back to the default
    // confirmation text.
    _ui.value = _ui.value.copy(
      message =
        result.optString("message").ifBlank { "Compra confirmada pela Google Play." },
      billing = repository.billing(),
    )
  }

  private suspend fun loadBootstrap() {
  }
}
