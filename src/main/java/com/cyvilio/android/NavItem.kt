package com.cyvilio.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the READY stage's navigation.
 */
internal data class NavItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)
