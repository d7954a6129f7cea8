/*
 * One carousel page with an optional announcement and optional live room, both defaulting null.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.data.ApiHomeAnnouncementResponse
import com.selbelia.spring.model.LiveRoom

private data class LiveHomeCarouselPage(
    val announcement: ApiHomeAnnouncementResponse? = null,
    val liveRoom: LiveRoom? = null,
)
