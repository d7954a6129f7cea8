/*
 * Three bars that rise and fall while isActive is true and rest at a low height otherwise.
 */
package com.selbelia.spring.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.ui.theme.SpringYellow

/**
 * A 24dp row of three 4dp bars, 3dp apart and bottom-aligned so they grow upward.
 */
@Composable
fun AnimatedEqualizer(isActive: Boolean) {
    Row(
        modifier = Modifier.height(24.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        if (isActive) {
            // The transition exists only in the active branch, so it leaves composition and stops
            // when isActive turns false.
            val transition = rememberInfiniteTransition(label = "equalizer")
            // Each bar runs from 0.2 to 1 and back over its own period; the first takes 420 ms up
            // and 420 ms down, so the three drift out of step.
            listOf(420, 560, 340).forEach { periodMs ->
                val fraction by transition.animateFloat(
                    initialValue = 0.2f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(periodMs), RepeatMode.Reverse),
                    label = "bar"
                )
                EqualizerBar(fraction)
            }
        } else {
            // At rest every bar sits at 0.2, the animation's lowest point, which is 4.8dp.
            repeat(3) { EqualizerBar(0.2f) }
        }
    }
}

@Composable
private fun EqualizerBar(fraction: Float) {
    // Height is 24dp times the fraction, so 0.5 gives 12dp; corners are rounded by 2dp.
    Box(
        Modifier.width(4.dp)
            .height(24.dp * fraction)
            .background(SpringYellow, RoundedCornerShape(2.dp))
    )
}
