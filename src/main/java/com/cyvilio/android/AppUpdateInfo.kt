package com.cyvilio.android

/**
 * Carries the installed version and the latest published release with its download link, notes and
 * signature hash; defaults mean no update is known.
 */
data class AppUpdateInfo(
        val currentVersion: String = "1.0.69",
        val currentVersionCode: Int = 70,
        val latestVersion: String = "",
        val latestVersionCode: Int = 0,
        val downloadUrl: String = "https://pos-app.example/downloads#android-native",
        val notes: String = "",
        val publishedAt: String = "",
        val signed: Boolean = false,
        val sha256: String = "",
        val updateAvailable: Boolean = false
)
