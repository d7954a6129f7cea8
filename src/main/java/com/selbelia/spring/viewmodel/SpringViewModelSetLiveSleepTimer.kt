/*
 * Waits the given number of minutes, ends the live room, and then clears the sleep-timer setting.
 */
package com.selbelia.spring.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun SpringViewModel.performSetLiveSleepTimer(
    minutes: Int,
    liveId: String,
) {
    delay(minutes.toLong() * 60_000L)
    endLiveRoom(liveId) {}
    _uiState.update { it.copy(activeLiveSleepMinutes = null) }
}
