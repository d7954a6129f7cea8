/*
 * Keeps one screen state flow and drives audio playback from it. Each playback command first
 * rewrites activePlayer and then calls AudioEngine, while a coroutine on a one-second timer moves
 * the shown position forward. A track ends either through the engine's completion callback or when
 * the timer reaches its end; both paths run onAudioTrackFinished. Helpers also retry recording a
 * cast play and undo an optimistic live-room entry.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiCastPlayCountResponse
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.TalkItem
import com.selbelia.spring.model.TalkVoiceReply
import com.selbelia.spring.model.UserProfile
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository()


    /** До двух повторных попыток с удвоением паузы при сетевом сбое или серверной ошибке 5xx на учёт плея. */
    private suspend fun recordCastPlayWithRetry(
        castId: String,
        idempotencyKey: String
    ): ApiCastPlayCountResponse {
        // At most three attempts, with waits of 500 ms and then 1000 ms. If the third attempt
        // fails, its exception is rethrown to the caller.
        var delayMs = 500L
        var retriesLeft = 2
        while (true) {
            try {
                return backendRepository.recordCastPlay(
                    castId = castId,
                    idempotencyKey = idempotencyKey
                )
            } catch (e: CancellationException) {
                // Cancellation passes straight through and never uses up a retry.
                throw e
            } catch (e: IOException) {
                if (retriesLeft == 0) throw e
            } catch (e: HttpException) {
                val code = e.code()
                // Client errors and other non-5xx codes are thrown at once, with no retry.
                if (code !in 500..599 || retriesLeft == 0) throw e
            }
            retriesLeft--
            delay(delayMs)
            // The wait doubles after each failed attempt.
            delayMs *= 2
        }
    }
    private val audioEngine = AudioEngine(application.applicationContext)
    /**
     * Holds at most one ticker; every start and stop goes through this field.
     */
    private var playerTickerJob: Job? = null

    private val _uiState = MutableStateFlow(createInitialState(application))

    /** Раз в секунду сдвигает позицию плеера, пока идёт воспроизведение. */
    private fun startPlayerTicker() {
        // Cancelling the old loop first keeps two loops from both adding a second per tick.
        playerTickerJob?.cancel()
        playerTickerJob = viewModelScope.launch {
            while (true) {
                delay(1000L)
                // The loop stops on its own once the player is closed or paused.
                val player = _uiState.value.activePlayer ?: break
                if (!player.isPlaying) break
                // With durationSec 3, ticks show 1, then 2; on the third tick 2+1>=3 finishes the
                // track. The ticker never shows currentSec equal to durationSec.
                if (player.currentSec + 1 >= player.durationSec) {
                    onAudioTrackFinished()
                    break
                }
                _uiState.update {
                    it.copy(
                        activePlayer = player.copy(
                            currentSec = player.currentSec + 1
                        )
                    )
                }
            }
        }
    }

    private fun onAudioTrackFinished() {
        playerTickerJob?.cancel()
        // Leaves the track loaded but paused at 0. If no player is active, the state stays as it
        // was.
        _uiState.update { state ->
            state.activePlayer?.let { player ->
                state.copy(
                    activePlayer = player.copy(
                        currentSec = 0,
                        isPlaying = false
                    )
                )
            } ?: state
        }
    }

    /** Убираем оптимистичную запись комнаты из ленты и возвращаем live-состояние профиля. */
    private fun rollbackOptimisticLiveRoom(localRoomId: String, profileBeforeCreate: UserProfile) {
        // Restores only the two live fields from the snapshot, so other profile changes made since
        // then are kept.
        _uiState.update { state ->
            state.copy(
                liveRooms = state.liveRooms.filterNot { it.id == localRoomId },
                myProfile = state.myProfile.copy(
                    isLiveNow = profileBeforeCreate.isLiveNow,
                    activeLiveId = profileBeforeCreate.activeLiveId
                )
            )
        }
    }

    fun playTalkReply(talk: TalkItem, reply: TalkVoiceReply) {
        // If the caption is blank, the title falls back to the first 28 characters of the talk
        // text. durationSec is at least 1, so the ticker's end check and the seek range are never
        // empty.
        _uiState.update { state ->
            state.copy(
                activePlayer = ActivePlayerState(
                    contentId = reply.id,
                    sourceKind = "TALK",
                    title = reply.caption.ifBlank { talk.text.take(28) },
                    authorName = reply.authorName,
                    authorAvatarKey = reply.authorAvatarKey,
                    durationSec = max(1, reply.durationSec),
                    currentSec = 0,
                    isPlaying = true,
                    audioFilePath = reply.audioFilePath
                )
            )
        }
        audioEngine.startPlayback(
            path = reply.audioFilePath,
            onComplete = { onAudioTrackFinished() }
        )
        startPlayerTicker()
    }

    fun togglePlayerPlayPause() {
        val player = _uiState.value.activePlayer ?: return
        val nextPlaying = !player.isPlaying
        _uiState.update { state ->
            state.copy(
                activePlayer = player.copy(isPlaying = nextPlaying)
            )
        }
        if (nextPlaying) {
            // The engine resumes only when there is a file, but the ticker restarts either way.
            if (player.audioFilePath != null) {
                audioEngine.resumePlayback()
            }
            startPlayerTicker()
        } else {
            audioEngine.pausePlayback()
            playerTickerJob?.cancel()
        }
    }

    fun seekPlayer(sec: Int) {
        val player = _uiState.value.activePlayer ?: return
        // With durationSec 90, a seek to 120 gives 90 and a seek to -5 gives 0.
        val nextSec = sec.coerceIn(0, player.durationSec)
        _uiState.update { state ->
            state.copy(activePlayer = player.copy(currentSec = nextSec))
        }
        audioEngine.seekToSeconds(nextSec)
    }

    fun closePlayer() {
        // Stops the ticker and the engine before the player state is cleared.
        playerTickerJob?.cancel()
        audioEngine.stopPlayback()
        _uiState.update { state ->
            state.copy(activePlayer = null)
        }
    }

}
