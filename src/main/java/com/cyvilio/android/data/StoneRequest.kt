/*
 * Fetches the "stone" bank settings from the API with the session's account token.
 */
package com.cyvilio.android.data

import org.json.JSONObject

internal suspend fun fetchStone(repository: MeuPdvRepository, session: SessionSnapshot): JSONObject =
    repository.api.bankSettings(session.accountToken, "stone")
