/*
 * Draws the play/pause icon for one voice reply. It shows pause while this reply is the one
 * playing and play otherwise, always tinted charcoal. The playing flag is fixed when the object is
 * built, so a change of playback state only shows through a new instance.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springCharcoal

internal class TalkVoiceReplyIcon(
    private val playingThis: Boolean,
) {
    @Composable
    fun Content() {
        // The localized description is the same in both states; only the vector changes.
        Icon(
            imageVector =
                if (playingThis) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = localizedUiText("Play voice reply"),
            tint = springCharcoal,
        )
    }
}
