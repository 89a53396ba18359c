/*
 * Checks operator PIN format and turns failure codes into Portuguese user messages.
 */
package com.cyvilio.android

internal fun requiresOwnerPinSetup(code: String): Boolean =
    code == "OWNER_PIN_SETUP_REQUIRED"

/**
 * Accepts only 4 to 8 ASCII digits: "1234" passes, while "123" and "12a4" fail.
 */
internal fun validOperatorPin(pin: String): Boolean =
    pin.length in 4..8 && pin.all { it in '0'..'9' }

/**
 * Any code other than the three listed returns the caller's fallback unchanged.
 */
internal fun pinFailureMessage(code: String, fallback: String): String =
    when (code) {
        "OWNER_PIN_SETUP_REQUIRED" -> "Esta empresa ainda não tem um PIN cadastrado. O proprietário pode criar o primeiro PIN com a senha da conta."
        "OPERATOR_SYNC_PENDING" -> "Os operadores ainda não chegaram ao celular. No caixa principal, sincronize a empresa; depois toque em Atualizar acesso."
        "PIN_INVALID" -> "PIN não reconhecido nesta empresa. Use o mesmo PIN do operador no caixa principal. Não é necessário criar outra conta."
        else -> fallback
    }
