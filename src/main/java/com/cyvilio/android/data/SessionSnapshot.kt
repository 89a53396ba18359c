/*
 * Holds account, operator and device identity and tokens for one session; each field has a
 * default, so an instance can be built with no arguments.
 */
package com.cyvilio.android.data

data class SessionSnapshot(
    val accountId: String = "",
    val tenantId: String = "",
    val accountToken: String = "",
    val accountEmail: String = "",
    val companyName: String = "",
    val operatorToken: String = "",
    val operatorName: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val databaseName: String = "meupdv-android.db",
)
