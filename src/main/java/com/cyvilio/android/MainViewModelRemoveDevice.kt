/*
 * Removes a device that is neither the Host nor the current one, then refreshes the device list
 * from the server response and posts a message. The list is rebuilt from the response's devices
 * array when one is present; otherwise the previous list is kept.
 */
package com.cyvilio.android

internal suspend fun MainViewModel.removeDevice(device: DeviceOption) {
    require(device.canRemove && !device.isHost && !device.isCurrent) {
        "O Host e o aparelho em uso ficam protegidos."
    }
    val response = repository.removeDevice(device.id)
    // Entries that are not objects or have a blank id are skipped, so one malformed entry drops
    // out without failing the whole list.
    val devices = response.optJSONArray("devices")?.let { list ->
        buildList {
            for (index in 0 until list.length()) {
                val item = list.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                add(
                    DeviceOption(
                        id = id,
                        name = item.optString("name", "Dispositivo"),
                        platform = item.optString("platform", "windows"),
                        appBuild = item.optString("appBuild"),
                        isHost = item.optBoolean("isHost"),
                        isCurrent = item.optBoolean("isCurrent"),
                        online = item.optBoolean("online"),
                        cashOpen = item.optBoolean("cashOpen"),
                        operatorName = item.optString("operatorName"),
                        currentScreen = item.optString("currentScreen"),
                        lastSeenAt = item.optString("lastSeenAt"),
                        canRemove = item.optBoolean("canRemove"),
                        description = item.optString("description"),
                        seatNumber = item.optInt("seatNumber")
                    )
                )
            }
        }
    } ?: _ui.value.devices
    // A blank or absent message falls back to the default text.
    _ui.value = _ui.value.copy(
        devices = devices,
        infoMessage = response.optString("message")
            .ifBlank { "Dispositivo desconectado com segurança." }
    )
}
