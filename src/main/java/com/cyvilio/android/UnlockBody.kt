/*
 * Unlocks the session with a validated operator PIN and copies the operator's name, role,
 * permissions and subscription from the response into the UI state. It then continues loading
 * either blocked billing or the regular bootstrap.
 */
package com.cyvilio.android

internal suspend fun MainViewModel.unlockBody(pin: String) {
    require(validOperatorPin(pin)) { "Digite o PIN de 4 a 8 números." }
    val response = repository.unlock(pin)
    // getJSONObject throws when "operator" is absent, so the UI state stays unchanged in that
    // case.
    val operator = response.getJSONObject("operator")
    // Either flag counts, and the same value is stored in both subscriptionBlocked and
    // hardBlocked.
    val blocked = response.optBoolean("subscriptionBlocked") || response.optBoolean("hardBlocked")
    _ui.value = _ui.value.copy(
        stage = AuthStage.READY,
        error = "",
        message = "",
        operatorName = operator.optString("name"),
        operatorRole = operator.optString("role", "operator"),
        permissions = operator.optJSONArray("permissions")?.let { array ->
            buildSet {
                // Blank entries are skipped; a missing array yields an empty set.
                for (index in 0 until array.length()) {
                    val permission = array.optString(index)
                    if (permission.isNotBlank()) add(permission)
                }
            }
        }.orEmpty(),
        subscriptionBlocked = blocked,
        subscription = response.optJSONObject("subscription"),
        hardBlocked = blocked
    )
    if (blocked) {
        loadBlockedBilling()
    } else {
        loadBootstrap()
    }
}
