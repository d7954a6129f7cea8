/*
 * Renders one live room as a fixed-width clickable tile in a lazy row: the DJ's avatar, a small
 * gap and the DJ name, stacked in a column. invoke reads the room at the given index, remembers a
 * click callback tied to onOpenLive and that room, and emits a column whose children are the
 * avatar, spacer and text.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.ui.components.UserAvatar

class LiveRoomTileItem(
    private val items: List<LiveRoom>,
    private val onOpenLive: (LiveRoom) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val room = items[index]
        val centerHorizontally = Alignment.CenterHorizontally
        // The fixed 68 dp width gives every tile the same width, and the clickable modifier
        // below covers that whole column.
        val modifier = Modifier.width(68.dp)
        // Rebuild the click callback when the handler or the room changes
        val onClick = remember(onOpenLive, room) { RoomTileClick(onOpenLive, room) }
        // Children are stacked from the top and centred across the tile's width.
        Column(modifier.clickable(onClick = onClick), Arrangement.Top, centerHorizontally) {
            // The avatar is 54 dp. room.isChoice and the DJ's default logo are passed through as
            // they stand.
            UserAvatar(room.djAvatarKey, room.djAvatarUri, room.djName, 54.dp, true, room.isChoice, room.djDefaultLogoAvatar)
            // A 4 dp gap separates the avatar from the name.
            Spacer(Modifier.height(4.dp))
            // The DJ name is drawn in labelSmall on one line and ellipsized when it is wider than
            // the 68 dp tile.
            Text(room.djName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
    }
}
