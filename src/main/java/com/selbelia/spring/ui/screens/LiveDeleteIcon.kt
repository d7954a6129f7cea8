/*
 * Draws the delete control for one saved live recording. It shows a red-tinted delete icon, or a
 * small spinner while the room id being deleted equals this recording's room id.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelia.spring.model.LiveRecordingItem
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springLiveRed

/**
 * The in-progress room id is a plain value, so the caller must pass a new instance when it changes
 * to switch between spinner and icon.
 */
internal class LiveDeleteIcon(
    private val deletingLiveRecordingRoomId: String?,
    private val recording: LiveRecordingItem,
) {
    @Composable
    operator fun invoke() {
        // Show a spinner while this recording's delete is in progress.
        if (deletingLiveRecordingRoomId == recording.roomId) {
            // A 20 dp size with a 2 dp stroke keeps the spinner close to the space of the icon it
            // replaces.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                Icons.Filled.Delete,
                contentDescription = localizedUiText("Delete saved Live"),
                tint = springLiveRed,
            )
        }
    }
}
