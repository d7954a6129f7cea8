/*
 * Renders one live room of a lazy list as a padded card. The lazy list calls invoke with the item
 * scope and the row index, and the room is read from items at that index. A click callback built from onOpenLive and the room is remembered, so it is reused across
 * recompositions until either of them changes.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom

class LiveRoomCardItem(
    private val items: List<LiveRoom>,
    private val onOpenLive: (LiveRoom) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie inside items or this throws IndexOutOfBoundsException, so items must
        // be the list the lazy list was sized from.
        val room = items[index]
        // remember compares room by equality, so a new but equal LiveRoom object keeps the
        // callback.
        val onOpen = remember(onOpenLive, room) { RoomCardClick(onOpenLive, room) }
        // Cards get 16 dp of padding left and right and 6 dp above and below.
        LiveRoomListCard(room, onOpen, Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
    }
}
