/*
 * Renders one live room as a fixed-width clickable tile in a lazy row: the DJ's avatar, a small
 * gap and the DJ name, stacked in a column. invoke reads the room at the given index, remembers a
 * click callback tied to onOpenLive and that room, and emits a column layout node whose measure
 * policy, composition locals, key hash and modifier are set through an Updater. The avatar, spacer
 * and text are then emitted as the column's children. The start and end calls on the composer and
 * the markers must stay paired and nested exactly as written, or the slot table falls out of step.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.ui.components.UserAvatar
import kotlin.jvm.functions.Function4

class LiveRoomTileItem(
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
        // Under mask 6, scope's state is 4 if it changed or 2 if not. It is only computed when the
        // caller passed 0 there.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Under mask 0x30, index's state is 32 if it changed or 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // For example, changed = 0 with nothing changed gives dirty = 18, and 18 and 0x93 is not
        // 146, so the tile is composed. Only a masked value of 146 with bit 1 clear allows a skip.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val room = items[index]
            composer.startReplaceGroup(-116772968)
            sourceInformation(composer, "C*846@40575L26,842@40334L1279:HomeScreen.kt#7bvn7v")
            val centerHorizontally = Alignment.CenterHorizontally
            // The fixed 68 dp width gives every tile the same width, and the clickable modifier
            // below covers that whole column.
            val modifier = Modifier.width(68.dp)
            sourceInformationMarkerStart(composer, 1104618246, "CC(remember):HomeScreen.kt#9igjgp")
            // room is compared by identity, so a fresh but equal LiveRoom still rebuilds the
            // callback.
            val invalid = composer.changed(onOpenLive) or composer.changedInstance(room)
            var cached = composer.rememberedValue()
            // Rebuild the click callback when the handler or the room changes
            if (invalid || cached === Composer.Empty) {
                cached = RoomTileClick(onOpenLive, room)
                composer.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cached as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            val clickableModifier = modifier.clickable(onClick = onClick)
            sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
            // Children are stacked from the top and centred across the tile's width.
            val policy = columnMeasurePolicy(Arrangement.Top, centerHorizontally, composer, 48)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            // The modifier chain is resolved against this composer before it is handed to the
            // node.
            val materialized = composer.materializeModifier(clickableModifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            // Emit the column's layout node and push its properties
            composer.startReusableNode()
            // On first composition a new layout node is created. On recomposition the node already
            // in that position is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is pushed to the node only on insertion or when it differs from the
            // remembered one, so unchanged recompositions skip that node update.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384672921, "C89@4556L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            sourceInformationMarkerStart(composer, -1706308968, "C848@40666L513,857@41212L40,860@41408L10,858@41285L298:HomeScreen.kt#7bvn7v")
            // The avatar is 54 dp. room.isChoice and the DJ's default logo are passed through as
            // they stand.
            UserAvatar(room.djAvatarKey, room.djAvatarUri, room.djName, 54.dp, true, room.isChoice, room.djDefaultLogoAvatar, null, composer, 27648, 128)
            // A 4 dp gap separates the avatar from the name.
            Spacer(Modifier.height(4.dp), composer, 6)
            val djName = room.djName
            val labelSmall = MaterialTheme.getTypography(composer, 6).labelSmall
            // The DJ name is drawn in labelSmall on one line and ellipsized when it is wider than
            // the 68 dp tile.
            Text(djName, null, 0L, 0L, null, null, null, 0L, null, null, 0L, TextOverflow.Ellipsis, false, 1, 0, null, labelSmall, composer, 0, 3120, 55294)
            // The markers close in reverse order of their starts: the tile content, then the
            // column body.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // endNode must come after all children are emitted so that they attach to this column
            // and not to its parent.
            composer.endNode()
            // These close the ReusableComposeNode, Layout and Column markers, in that order.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skip, the existing tile node and its children stay unchanged.
            composer.skipToGroupEnd()
        }
    }
}
