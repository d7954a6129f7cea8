/*
 * Describes one melt particle's color, start point, drift, dp size and delay.
 */
package com.selbelia.spring.ui.screens

data class CustomGiftMeltParticle(
    val color: Int,
    val startX: Float,
    val startY: Float,
    val driftX: Float,
    val driftY: Float,
    val sizeDp: Float,
    val delayFraction: Float,
)
