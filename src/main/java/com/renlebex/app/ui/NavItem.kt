/*
 * Pairs a text label with a Compose vector icon as one immutable value.
 */
package com.renlebex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and hashing compare both the label and the icon.
 */
data class NavItem(val label: String, val icon: ImageVector)
