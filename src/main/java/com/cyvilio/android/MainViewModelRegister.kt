/*
 * Checks the sign-up fields, builds a JSON payload for registering the account and, once the
 * repository call returns, moves the UI to the operator PIN stage.
 */
package com.cyvilio.android

import org.json.JSONObject

internal suspend fun MainViewModel.register(
    company: String,
    name: String,
    password: String,
    planId: String,
    document: String,
    phone: String,
    email: String,
    businessModule: String,
    deviceName: String
) {
    require(company.trim().length >= 2) { "Informe o nome da empresa." }
    require(name.trim().length >= 2) { "Informe seu nome." }
    // The password is checked and sent without trimming, unlike the company, name and email;
    // document and phone are also sent as given.
    require(password.length >= 8) { "A senha precisa ter pelo menos 8 caracteres." }
    require(planId.isNotBlank()) { "Escolha um plano." }
    val payload = JSONObject()
        .put("companyName", company.trim())
        .put("name", name.trim())
        .put("document", document)
        .put("phone", phone)
        .put("email", email.trim())
        .put("password", password)
        .put("planId", planId)
        .put("businessModule", businessModule)
        .put("acceptTerms", true)
        .put("acceptWhatsappBilling", true)
        .put("registrationSource", "android_native")
    // If this call throws, the UI state is left unchanged, since the PIN stage is set only after
    // it returns.
    repository.registerAccount(payload, deviceName)
    _ui.value = accountState(
        AuthStage.PIN,
        "Conta criada e celular autorizado. Agora cadastre ou digite o PIN do operador."
    )
}
