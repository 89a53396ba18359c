package com.cyvilio.android

/**
 * Lists the sign-in stages: account entry, PIN entry and ready.
 */
enum class AuthStage { ACCOUNT, PIN, READY }
