/*
 * Renders the detail page for one cast item, with playback, reply and gifting controls, by handing
 * the caller's callbacks to the top bar, reply bar and body. Playback state is read from the
 * shared ActivePlayerState. Gift state lives locally: a successful gift closes the sheet and
 * queues a numbered celebration.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.ui.components.SpringGiftBottomSheet

/* ────────────────────────────────────────────────────────────────────────── */
/*  CAST DETAIL SCREEN                                                        */
/* ────────────────────────────────────────────────────────────────────────── */

@Composable
fun CastDetailScreen(
    item: CastItem?,
    state: ActivePlayerState?,
    djIndex: Int,
    onBack: () -> Unit,
    onPlayOrToggle: (CastItem) -> Unit,
    onSeek: (Int) -> Unit,
    onToggleLike: () -> Unit,
    onToggleSave: () -> Unit,
    onAddReply: (String) -> Unit,
    onGiftSp: (SpringGift) -> Boolean,
    onOpenProfile: (String) -> Unit,
    onOpenStore: () -> Unit,
) {
    // With no item there is nothing to show, so only a back button is drawn and no further state
    // is created.
    if (item == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Button(onClick = onBack) { Text("Go back") }
        }
        return
    }
    // The shared player state may belong to another item, so this screen shows as playing only
    // when the IDs match and that state is playing.
    val isPlayingNow = state?.itemId == item.id && state != null && state.isPlaying
    // If another item owns the player, the position shown falls back to 0.
    val currentSec = if (state?.itemId == item.id && state != null) state.currentSec else 0

    var replyText by remember { mutableStateOf("") }
    var showGiftSheet by remember { mutableStateOf(false) }
    // Holds the gift paired with its sequence number from giftCount, so each celebration can be
    // told apart from later ones.
    var pendingGift by remember { mutableStateOf<Pair<Int, SpringGift>?>(null) }
    var giftCount by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = { CastDetailTopBar(onBack, { onToggleSave() }, item) },
        bottomBar = { CastReplyBar(onAddReply = onAddReply, replyText = replyText) },
    ) { padding ->
        CastDetailBody(item, onOpenProfile, currentSec, onSeek, onToggleLike,
            onPlayOrToggle, isPlayingNow, { showGiftSheet = true }, padding)
    }

    // The sheet closes and a celebration is queued only when onGiftSp returns true; on false the
    // sheet stays open.
    if (showGiftSheet) {
        SpringGiftBottomSheet(
            djName = item.djName,
            djAvatarIndex = djIndex,
            onDismiss = { showGiftSheet = false },
            onGift = { gift ->
                val ok = onGiftSp(gift)
                if (ok) { showGiftSheet = false; giftCount++; pendingGift = giftCount to gift }
            },
            onOpenStore = { showGiftSheet = false; onOpenStore() },
            isLive = false,
        )
    }
    // onDone clears only a matching number, so if gift 2 is sent before celebration 1 ends,
    // onDone(1) leaves gift 2 in place.
    GiftCelebration(
        gift = pendingGift?.second,
        giftNumber = pendingGift?.first ?: 0,
        djName = item.djName,
        djAvatarKey = item.djAvatarKey,
        onDone = { num -> if (pendingGift?.first == num) pendingGift = null },
    )
}
