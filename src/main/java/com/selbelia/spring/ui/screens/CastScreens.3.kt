/*
 * Renders the detail view for a single cast item as a lazy list, with a player card on top and a
 * list of replies below it. The caller owns all state: playback position, play state and the item
 * itself all come in as parameters. User actions leave through callbacks: seeking, liking, playing
 * and opening the DJ. One MutableState flag links the two functions: the gift button raises it,
 * and the close handler lowers it before calling onClose.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selbelia.spring.R
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.ui.components.CoverArtwork
import com.selbelia.spring.ui.components.formatDuration
import com.selbelia.spring.ui.components.formatIdr
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springDarkRoom
import com.selbelia.spring.ui.theme.springLiveRed
import com.selbelia.spring.ui.theme.springYellow

/**
 * Draws nothing of its own state, so it recomposes only when the caller passes new values.
 * innerPadding is applied to the outer list so the content stays clear of whatever space the
 * caller reserves.
 */
@Composable
private fun castDetailScreenLambda16(
    item: CastItem, 
    openDj: (String) -> Unit, 
    positionSec: Int, 
    seekTo: (Int) -> Unit, 
    onLike: () -> Unit, 
    onPlay: (CastItem) -> Unit, 
    activeCastShouldPlay: Boolean, 
    showGiftDialog: MutableState<Boolean>, 
    innerPadding: PaddingValues
) {
 // Each block below is a separate lazy item, so spacedBy puts 16dp between the card, the header
 // and every reply row.
 androidx.compose.foundation.lazy.LazyColumn(
 modifier = Modifier
 .fillMaxSize()
 .padding(innerPadding),
 contentPadding = PaddingValues(16.dp),
 verticalArrangement = Arrangement.spacedBy(16.dp)
 ) {
 item {
 // ───── Player Card ─────
 Surface(
 modifier = Modifier.fillMaxWidth(),
 shape = RoundedCornerShape(22.dp),
 color = springDarkRoom,
 contentColor = Color.White
 ) {
 Column(
 modifier = Modifier.padding(20.dp),
 verticalArrangement = Arrangement.Top,
 horizontalAlignment = Alignment.CenterHorizontally
 ) {
 // Cover Art
 CoverArtwork(
 coverKey = item.coverKey,
 customCoverUri = item.customCoverUri,
 title = item.title,
 modifier = Modifier
 .size(190.dp)
 .clip(RoundedCornerShape(18.dp))
 )
 Spacer(Modifier.height(16.dp))
 
 Text(
 item.title,
 color = Color.White,
 style = MaterialTheme.typography.titleLarge
 )
 Spacer(Modifier.height(4.dp))
 // The tap handler passes item.djId rather than the displayed djName, so openDj receives an
 // identifier, not a label.
 Text(
 text = item.djName,
 color = springYellow,
 style = MaterialTheme.typography.bodyMedium,
 modifier = Modifier.clickable { openDj(item.djId) }
 )
 Spacer(Modifier.height(8.dp))

 // Tags Row
 Row(
 horizontalArrangement = Arrangement.spacedBy(8.dp),
 verticalAlignment = Alignment.Top
 ) {
 // One chip is added per tag, with a "#" prefix. Its onClick is empty, so the chips only display
 // the tags.
 item.tags.forEach { tag ->
 AssistChip(
 onClick = {},
 label = {Text("#$tag", color = Color.White)}
 )
 }
 }

 // The slider that follows is driven entirely by positionSec and does not keep its own value. Each
 // drag reports through seekTo after toInt truncation, so 42.7 becomes 42. The upper bound is
 // coerced to at least 1, so a durationSec of 0 gives the range 0f..1f instead of an empty 0f..0f.
 Spacer(Modifier.height(14.dp))

 // Slider Timeline
 Slider(
 value = positionSec.toFloat(),
 onValueChange = { seekTo(it.toInt()) },
 valueRange = 0f..item.durationSec.coerceAtLeast(1).toFloat(),
 colors = SliderDefaults.colors(
 thumbColor = springYellow,
 activeTrackColor = springYellow
 )
 )
 
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.Top
 ) {
 // Shows the elapsed position from the same positionSec that drives the slider, so the two stay in
 // step.
 Text(
 formatDuration(positionSec), 
 color = Color.White.copy(alpha = 0.75f), 
 style = MaterialTheme.typography.labelSmall
 )
 // Shows the total length from item.durationSec, before the coercion applied to the slider range.
 Text(
 formatDuration(item.durationSec), 
 color = Color.White.copy(alpha = 0.75f), 
 style = MaterialTheme.typography.labelSmall
 )
 }

 Spacer(Modifier.height(10.dp))

 // Playback Controls
 Row(
 horizontalArrangement = Arrangement.spacedBy(24.dp),
 verticalAlignment = Alignment.CenterVertically
 ) {
 // onLike takes no argument, so the caller must already know which item to toggle. The icon and
 // tint change only when a new item with a changed isLiked arrives.
 IconButton(
 onClick = onLike,
 modifier = Modifier.testTag("cast_detail_like_button")
 ) {
 Icon(
 imageVector = if (item.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
 contentDescription = localizedUiText("Like"),
 tint = if (item.isLiked) springLiveRed else Color.White
 )
 }

 // The icon follows activeCastShouldPlay rather than any field of item, so it reflects the
 // caller's playback state for the active cast.
 IconButton(
 onClick = { onPlay(item) },
 modifier = Modifier
 .size(64.dp)
 .clip(CircleShape)
 .background(springYellow)
 .testTag("cast_detail_play_button")
 ) {
 Icon(
 imageVector = if (activeCastShouldPlay) Icons.Filled.Pause else Icons.Filled.PlayArrow,
 contentDescription = if (activeCastShouldPlay) "Pause" else "Play",
 modifier = Modifier.size(34.dp),
 tint = springCharcoal
 )
 }

 // This button only raises the shared flag; castDetailScreenLambda19_0 is what lowers it again.
 IconButton(
 onClick = { showGiftDialog.value = true },
 modifier = Modifier.testTag("cast_detail_gift_button")
 ) {
 Text("🎁", style = MaterialTheme.typography.headlineMedium)
 }
 }

 Spacer(Modifier.height(8.dp))
 
 // Stats
 Text(
 text = "▶ ${item.playCount} plays  •  ♥ ${item.likeCount} likes  •  Sp ${formatIdr(item.giftCount)}",
 color = Color.White.copy(alpha = 0.75f),
 style = MaterialTheme.typography.labelMedium
 )
 }
 }
 }

 // Replies Section Header
 item {
 // The count comes from replies.size, so an empty list shows a count of 0 and is followed by the
 // fallback text below.
 Text(
 text = localizedResource(R.string.cast_reply_count, item.replies.size),
 style = MaterialTheme.typography.titleMedium
 )
 }

 if (item.replies.isEmpty()) {
 item {
 // No replies fallback view
 Text(localizedUiText("No replies yet"))
 }
 } else {
 // Rows are keyed by reply id, so ids must be unique within the list, because duplicate keys make
 // the lazy list throw.
 items(
 items = item.replies,
 key = { it.id }
 ) { reply ->
 ListItem(
 headlineContent = {Text(reply.userName)},
 supportingContent = {
 Text(localizedUiText(reply.message))
 },
 leadingContent = {
 avatarMark(reply.avatar, reply.userName)
 }
 )
 }
 }
 }
}
/**
 * Lowers the gift flag first and then calls onClose, so the flag is already false by the time
 * onClose runs.
 */
private fun castDetailScreenLambda19_0(onClose: () -> Unit, showGiftDialog: MutableState<Boolean>) {
 showGiftDialog.value = false
 onClose()
}
