/*
 * Keeps the app's UI state in one state flow and connects the preferences, the backend repository
 * and the audio engine to it. On construction it starts collectors on the live-listener playback
 * service, resends any stored listener-leave request, and restores the backend session from an
 * access token or a refresh token before syncing data. Background work is tracked in Job fields so
 * a later call can check whether one is still active. The live-socket, session and pending-media
 * fields are internal state shared with the rest of the class, and all work runs in
 * viewModelScope.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.LiveListenerPlaybackService
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.LiveMediaProvider
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    internal val prefs = SpringPreferences(application)
    internal val backendRepository = SpringBackendRepository(application)
    val audioEngine: AudioEngine = AudioEngine(application)

    /**
     * Writable within the module. UI code collects uiState, and writers go through update so that
     * each change is an atomic read-modify-write of the whole SpringUiState.
     */
    internal val _uiState = MutableStateFlow(SpringUiState())
    val uiState: StateFlow<SpringUiState> = _uiState.asStateFlow()

    /**
     * Kept so that checkForAppUpdate can skip a new launch while the previous check is still
     * active.
     */
    private var appUpdateCheckJob: Job? = null
    private var splashStarted = false
    private var liveHeartbeatJob: Job? = null
    private var liveSleepTimerJob: Job? = null
    private var sessionExpiryJob: Job? = null
    private var monthlyDjChoicePollingJob: Job? = null
    private var monthlyDjChoiceRefreshJob: Job? = null
    private var connectionUserId: String? = null
    private var connectionFollowing = false
    private val liveLikeMutationMutex = Mutex()
    internal val liveRoomCreationMutex = Mutex()
    internal var playerTickerJob: Job? = null
    private var walletRefreshJob: Job? = null
    private var castFeedRefreshJob: Job? = null
    private var talkFeedRefreshJob: Job? = null
    private var lastWalletRefreshAttemptAtMs: Long? = null
    private var lastCastFeedRefreshAttemptAtMs: Long? = null
    private var lastTalkFeedRefreshAttemptAtMs: Long? = null
    internal val pendingCastPlayIdempotencyKeys = mutableMapOf<String, String>()

    /** State of the live socket: generation counter, target room and pending reconnect. */
    internal var liveSocketGeneration = 0L
    internal var liveSocketRoomId: String? = null
    private var liveSocketReconnectJob: Job? = null
    private var liveSocketReconnectAttempt = 0

    /** The live-listener presence session id; null while not joined to a stream. */
    internal var liveListenerSessionId: String? = null

    /** Backend media details for the live room, kept until the media connection is set up. */
    internal var pendingLiveMediaProvider: LiveMediaProvider? = null
    internal var pendingLiveMediaMeetingId: String? = null
    internal var pendingLiveMediaAuthToken: String? = null

    /** Resolved ingest details for the live stream. */
    internal var pendingLiveRtmpName: String? = null
    internal var pendingLiveSrtUrl: String? = null

    init {
        viewModelScope.launch {
            LiveListenerPlaybackService.playbackState.collect {
                // Only an echo for the room currently shown counts. A blank room id, playback for
                // a room the UI has left, or a state that is not playing adds no message.
                if (
                    !it.roomId.isNullOrBlank() &&
                    it.roomId == _uiState.value.live.roomId &&
                    it.isPlaying
                ) {
                    addLocalMessage(it.roomId, "You started listening.", isSpeaking = true)
                    // Consume the one-shot join echo so a later re-entry cannot repeat it.
                    prefs.setPendingLiveJoinEcho(null)
                }
            }
        }
        // A user-initiated stop of the listener playback closes the presence session.
        viewModelScope.launch {
            LiveListenerPlaybackService.userStopRequests.collect { stopRequest ->
                val stoppedRoomId = stopRequest.roomId
                // If the stopped room is still the one shown and the user is speaking or live
                // playback continues, the presence session stays open.
                val stillBroadcasting = _uiState.value.live.let {
                    it.roomId == stoppedRoomId && (it.speaking || it.isLivePlaying)
                }
                if (stillBroadcasting) return@collect
                // Wait for the player teardown before the presence-leave request goes out.
                LiveListenerPlaybackService.awaitStop(1_500L)
                amendOpenPledgeStopReceipts(stoppedRoomId)
                // Clearing the id before the network call means a second stop request for the same
                // session finds null and returns without sending another leave.
                val sessionId = liveListenerSessionId ?: return@collect
                liveListenerSessionId = null
                // Persist the leave first, so an interrupted request leaves a retryable record.
                prefs.setPendingLiveListenerLeave(stoppedRoomId, sessionId)
                try {
                    withTimeout(5_000L) {
                        backendRepository.leaveLiveStream(stoppedRoomId, sessionId)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Keep the record so a later retry can send the leave.
                    Log.w(
                        "SpringViewModel",
                        "Could not send /listener/leave now; the next join will retry it.",
                        error
                    )
                    return@collect
                }
                // Reached only after the leave request returned, so the stored record is removed.
                prefs.setPendingLiveListenerLeave(null, null)
            }
        }
        // Runs on the IO dispatcher alongside the session restore below, to resend a leave that an
        // earlier failed attempt left in preferences.
        viewModelScope.launch(Dispatchers.IO) {
            retryPendingListenerLeaves()
        }

        observePreferences()
        refreshPublicAnnouncements()
        startSplashSequence()
        // With a valid access token, data syncs at once. With only a refresh token, the session is
        // refreshed first. With neither, leftover session data is cleared.
        if (backendRepository.session.hasValidAccessToken()) {
            scheduleSessionExpiry()
            syncBackendData()
        } else if (!backendRepository.session.refreshToken.isNullOrBlank()) {
            viewModelScope.launch {
                try {
                    backendRepository.refreshSession()
                    scheduleSessionExpiry()
                    syncBackendData()
                } catch (exception: Exception) {
                    if (exception is CancellationException) throw exception
                    // After a failed refresh the session is cleared, and the auth-mode check below
                    // decides whether the user must sign in again.
                    backendRepository.session.clear()
                    // Re-authentication is forced only for a user who was authenticated.
                    if (prefs.authModeFlow.first() == AuthMode.AUTHENTICATED) {
                        prefs.setGoogleReauthRequired(true)
                        prefs.setAuthMode(AuthMode.NONE)
                    }
                }
            }
        } else {
            backendRepository.session.clear()
        }
    }

    /**
     * Fetches the app-update manifest and surfaces it when it is newer than the installed build.
     * I/O and decoding failures are logged.
     */
    fun checkForAppUpdate() {
        // A check already in flight makes this call a no-op, so repeated calls do not start a
        // second fetch.
        if (appUpdateCheckJob?.isActive == true) return
        appUpdateCheckJob = viewModelScope.launch {
            try {
                // PackageInfoCompat combines the major and minor version codes into one Long,
                // which is compared with the manifest's versionCode.
                val currentBuild = getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
                    .let(PackageInfoCompat::getLongVersionCode)
                val state = backendRepository.fetchAppUpdateManifest()
                _uiState.update {
                    // takeIf keeps the manifest only when it is newer. With versionCode 42 and
                    // installed build 41 it is shown; with 41 or lower, appUpdateManifest becomes
                    // null, which clears any earlier notice.
                    it.copy(appUpdateManifest = state.takeIf { nextState ->
                        nextState.versionCode > currentBuild
                    })
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: IOException) {
                Log.w("SpringViewModel", "App update check failed", exception)
            } catch (exception: SerializationException) {
                Log.w("SpringViewModel", "App update manifest could not be decoded", exception)
            }
        }
    }

}
