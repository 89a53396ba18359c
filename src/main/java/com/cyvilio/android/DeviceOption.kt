/*
 * Read-only record of one device: identity, platform, build, status flags, operator, screen,
 * last-seen text, removability, and a seat number defaulting to 0.
 */
package com.cyvilio.android

data class DeviceOption(
    val id: String,
    val name: String,
    val platform: String,
    val appBuild: String,
    val isHost: Boolean,
    val isCurrent: Boolean,
    val online: Boolean,
    val cashOpen: Boolean,
    val operatorName: String,
    val currentScreen: String,
    val lastSeenAt: String,
    val canRemove: Boolean,
    val description: String,
    val seatNumber: Int = 0
)
