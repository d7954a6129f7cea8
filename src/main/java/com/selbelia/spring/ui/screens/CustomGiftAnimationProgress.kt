/*
 * Holds a custom gift's two animation progress values, expansion and melt.
 */
package com.selbelia.spring.ui.screens

data class CustomGiftAnimationProgress(
    val expansion: Float,
    val melt: Float,
)
