package com.cyvilio.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the READY stage's navigation. (Mended: it was private to this file, which nothing
 * could use.)
 */
internal data class NavItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)
