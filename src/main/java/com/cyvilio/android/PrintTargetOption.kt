/*
 * Holds one print target for a picker. By default it counts as available only when online and the
 * cash is open.
 */
package com.cyvilio.android

data class PrintTargetOption(
    val id: String,
    val name: String,
    val online: Boolean,
    val isHost: Boolean,
    val cashOpen: Boolean = false,
    val availableForPrint: Boolean = online && cashOpen,
    val operatorName: String = "",
    val description: String = ""
)
