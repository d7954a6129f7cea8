/*
 * Wraps content in a Material 3 theme built from the brand palette, light or dark as asked.
 */
package com.selbelia.spring.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Chooses one of two color schemes by darkMode and passes it, with content, to MaterialTheme; both
 * schemes share primary, secondary and error, and only the dark one also sets background and
 * surface.
 */
@Composable
fun SpringTheme(darkMode: Boolean, content: @Composable () -> Unit) {
    val colorScheme = if (darkMode) {
        darkColorScheme(
            primary = SpringYellow,
            onPrimary = SpringCharcoal,
            secondary = SpringCobalt,
            onSecondary = Color.White,
            background = SpringDarkRoom,
            surface = SpringDarkCard,
            error = SpringLiveRed,
        )
    } else {
        // Background and surface keep lightColorScheme's Material defaults here.
        lightColorScheme(
            primary = SpringYellow,
            onPrimary = SpringCharcoal,
            secondary = SpringCobalt,
            onSecondary = Color.White,
            error = SpringLiveRed,
        )
    }
    // Composables inside content read the chosen colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
