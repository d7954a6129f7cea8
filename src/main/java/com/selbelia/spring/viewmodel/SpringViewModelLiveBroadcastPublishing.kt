package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.LiveBroadcastState
import com.selbelia.spring.data.LiveBroadcastStatus

// True once the broadcast for the given room has either started publishing or failed.
internal fun isLiveBroadcastPublishing(
    state: LiveBroadcastState,
    roomId: String,
): Boolean = state.roomId == roomId &&
    state.status in setOf(LiveBroadcastStatus.PUBLISHING, LiveBroadcastStatus.FAILED)
