/*
 * One carousel page with an optional announcement and optional live room, both defaulting null,
 * and the home carousel that pages through them: the published announcements first, then the
 * most listened live rooms.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelia.spring.data.ApiHomeAnnouncementResponse
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.ui.components.CoverArtwork
import com.selbelia.spring.ui.components.localizedText
import com.selbelia.spring.ui.components.localizedUiText

private data class LiveHomeCarouselPage(
    val announcement: ApiHomeAnnouncementResponse? = null,
    val liveRoom: LiveRoom? = null,
)

@Composable
fun LiveHomeCarousel(
    announcements: List<ApiHomeAnnouncementResponse>,
    rooms: List<LiveRoom>,
    language: AppLanguage,
    onOpenLive: (LiveRoom) -> Unit,
) {
    val pages = announcements.filter { it.isPublished }.map { LiveHomeCarouselPage(announcement = it) } +
        rooms.sortedByDescending { it.memberCount }.take(3).map { LiveHomeCarouselPage(liveRoom = it) }
    if (pages.isEmpty()) return
    val pagerState = rememberPagerState { pages.size }
    HorizontalPager(pagerState, Modifier.fillMaxWidth().height(160.dp)) { index ->
        val page = pages[index]
        val announcement = page.announcement
        val room = page.liveRoom
        val coverKey = announcement?.let { a -> CoverArtKey.entries.firstOrNull { it.name == a.coverKey } } ?: room?.coverKey ?: CoverArtKey.BANNER_LIVE
        Box(
            Modifier.padding(horizontal = 16.dp).fillMaxSize().clip(RoundedCornerShape(18.dp))
                .then(if (room != null) Modifier.clickable { onOpenLive(room) } else Modifier),
            contentAlignment = Alignment.BottomStart,
        ) {
            CoverArtwork(coverKey, announcement?.coverUrl ?: room?.sharedCoverUrl, announcement?.titleEn ?: room?.title.orEmpty(), Modifier.fillMaxSize())
            Column(Modifier.padding(16.dp)) {
                if (announcement != null) {
                    Text(localizedText(language, announcement.eyebrowEn, announcement.eyebrowId), color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Text(localizedText(language, announcement.titleEn, announcement.titleId), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(localizedText(language, announcement.bodyEn, announcement.bodyId), color = Color.White, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                } else if (room != null) {
                    Text(localizedUiText("TOP LIVE"), color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Text(room.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("${room.djName} · ${room.memberCount} ${localizedUiText("listeners")}", color = Color.White, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
