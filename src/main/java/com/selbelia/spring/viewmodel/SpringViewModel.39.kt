/*
 * Holds the screen's state in a private StateFlow of SpringUiState and fills it with weekly
 * rankings fetched from the backend repository. refreshWeeklyRankings runs in viewModelScope: it
 * sets the loading flag, fetches, maps three ranking lists into entries, then writes either the
 * results or an error. Clearing the model stops a broadcast that is still preparing and releases
 * the audio engine.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiWeeklyRankingEntry
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.RankingCategory
import com.selbelia.spring.model.RankingEntry
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(app: Application) : AndroidViewModel(app) {
    private val backendRepository = SpringBackendRepository()
    private val audioEngine = AudioEngine()

    private val _uiState = MutableStateFlow(SpringUiState())

    // ── Weekly Rankings ─────────────────────────────────────────────────────

    fun refreshWeeklyRankings() {
        viewModelScope.launch {
            // Set loading and clear any old error before the fetch; entries from an earlier load
            // stay until replaced.
            _uiState.update { it.copy(isRankingsLoading = true, rankingsError = null) }
            try {
                val raw = backendRepository.weeklyRankings()
                // Maps API ranking rows to ranked entries, in the order the backend returned them.
                suspend fun entries(list: List<ApiWeeklyRankingEntry>): List<RankingEntry> = coroutineScope {
                    // Rank is the 1-based list position, so the third row gets rank 3; itemCount
                    // goes into followers and score into country, with a null score becoming an
                    // empty string.
                    list.mapIndexed { i, r ->
                        RankingEntry(
                            rank = i + 1,
                            profile = com.selbelia.spring.model.DjProfile(
                                id = r.id,
                                name = r.name,
                                followers = r.itemCount,
                                country = r.score ?: "",
                                genre = "",
                            ),
                            coinsEarned = null,
                        )
                    }
                }
                val topDjs = entries(raw.topDjs)
                val topCasts = entries(raw.topCasts)
                val topSpenders = entries(raw.topSpenders)
                // Each category keeps its own list, which is empty when the backend sent no rows.
                val top = mapOf(
                    RankingCategory.WEEKLY_TOP_DJ to topDjs,
                    RankingCategory.WEEKLY_TOP_CAST to topCasts,
                    RankingCategory.WEEKLY_TOP_SPENDER to topSpenders,
                )
                _uiState.update { it.copy(rankingEntries = top, isRankingsLoading = false) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine rather than
                // showing up as a rankings error.
                throw e
            } catch (e: Exception) {
                // Other failures end loading and keep the previous entries; a null message falls
                // back to fixed text.
                _uiState.update { it.copy(isRankingsLoading = false, rankingsError = e.message ?: "Weekly rankings are unavailable.") }
            }
        }
    }

    override fun onCleared() {
        // The service is stopped only while PREPARING; any other status is left running.
        if (com.selbelia.spring.data.LiveBroadcastService.broadcastState.value.status == com.selbelia.spring.data.LiveBroadcastStatus.PREPARING) {
            com.selbelia.spring.data.LiveBroadcastService.stop(getApplication())
        }
        super.onCleared()
        audioEngine.release()
    }

}
