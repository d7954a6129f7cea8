/*
 * Keeps the app's whole screen state in one MutableStateFlow and changes it through copy-based
 * updates driven by user actions: tab and navigation choice, live filters, messages, announcements
 * and cast playback. Backend calls run in viewModelScope. On success their results are written
 * into state. On failure the exception message, or fallback text, goes into lastMessage, which
 * clearMessage resets to null.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiHomeAnnouncementRequest
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.data.buildCanonicalLiveShareLink
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.BottomNavDestination
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.HomeFeedTab
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    private var playerTickerJob: Job? = null
    /**
     * Preferences, backend repository and audio engine are each built once per view model from the
     * Application context.
     */
    private val prefs = SpringPreferences(application)
    private val backendRepository = SpringBackendRepository(application)
    private val audioEngine = AudioEngine(application)
    /**
     * Every change goes through update, which applies atomically but may rerun its lambda under
     * contention, so the lambdas here only copy state and do nothing else.
     */
    private val _uiState = MutableStateFlow(SpringUiState())

    fun selectHomeTab(tab: HomeFeedTab) {
        _uiState.update {
            it.copy(
                homeFeedTab = tab,
                bottomNav = BottomNavDestination.HOME
            )
        }
        // Called after the tab is stored, so the refresh sees the newly selected tab.
        refreshVisibleHomeDataIfStale()
    }

    fun selectBottomDestination(dest: BottomNavDestination) {
        _uiState.update { it.copy(bottomNav = dest) }
        // Only HOME and MY_INFO trigger a refresh; other destinations just switch the bottom bar.
        if (dest == BottomNavDestination.HOME || dest == BottomNavDestination.MY_INFO) refreshVisibleHomeDataIfStale()
    }

    fun selectLiveKeyword(keyword: String) {
        _uiState.update { it.copy(liveKeywordFilter = keyword) }
    }

    fun toggleLiveGridMode() {
        _uiState.update { it.copy(isLiveGridMode = !it.isLiveGridMode) }
    }

    fun showMessage(msg: String) {
        _uiState.update { it.copy(lastMessage = msg) }
    }

    suspend fun createLiveShareLink(roomId: String?): String =
        buildCanonicalLiveShareLink(roomId)


    fun setLanguage(language: AppLanguage) {
        viewModelScope.launch {
            prefs.setLanguage(language)
        }
    }

    fun refreshPublicAnnouncements() {
        viewModelScope.launch {
            try {
                val value = backendRepository.publicAnnouncements()
                _uiState.update { it.copy(homeAnnouncements = value) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load announcements")
            }
        }
    }

    fun refreshAdminAnnouncements() {
        // Non-admins never reach the network, and adminAnnouncements stays as it was.
        if (!_uiState.value.isAdmin) return
        viewModelScope.launch {
            try {
                val value = backendRepository.adminAnnouncements()
                _uiState.update { it.copy(adminAnnouncements = value) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load admin announcements")
            }
        }
    }

    fun saveAnnouncement(announcementId: String?, request: ApiHomeAnnouncementRequest) {
        viewModelScope.launch {
            runCatching {
                if (announcementId == null) {
                    backendRepository.createAnnouncement(request)
                } else {
                    backendRepository.updateAnnouncement(announcementId, request)
                }
                // After the write, both lists are fetched again, admin first and then public, so
                // both screens show the change. The pair is destructured in onSuccess. A failure
                // at any step leaves both lists unchanged and shows the error.
                backendRepository.adminAnnouncements() to backendRepository.publicAnnouncements()
            }.onSuccess { (adminValue, publicValue) ->
                _uiState.update { it.copy(adminAnnouncements = adminValue, homeAnnouncements = publicValue) }
                showMessage("Announcement saved")
            }.onFailure { error ->
                showMessage(error.message ?: "Could not save announcement")
            }
        }
    }

    fun deleteAnnouncement(announcementId: String) {
        viewModelScope.launch {
            try {
                backendRepository.deleteAnnouncement(announcementId)
                // The two fetches run one after the other. If either throws, neither list is
                // updated, the error message is shown, and the delete may already have taken
                // effect.
                val adminValue = backendRepository.adminAnnouncements()
                val publicValue = backendRepository.publicAnnouncements()
                _uiState.update { it.copy(adminAnnouncements = adminValue, homeAnnouncements = publicValue) }
                showMessage("Announcement deleted")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not delete announcement")
            }
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(lastMessage = null) }
    }

    fun playCast(cast: CastItem) {
        // The previous cast's ticker job and audio are stopped first, so they don't keep running
        // alongside the new one.
        playerTickerJob?.cancel()
        audioEngine.stopPlayback()
        // A cast reporting 0 or -5 seconds gets a duration of 1, so durationSec in the player
        // state is always at least 1.
        val effectiveDuration = max(1, cast.durationSec)
        _uiState.update {
            it.copy(
                activePlayer = ActivePlayerState(
                    sourceId = cast.id,
                    sourceKind = "CAST",
                    title = cast.title,
                    subtitle = cast.djName,
                    coverKey = cast.coverKey,
                    customCoverUri = cast.customCoverUri,
                    durationSec = effectiveDuration,
                    elapsedSec = 0,
                    isPlaying = true,
                    audioFilePath = cast.audioFilePath
                )
            )
        }
        // The player state is published before this coroutine starts, so the UI shows the new cast
        // at elapsed 0 with isPlaying true right away.
        viewModelScope.launch {
            playCastWork(cast)
        }
    }

}
