/*
 * Groups a gift flight animation's settings, with timing in milliseconds and offsets in dp,
 * visible only within this file.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class GiftFlightStyle(
    val durationMillis: Int,
    val arcDp: Float,
    val waveDp: Float,
    val rotationDegrees: Float,
    val pulse: Float,
    val color: Color,
    val trailIcon: ImageVector,
)
