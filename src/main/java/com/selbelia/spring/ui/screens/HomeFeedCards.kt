/*
 * The cards the home feed items draw: a live room row card, a month of the DJ Choice archive, a
 * cast card and the body of a talk card.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelia.spring.data.ApiDjChoiceMonthResponse
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.TalkItem
import com.selbelia.spring.ui.components.CoverArtwork
import com.selbelia.spring.ui.components.UserAvatar
import com.selbelia.spring.ui.components.formatDuration
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringLiveRed
import com.selbelia.spring.ui.theme.SpringSlate

/**
 * The whole card is one click target that runs the caller's onClick. The "Live now" label is
 * always drawn here, because the card is only given rooms that are already live.
 */
@Composable
fun LiveRoomListCard(room: LiveRoom, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier = modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The shared cover URL wins over the local custom cover URI. When both are null,
            // CoverArtwork gets null together with coverKey and the title. The 72dp art is clipped
            // to 12dp corners, inside the card's 16dp corners.
            CoverArtwork(room.coverKey, room.sharedCoverUrl ?: room.customCoverUri, room.title, Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)))
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                // The title keeps to one ellipsized line, so a long title never pushes the meta
                // row down.
                Text(room.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(room.djName, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(localizedUiText("Live now"), color = SpringLiveRed, style = MaterialTheme.typography.labelSmall)
                    Text("#${room.keyword}", color = SpringSlate, style = MaterialTheme.typography.labelSmall)
                    // The raw member count comes first, then the localized word for listeners. For
                    // example, memberCount 12 shows as "12" followed by that word.
                    Text("${room.memberCount} ${localizedUiText("listeners")}", color = SpringSlate, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * The whole padded row is the click target and runs onOpen. The row does not decide what opening a
 * month does; the caller's action does.
 */
@Composable
fun MonthlyDjChoiceArchiveRow(item: ApiDjChoiceMonthResponse, language: AppLanguage, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ASMR_NIGHT is passed as the fixed art key for every month. The live ring is on exactly
        // when the month carries a liveRoomId.
        UserAvatar(CoverArtKey.ASMR_NIGHT, item.avatarUrl, item.nickname, 44.dp, item.liveRoomId != null, true)
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            // month_start is an ISO date; its year and month name the archive entry.
            Text("${item.monthStart.take(7)} · ${item.nickname}", style = MaterialTheme.typography.titleSmall)
            // The intro stops at two lines and ends with an ellipsis, so every archive row stays
            // about the same height.
            Text(item.intro, style = MaterialTheme.typography.bodySmall, color = SpringSlate, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Only months with a liveRoomId get the red "Live now" label at the end of the row.
        if (item.liveRoomId != null) Text(localizedUiText("Live now"), color = SpringLiveRed, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The click action is remembered with onOpenCast and cast as keys. The same OpenCastAction
 * instance is reused across recompositions and is rebuilt only when one of those two changes.
 */
@Composable
fun CastFeedCard(cast: CastItem, onOpenCast: (String) -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = remember(onOpenCast, cast) { OpenCastAction(onOpenCast, cast) }),
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Casts use only customCoverUri as the image source, next to coverKey. The art is
            // 64dp, a little smaller than the live room card's 72dp.
            CoverArtwork(cast.coverKey, cast.customCoverUri, cast.title, Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(cast.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(cast.djName, style = MaterialTheme.typography.bodySmall)
                // The duration goes through formatDuration. The play and like counts are printed
                // as raw integers, with no abbreviation.
                Text("${formatDuration(cast.durationSec)} · ▶ ${cast.playCount} · ♥ ${cast.likeCount}", color = SpringSlate, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Every text uses the caller's textColor, so the card's background colour must contrast with it.
 */
@Composable
fun TalkCardBody(talk: TalkItem, textColor: Color) {
    Column(Modifier.padding(16.dp)) {
        // The title row is skipped when the title is null or only whitespace.
        talk.title?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = textColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        // The font size comes from the talk itself (textSizeSp in sp). Long text is cut at six
        // lines with an ellipsis.
        Text(talk.text, color = textColor, fontSize = talk.textSizeSp.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        // The author and like line uses the same colour at 80% alpha, so it reads as secondary
        // text.
        Text("${talk.authorName} · ♥ ${talk.likeCount}", color = textColor.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * textColorHex goes straight to the Compose Color constructor. It must therefore be a packed ARGB
 * number rather than a string.
 */
@Composable
fun talkCardContent(talk: TalkItem) {
    TalkCardBody(talk, Color(talk.textColorHex))
}
