/*
 * Requests the manual Pix settings from the API with the session's account token.
 */
package com.cyvilio.android.data

import org.json.JSONObject

internal suspend fun fetchManualPix(repository: MeuPdvRepository, session: SessionSnapshot): JSONObject =
    repository.api.manualPix(session.accountToken)
