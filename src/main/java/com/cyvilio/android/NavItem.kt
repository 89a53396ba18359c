package com.cyvilio.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can create or read these entries.
 */
private data class NavItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)
