/*
 * Holds a printer connection choice, defaulting to mode "system" and port 9100.
 */
package com.cyvilio.android

data class LocalPrinterConfig(
    val mode: String = "system",
    val bluetoothAddress: String = "",
    val bluetoothName: String = "",
    val networkHost: String = "",
    val networkPort: Int = 9100
)
