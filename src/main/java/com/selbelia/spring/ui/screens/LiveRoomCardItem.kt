/*
 * Renders one live room of a lazy list as a padded card. The lazy list calls invoke with the item
 * scope, the row index, the composer and change flags, and the room is read from items at that
 * index. A click callback built from onOpenLive and the room is remembered, so it is reused across
 * recompositions until either of them changes.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom
import kotlin.jvm.functions.Function4

class LiveRoomCardItem(
    private val items: List<LiveRoom>,
    private val onOpenLive: (LiveRoom) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The bits under mask 6 hold the scope's change state. When the caller leaves them at 0,
        // they become 4 if the scope changed or 2 if it did not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The bits under mask 0x30 do the same for index: 32 if it changed, 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // With changed = 0 and neither argument changed, dirty is 2 or 16 = 18, and 18 and 0x93 is
        // 18, not 146, so the body runs. Skipping needs a masked value of exactly 146 with bit 1
        // clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must lie inside items or this throws IndexOutOfBoundsException, so items must
            // be the list the lazy list was sized from.
            val room = items[index]
            composer.startReplaceGroup(-56468195)
            sourceInformation(composer, "C*941@44784L23,939@44703L208:HomeScreen.kt#7bvn7v")
            sourceInformationMarkerStart(composer, 829464845, "CC(remember):HomeScreen.kt#9igjgp")
            // changedInstance compares room by identity, so a new but equal LiveRoom object still
            // rebuilds the callback.
            val invalid = composer.changed(onOpenLive) or composer.changedInstance(room)
            var cached = composer.rememberedValue()
            // Rebuild the click callback when the handler or the room changes
            if (invalid || cached === Composer.Empty) {
                cached = RoomCardClick(onOpenLive, room)
                composer.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = cached as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // Cards get 16 dp of padding left and right and 6 dp above and below.
            LiveRoomListCard(room, onOpen, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), composer, LiveRoom.`$stable` or 0x180, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skip, the card emitted earlier stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
