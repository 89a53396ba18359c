/*
 * Fetches Mercado Pago settings from the API with the session's account token.
 */
package com.cyvilio.android.data

import org.json.JSONObject

internal suspend fun fetchMercadoPago(repository: MeuPdvRepository, session: SessionSnapshot): JSONObject =
    repository.api.mercadoPago(session.accountToken)
