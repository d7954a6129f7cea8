/*
 * Draws one live-room row of a lazy list. The index selects a room, shown as a full-width rounded
 * surface that opens that room when tapped.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.viewmodel.SpringUiState

class SearchRoomRowContent(
    private val items: List<LiveRoom>,
    private val onOpenLive: (LiveRoom) -> Unit,
    private val state: SpringUiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Items and index must agree. The click handler captures this room, so each row opens its
        // own room.
        val room = this.items[index]
        // The styling matches the profile rows: 14 dp corners, the scheme's surface colour and 1
        // dp tonal elevation.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { onOpenLive.invoke(room) },
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            // Shows the room's title.
            Text(text = room.title)
        }
    }
}
