/*
 * Stateless helpers for the view model: host name fallback, ISO-8601 parsing, refresh throttling,
 * grouped number formatting, relative time labels and cover art chosen by keyword; only
 * relativeTime reads the clock.
 */
package com.selbelia.spring.viewmodel

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.BuildConfig
import com.selbelia.spring.data.ApiCastPlayCountResponse
import com.selbelia.spring.data.ApiCreateCastRequest
import com.selbelia.spring.data.ApiCreateLiveRequest
import com.selbelia.spring.data.ApiFanBoardPostRequest
import com.selbelia.spring.data.ApiGiftRequest
import com.selbelia.spring.data.ApiHomeAnnouncementRequest
import com.selbelia.spring.data.ApiLiveEvent
import com.selbelia.spring.data.ApiLiveRecordingResponse
import com.selbelia.spring.data.ApiLoginRequest
import com.selbelia.spring.data.ApiNotificationResponse
import com.selbelia.spring.data.ApiPublicUserResponse
import com.selbelia.spring.data.ApiRegisterRequest
import com.selbelia.spring.data.ApiSettingsRequest
import com.selbelia.spring.data.ApiUpdateUserRequest
import com.selbelia.spring.data.ApiUserResponse
import com.selbelia.spring.data.ApiVoiceCharacterVoteSummaryResponse
import com.selbelia.spring.data.ApiWeeklyRankingEntry
import com.selbelia.spring.data.AudioEngine
import com.selbelia.spring.data.FcmDeviceTokenManager
import com.selbelia.spring.data.GoogleCredentialResult
import com.selbelia.spring.data.ListenerPlaybackStopRequest
import com.selbelia.spring.data.LiveAudioPlaybackStatus
import com.selbelia.spring.data.LiveBroadcastConfig
import com.selbelia.spring.data.LiveBroadcastService
import com.selbelia.spring.data.LiveBroadcastStatus
import com.selbelia.spring.data.LiveListenerLeaveQueue
import com.selbelia.spring.data.LiveListenerPlaybackService
import com.selbelia.spring.data.LiveListenerPlaybackState
import com.selbelia.spring.data.LiveRealtimeKitCredentials
import com.selbelia.spring.data.LiveRouteExitPolicy
import com.selbelia.spring.data.LiveSessionExpiryPolicy
import com.selbelia.spring.data.PendingLiveListenerLeave
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.data.SpringSessionStore
import com.selbelia.spring.data.buildCanonicalLiveShareLink
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.AlarmSettings
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.BottomNavDestination
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.CastReply
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.FanBoardMessage
import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.model.LivePublishProtocol
import com.selbelia.spring.model.LiveRecordingItem
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.PlaybackSettings
import com.selbelia.spring.model.RankingCategory
import com.selbelia.spring.model.RankingEntry
import com.selbelia.spring.model.SpEconomy
import com.selbelia.spring.model.SpTransaction
import com.selbelia.spring.model.SpringGift
import com.selbelia.spring.model.SpringNotification
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.model.TalkComment
import com.selbelia.spring.model.TalkItem
import com.selbelia.spring.model.TalkVoiceReply
import com.selbelia.spring.model.UserProfile
import com.selbelia.spring.model.VoiceCharacterVoteCount
import com.selbelia.spring.model.coalesceLiveLoveNotification
import com.selbelia.spring.model.reconcileLiveChatMessage
import com.selbelia.spring.model.shouldAnimateSharedLiveLove
import com.selbelia.spring.model.takeCodePoints
import java.io.File
import java.io.IOException
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException

private const val HOME_CONTENT_REFRESH_INTERVAL_MILLIS = 60_000L

/**
 * 60 * 60 * 1_000 gives 3,600,000 ms, which is one hour.
 */
private const val MONTHLY_DJ_CHOICE_REFRESH_INTERVAL_MILLIS = 60 * 60 * 1_000L

private const val LIVE_CREATE_CLEANUP_DELAY_MILLIS = 25_000L

internal fun resolveLiveHostDisplayName(
    nickname: String?,
    username: String?,
): String? {
    // Blank counts as missing, so a nickname of spaces falls through to username, and the result
    // is null when both are blank.
    return nickname?.takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.isNotBlank() }
}

internal fun parseIsoInstantMillis(value: String): Long? {
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}

internal fun isServerDataRefreshDue(
    lastAttemptAtMs: Long?,
    nowMs: Long,
    minimumIntervalMs: Long,
): Boolean {
    // A null last attempt counts as never tried and is due at once; with last 1,000, now 61,000
    // and interval 60,000 the result is true.
    return lastAttemptAtMs == null || nowMs - lastAttemptAtMs >= minimumIntervalMs
}

internal fun formatSpAmount(amount: Int): String {
    return NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).format(amount)
}

internal fun relativeTime(createdAt: String?): String {
    if (createdAt.isNullOrBlank()) return "Just now"
    return try {
        val instant = Instant.parse(createdAt)
        val now = Instant.now()
        // Clamped at zero so a future timestamp shows Just now; 7,200 s lands in the hour branch
        // and gives 2h ago.
        val seconds = Duration.between(instant, now).seconds.coerceAtLeast(0)
        when {
            seconds < 60 -> "Just now"
            seconds < 3600 -> "${seconds / 60}m ago"
            seconds < 86_400 -> "${seconds / 3600}h ago"
            seconds < 604_800 -> "${seconds / 86_400}d ago"
            else -> "${seconds / 604_800}w ago"
        }
    } catch (e: Exception) {
        "Just now"
    }
}

// Picks a cover by the first keyword group found in the room's combined text.
internal fun coverForRoom(title: String, greeting: String, keyword: String): CoverArtKey {
    val text = "$title $greeting $keyword".lowercase()
    return when {
        listOf("asmr", "sleep", "night", "relax").any { text.contains(it) } -> CoverArtKey.ASMR_NIGHT
        listOf("acoustic", "music", "vinyl", "song").any { text.contains(it) } -> CoverArtKey.ACOUSTIC_STAGE
        listOf("talk", "story", "chat", "voice").any { text.contains(it) } -> CoverArtKey.TALK_ABSTRACT
        else -> CoverArtKey.BANNER_LIVE
    }
}

/*
 * Keeps the app's UI state in one state flow and connects the preferences, the backend repository
 * and the audio engine to it. On construction it starts collectors on the live-listener playback
 * service, resends any stored listener-leave request, and restores the backend session from an
 * access token or a refresh token before syncing data. Background work is tracked in Job fields so
 * a later call can check whether one is still active. The live-socket, session and pending-media
 * fields are internal state shared with the rest of the class, and all work runs in
 * viewModelScope.
 */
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
                // Mirrors the listener service's playback into the state the live screens read.
                _uiState.update { state -> state.copy(liveListenerPlayback = it, liveAudioPlaybackStatus = it.status) }
            }
        }
        // A user-initiated stop of the listener playback closes the presence session.
        viewModelScope.launch {
            LiveListenerPlaybackService.userStopRequests.collect { stopRequest ->
                handleListenerPlaybackStopRequest(stopRequest)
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


    /*
     * Keeps screen state in step with stored preferences: the dismissal write runs through
     * SpringPreferences on viewModelScope, and each stored flow is collected into a matching property,
     * so all its coroutines stop when the view model is cleared.
     */
    /**
     * One preferences instance serves both the dismissal write and every flow collected below.
     */

    fun dismissAppUpdate(versionCode: Long) {
        viewModelScope.launch {
            try {
                prefs.setDismissedAppUpdateVersion(versionCode)
            } catch (e: IOException) {
                Log.e("SpringViewModel", "Could not save app update dismissal", e)
                showMessage("Could not save the update reminder preference.")
            }
        }
    }

    private fun observePreferences() {
        // Each flow gets its own coroutine because collect suspends while the flow keeps emitting,
        // so collecting them in sequence inside one coroutine would never reach the later flows.
        viewModelScope.launch {
            prefs.dismissedAppUpdateVersionFlow.collect(DismissedUpdateVersionStateCollector(this@SpringViewModel))
        }
        viewModelScope.launch {
            prefs.authModeFlow.collect { mode -> _uiState.update { it.copy(authMode = mode) } }
        }
        viewModelScope.launch {
            prefs.googleReauthRequiredFlow.collect { required -> _uiState.update { it.copy(requiresGoogleReauthentication = required) } }
        }
        viewModelScope.launch {
            prefs.spBalanceFlow.collect { balance -> _uiState.update { it.copy(spBalance = balance) } }
        }
        viewModelScope.launch {
            prefs.exchangeableBalanceFlow.collect { balance -> _uiState.update { it.copy(exchangeableSp = balance) } }
        }
        viewModelScope.launch {
            prefs.alarmSettingsFlow.collect { s -> _uiState.update { it.copy(alarmSettings = s) } }
        }
        viewModelScope.launch {
            prefs.playbackSettingsFlow.collect { s -> _uiState.update { it.copy(playbackSettings = s) } }
        }
        viewModelScope.launch {
            prefs.languageFlow.collect { l -> _uiState.update { it.copy(language = l) } }
        }
    }

    /*
     * Runs the startup and intro-dismissal flow, keeping all screen state in one MutableStateFlow that
     * each method changes through update. The splash sequence waits a minimum animation time, then
     * reads the saved auth mode and reauth flag from preferences. An authenticated mode without a
     * valid access token is demoted before deciding whether to stay on the intro. Every exit path
     * slides the intro away the same way: set introSlideOffset to 0, wait 500 ms, then clear
     * isLoading.
     */
    /**
     * Never reset, so repeated calls launch the splash coroutine only once per ViewModel.
     */

    private val briefAnimationMinMs = 2000L

    private fun startSplashSequence() {
        if (splashStarted) return
        splashStarted = true
        viewModelScope.launch {
            // The child animation and the outer delay run concurrently, so join returns after about
            // 2000 ms in total, not 3400.
            val animationReady = launch { performSplashAnimation() }
            delay(briefAnimationMinMs)
            animationReady.join()

            // first() reads the stored value once instead of observing later changes.
            val savedMode = prefs.authModeFlow.first()
            var resolvedMode = savedMode
            var requiresGoogleReauth = prefs.googleReauthRequiredFlow.first()
            // An authenticated mode without a valid token falls back to the intro and asks for Google sign-in again.
            if (resolvedMode == AuthMode.AUTHENTICATED && !backendRepository.session.hasValidAccessToken()) {
                resolvedMode = AuthMode.NONE
                requiresGoogleReauth = true
                prefs.setGoogleReauthRequired(true)
                prefs.setAuthMode(resolvedMode)
            }

            _uiState.update {
                it.copy(requiresGoogleReauthentication = requiresGoogleReauth)
            }

            // NONE stays on the intro: the boot transition is marked finished and isLoading stays
            // true.
            if (resolvedMode != AuthMode.AUTHENTICATED && resolvedMode != AuthMode.SKIPPED) {
                _uiState.update { it.copy(showIntroLoginSheet = true) }
                return@launch
            }
            _uiState.update { it.copy(splashAlpha = 0f) }
            delay(500L)
            _uiState.update { it.copy(splashVisible = false, showIntroLoginSheet = false) }
        }
    }

    fun dismissIntroAfterLogin(mode: AuthMode, nickname: String? = null) {
        viewModelScope.launch {
            // While reauth is required, only AUTHENTICATED may leave the intro; SKIPPED shows the
            // message and nothing is saved.
            if (_uiState.value.requiresGoogleReauthentication && mode != AuthMode.AUTHENTICATED) {
                showMessage("Sign in with Google to continue.")
                return@launch
            }
            // An authenticated request without a valid token is stored as SKIPPED.
            val resolvedMode = if (mode == AuthMode.AUTHENTICATED && !backendRepository.session.hasValidAccessToken()) {
                AuthMode.SKIPPED
            } else {
                mode
            }
            prefs.setAuthMode(resolvedMode)
            if (!nickname.isNullOrBlank()) {
                val updatedProfile = _uiState.value.myProfile.copy(nickname = nickname)
                // Replaces the user with the same id, so the users list matches myProfile.
                _uiState.update { s -> s.copy(myProfile = updatedProfile, users = s.users.map { if (it.id == updatedProfile.id) updatedProfile else it }) }
            }
            _uiState.update { s -> s.copy(splashAlpha = 0f, showIntroLoginSheet = false, authMode = resolvedMode) }
            delay(500L)
            _uiState.update { it.copy(splashVisible = false) }
        }
    }

    fun openEmailLogin() {
        // Leaves authMode and preferences unchanged.
        _uiState.update { it.copy(splashAlpha = 0f, showIntroLoginSheet = false) }
        viewModelScope.launch {
            delay(500L)
            _uiState.update { it.copy(splashVisible = false) }
        }
    }


    /*
     * Handles sign-in for the app: email registration, email login and the loading flag for a Google
     * sign-in flow, all kept in one observable UI state. Register and login run the same steps on a
     * coroutine: call the backend, persist the authenticated mode and clear the stored Google re-auth
     * flag, schedule session expiry, merge the returned user into the cached profile, publish the new
     * state, sync backend data, then invoke the caller's callback. Both refuse to start while the
     * state demands Google re-authentication, although login can be let through for admin
     * re-authentication. Failures surface only as a message.
     */
    /**
     * The repository is built once per ViewModel from the base URL set in the build config, so
     * every request from this instance goes to that host.
     */

    /**
     * Single holder of screen state; every write goes through update, which reapplies its copy to
     * the latest value, so the login and register coroutines and the Google loading toggles do not
     * overwrite each other's fields.
     */

    fun registerBackend(
        identifier: String,
        password: String,
        nickname: String,
        onSuccess: (() -> Unit)?,
    ) {
        // Registration has no bypass: while Google re-authentication is pending it only shows a
        // message and never calls the backend.
        if (_uiState.value.requiresGoogleReauthentication) {
            showMessage("Sign in with Google to continue.")
            return
        }
        viewModelScope.launch {
            runCatching {
                backendRepository.register(
                    ApiRegisterRequest(
                        identifier = identifier,
                        password = password,
                        nickname = nickname,
                        termsAccepted = true,
                    ),
                )
            }.onSuccess { session ->
                prefs.setAuthMode(AuthMode.AUTHENTICATED)
                prefs.setGoogleReauthRequired(false)
                scheduleSessionExpiry()
                // Merge the backend user into the locally held profile.
                val profile = _uiState.value.myProfile.copy(
                    id = session.user.id,
                    nickname = session.user.nickname,
                    uniqueId = session.user.uniqueId,
                    customAvatarUri = session.user.avatarUrl,
                    isDefaultLogoAvatar = session.user.avatarUrl.isNullOrBlank(),
                    isDjChoice = session.user.isDjChoice,
                    country = session.user.country,
                    followerCount = session.user.followerCount.toInt(),
                    followingCount = session.user.followingCount.toInt(),
                )
                // Only the listed fields are replaced and the rest of the state is kept. In the
                // profile above, usesDefaultAvatar is true for a null, empty or blank avatar URL,
                // such as "  ".
                _uiState.update {
                    it.copy(
                        authMode = AuthMode.AUTHENTICATED,
                        myProfile = profile,
                        isAdmin = session.user.isAdmin,
                        isUsernameSetupRequired = !session.user.usernameSet,
                    )
                }
                // Data sync starts only after the state is marked authenticated, and the caller's
                // callback runs last, after both.
                syncBackendData()
                onSuccess?.invoke()
            }.onFailure { error ->
                showMessage((error as? HttpException)?.let(backendRepository::serverErrorMessage) ?: error.message ?: "Registration failed")
            }
        }
    }

    fun loginBackend(
        identifier: String,
        password: String,
        onSuccess: (() -> Unit)? = null,
        allowAdminReauthentication: Boolean = false,
    ) {
        // With allowAdminReauthentication, a password login goes ahead even while Google
        // re-authentication is required; without it, the call stops with a message.
        if (_uiState.value.requiresGoogleReauthentication && !allowAdminReauthentication) {
            showMessage("Sign in with Google to continue.")
            return
        }
        viewModelScope.launch {
            runCatching {
                backendRepository.login(ApiLoginRequest(identifier = identifier, password = password))
            }.onSuccess { session ->
                prefs.setAuthMode(AuthMode.AUTHENTICATED)
                prefs.setGoogleReauthRequired(false)
                scheduleSessionExpiry()
                // Merge the backend user into the locally held profile.
                val profile = _uiState.value.myProfile.copy(
                    id = session.user.id,
                    nickname = session.user.nickname,
                    uniqueId = session.user.uniqueId,
                    customAvatarUri = session.user.avatarUrl,
                    isDefaultLogoAvatar = session.user.avatarUrl.isNullOrBlank(),
                    isDjChoice = session.user.isDjChoice,
                    country = session.user.country,
                    followerCount = session.user.followerCount.toInt(),
                    followingCount = session.user.followingCount.toInt(),
                )
                // Unlike registration, login also clears requiresGoogleReauthentication, because
                // the admin path can reach this point while that flag is still set.
                _uiState.update {
                    it.copy(
                        authMode = AuthMode.AUTHENTICATED,
                        myProfile = profile,
                        isAdmin = session.user.isAdmin,
                        requiresGoogleReauthentication = false,
                        isUsernameSetupRequired = !session.user.usernameSet,
                    )
                }
                syncBackendData()
                onSuccess?.invoke()
            }.onFailure { error ->
                showMessage((error as? HttpException)?.let(backendRepository::serverErrorMessage) ?: error.message ?: "Login failed")
            }
        }
    }

    fun beginGoogleSignIn() {
        // Repeated calls have no further effect: the flag is set only when it is not already
        // loading.
        if (!_uiState.value.isGoogleSignInLoading) {
            _uiState.update { it.copy(isGoogleSignInLoading = true) }
        }
    }

    fun cancelGoogleSignInLoading() {
        // Clears the loading flag unconditionally, whether or not beginGoogleSignIn ran first.
        _uiState.update { it.copy(isGoogleSignInLoading = false) }
    }

    /*
     * Turns Google sign-in results and username submissions into backend calls and writes their
     * outcomes into a single UI state flow. A sign-in result other than Success only clears the Google
     * loading flag and shows a message. Success posts the ID token, records authenticated mode in
     * preferences, starts a session-expiry timer and merges the returned user into the profile.
     * Username saving blocks a second submit while isUsernameSaving is set. Login and 401 recovery
     * both restart the one expiry job, so at most one timer is pending.
     */
    /**
     * Each coroutine reads value and then calls update, and copying myProfile keeps any fields the
     * backend response does not supply.
     */
    /**
     * The same prefs instance is handed to the repository, and the trailing lambda lets the
     * repository call back into handleSessionExpired.
     */
    /**
     * Holds at most one pending expiry coroutine, because scheduleSessionExpiry cancels the
     * previous one before it launches a new one.
     */

    fun loginWithGoogle(result: GoogleCredentialResult, onSuccess: (() -> Unit)?) {
        // Every branch except Success clears the loading flag, shows a message and returns before
        // any coroutine starts, so credential is always a Success here.
        val credential = when (result) {
            is GoogleCredentialResult.Cancelled -> {
                cancelGoogleSignInLoading()
                showMessage("Google sign-in cancelled.")
                return
            }
            is GoogleCredentialResult.GmailRequired -> {
                cancelGoogleSignInLoading()
                showMessage("Sorry, use a gmail.com account.")
                return
            }
            is GoogleCredentialResult.MissingConfiguration -> {
                cancelGoogleSignInLoading()
                showMessage("Set springProdGoogleServerClientId in Gradle and GOOGLE_CLIENT_ID on the API server.")
                return
            }
            is GoogleCredentialResult.Failed -> {
                cancelGoogleSignInLoading()
                showMessage(result.message)
                return
            }
            is GoogleCredentialResult.Success -> result
        }

        viewModelScope.launch {
            try {
                Log.i("SpringGoogleAuth", "Submitting Google credential to Spring API")
                val response = backendRepository.googleLogin(credential.idToken)
                Log.i("SpringGoogleAuth", "Spring API sign-in succeeded")
                // Preferences are written before the expiry job is scheduled, and
                // scheduleSessionExpiry reads the session only after googleLogin has returned.
                prefs.setAuthMode(AuthMode.AUTHENTICATED)
                prefs.setGoogleReauthRequired(false)
                scheduleSessionExpiry()
                // Follower and following counts are narrowed with toInt. useDefaultAvatar is true
                // when avatarUrl is null or blank, for example "" or "  ".
                val profile = _uiState.value.myProfile.copy(
                    id = response.user.id,
                    nickname = response.user.nickname,
                    uniqueId = response.user.uniqueId,
                    customAvatarUri = response.user.avatarUrl,
                    isDefaultLogoAvatar = response.user.avatarUrl.isNullOrBlank(),
                    isDjChoice = response.user.isDjChoice,
                    country = response.user.country,
                    followerCount = response.user.followerCount.toInt(),
                    followingCount = response.user.followingCount.toInt()
                )
                // usernamePrompt is the inverse of usernameSet, so an account with no username
                // sees the prompt right after sign-in.
                _uiState.update {
                    it.copy(
                        splashVisible = false,
                        isGoogleSignInLoading = false,
                        authMode = AuthMode.AUTHENTICATED,
                        myProfile = profile,
                        isAdmin = response.user.isAdmin,
                        showIntroLoginSheet = false,
                        isUsernameSetupRequired = !response.user.usernameSet,
                        usernameError = null
                    )
                }
                // syncBackendData runs only after the state shows the authenticated user, and
                // onSuccess fires only after it returns without throwing.
                syncBackendData()
                onSuccess?.invoke()
            } catch (e: CancellationException) {
                // The loading flag is cleared before the cancellation is rethrown, so the
                // coroutine still ends as cancelled.
                cancelGoogleSignInLoading()
                throw e
            } catch (e: Exception) {
                cancelGoogleSignInLoading()
                // The log records only the HTTP code or the exception class name, for example
                // "HTTP 500", while the user sees the exception message.
                val reason = if (e is HttpException) "HTTP ${e.code()}" else e::class.simpleName ?: "unknown"
                Log.w("SpringGoogleAuth", "Spring API sign-in failed: $reason")
                showMessage(e.message ?: "Google sign-in failed")
            }
        }
    }

    fun setUsernameOnce(username: String) {
        // Returns early while a save is in flight, so repeated taps do nothing until the flag is
        // cleared.
        if (_uiState.value.isUsernameSaving) return
        _uiState.update { it.copy(isUsernameSaving = true, usernameError = null) }
        viewModelScope.launch {
            try {
                val me = backendRepository.setUsername(username)
                // Only identity, country and counts come from the response, and the avatar fields
                // keep their earlier values.
                val profile = _uiState.value.myProfile.copy(
                    id = me.id,
                    nickname = me.nickname,
                    uniqueId = me.uniqueId,
                    country = me.country,
                    followerCount = me.followerCount.toInt(),
                    followingCount = me.followingCount.toInt()
                )
                _uiState.update {
                    it.copy(
                        myProfile = profile,
                        isUsernameSetupRequired = !me.usernameSet,
                        isUsernameSaving = false,
                        usernameError = null
                    )
                }
            } catch (e: CancellationException) {
                _uiState.update { it.copy(isUsernameSaving = false) }
                throw e
            } catch (e: Exception) {
                // An expired session is handed to the refresh path; the save state is left untouched.
                if (e is HttpException && e.code() == 401) {
                    recoverFromUnauthorized()
                    return@launch
                }
                // A 409 maps to the taken message and a 400 to the format hint. Any other failure
                // shows the exception message or the fallback text.
                val error = when {
                    e is HttpException && e.code() == 409 -> "That username is already taken or has already been set."
                    e is HttpException && e.code() == 400 -> "Use 3-15 letters, numbers, periods, or underscores."
                    else -> e.message ?: "Could not set username"
                }
                _uiState.update {
                    it.copy(
                        isUsernameSaving = false,
                        usernameError = error
                    )
                }
            }
        }
    }

    internal fun scheduleSessionExpiry() {
        // Cancelling first means a reschedule replaces the old timer. If the session has no
        // expiry, the method returns after the cancel and leaves no timer.
        sessionExpiryJob?.cancel()
        val expiresAt = backendRepository.session.expiresAtEpochMs ?: return
        sessionExpiryJob = viewModelScope.launch {
            awaitSessionRefresh(expiresAt)
        }
    }

    /** Tries to refresh the session after a 401; returns whether the session is usable again. */
    internal suspend fun recoverFromUnauthorized(): Boolean {
        // A null refresh token and a blank one are treated the same, and neither leads to a
        // refresh attempt.
        if (backendRepository.session.refreshToken.isNullOrBlank()) {
            expireAuthenticatedSession()
            return false
        }
        return try {
            backendRepository.refreshSession()
            // The timer is started again from the session as it reads after the refresh.
            scheduleSessionExpiry()
            true
        } catch (e: Exception) {
            // The catch for Exception also catches CancellationException, so cancellation is
            // rethrown before any logging or expiry handling.
            if (e is CancellationException) throw e
            Log.w("SpringViewModel", "Unauthorized response could not be refreshed", e)
            expireAuthenticatedSession()
            false
        }
    }


    /*
     * Keeps the screen's state in a StateFlow and tears down an expired sign-in. If the profile still
     * reports a Live as running, the teardown first tries to end it, waiting at most five seconds. It
     * then disconnects the live room, clears the stored session and resets auth preferences so that
     * Google sign-in is required again. It also registers the device's FCM token with the backend and
     * passes any failure to showMessage.
     */


    internal fun expireAuthenticatedSession() {
        // Cancels the pending expiry job, if there is one, before the teardown begins.
        sessionExpiryJob?.cancel()
        val activeLiveId = _uiState.value.myProfile.activeLiveId
        if (LiveSessionExpiryPolicy.shouldEndRoom(
                _uiState.value.myProfile.isLiveNow,
                activeLiveId,
            )
        ) {
            val liveId = requireNotNull(activeLiveId)
            // Ending the Live suspends, so the cleanup runs in this coroutine after that call. The
            // early return stops the cleanup below from clearing the session before the end
            // request is sent.
            viewModelScope.launch {
                // runCatching also catches the timeout. After 5000 ms, or on any error, the
                // failure is logged and the teardown still continues.
                runCatching { withTimeout(5_000L) { endAuthenticatedLiveRoom(liveId) } }
                    .onFailure { throwable ->
                        Log.w("SpringViewModel", "Could not end Live before session expiry", throwable)
                    }
                disconnectLiveRoom(force = true)
                clearExpiredAuthenticatedState()
            }
            return
        }
        disconnectLiveRoom(force = true)
        clearExpiredAuthenticatedState()
    }

    private fun clearExpiredAuthenticatedState() {
        backendRepository.session.clear()
        viewModelScope.launch {
            // The preference writes run in a coroutine, while the session is cleared synchronously
            // just above.
            prefs.setGoogleReauthRequired(true)
            prefs.setAuthMode(AuthMode.NONE)
        }
        _uiState.update {
            it.copy(
                authMode = AuthMode.NONE,
                snackbarMessage = "Your session expired. Sign in with Google again.",
                requiresGoogleReauthentication = true,
            )
        }
    }

    fun syncFcmToken() {
        viewModelScope.launch {
            try {
                // When there is no token, the coroutine returns without registering anything.
                val token = FcmDeviceTokenManager.currentToken(getApplication<Application>()) ?: return@launch
                backendRepository.registerFcmToken(token)
            } catch (error: Exception) {
                // The cancellation is rethrown so that a cancelled coroutine is not reported as a
                // failed registration.
                if (error is CancellationException) throw error
                Log.e("SpringViewModel", "FCM token registration failed", error)
                showMessage(error.message ?: "Could not register this device for notifications")
            }
        }
    }

    /*
     * Loads the signed-in user's profile, wallet and live, cast and talk feeds from the backend and
     * merges them into one UI state flow. syncBackendData empties the live list first. A coroutine
     * then fetches me, wallet and the live feed in order and publishes the live rooms early. It then
     * fetches the cast and talk feeds and builds a snapshot, which is merged into state on success. A
     * 401 failure goes to the unauthorized handler; any other failure shows a message.
     */
    /** Main ViewModel for state management, business logic and repository calls */
    /**
     * Holds all screen state; every change goes through update with copy, so edits from concurrent
     * coroutines are applied atomically rather than overwriting each other.
     */
    /**
     * Uses elapsed-realtime milliseconds, which wall-clock changes do not affect; the value is
     * null until the first sync starts.
     */

    fun syncBackendData() {
        // Runs before any request, so the live list stays blank until the live feed arrives, and
        // stays blank if me or wallet fails first.
        _uiState.update {
            it.copy(
                liveRooms = emptyList()
            )
        }
        viewModelScope.launch {
            runCatching {
                // Stamped at the start and again on success, so a failed sync still records when
                // the attempt was made.
                lastWalletRefreshAttemptAtMs = SystemClock.elapsedRealtime()
                lastCastFeedRefreshAttemptAtMs = lastWalletRefreshAttemptAtMs
                lastTalkFeedRefreshAttemptAtMs = lastWalletRefreshAttemptAtMs
                val me = backendRepository.me()
                val wallet = backendRepository.wallet()
                val liveFeed = backendRepository.feed(kind = "live")
                // Feed items the mapper returns null for are dropped rather than failing the whole
                // sync.
                val liveRooms = liveFeed.items.mapNotNull(::mapLiveFeedItem)
                // Published before the cast and talk feeds are fetched, so live rooms appear
                // without waiting for those two requests.
                _uiState.update {
                    it.copy(
                        liveRooms = liveRooms
                    )
                }
                val castFeed = backendRepository.feed(kind = "cast")
                val talkFeed = backendRepository.feed(kind = "talk")
                val casts = castFeed.items.mapNotNull(::mapCastFeedItem)
                // Talk items are mapped using the current user's id and nickname taken from me.
                val talks = talkFeed.items.mapNotNull { item ->
                    mapTalkFeedItem(item, me.id, me.nickname)
                }
                // bioNotice keeps its current value when me.bio is null. isDefaultAvatar is true
                // for a null or blank avatar URL. Counts and balances are narrowed with toInt.
                BackendSyncSnapshot(
                    profile = _uiState.value.myProfile.copy(
                        id = me.id,
                        nickname = me.nickname,
                        uniqueId = me.uniqueId,
                        bioNotice = me.bio ?: _uiState.value.myProfile.bioNotice,
                        customAvatarUri = me.avatarUrl,
                        isDefaultLogoAvatar = me.avatarUrl.isNullOrBlank(),
                        isDjChoice = me.isDjChoice,
                        country = me.country,
                        gender = me.gender,
                        birthday = me.birthday.orEmpty(),
                        followerCount = me.followerCount.toInt(),
                        followingCount = me.followingCount.toInt()
                    ),
                    liveRooms = liveRooms,
                    casts = casts,
                    talks = talks,
                    availableBalance = wallet.availableBalance.toInt(),
                    exchangeableBalance = wallet.exchangeableBalance.toInt(),
                    usernameSetupRequired = !me.usernameSet,
                    isAdmin = me.isAdmin
                )
            }.onSuccess { snapshot ->
                lastWalletRefreshAttemptAtMs = SystemClock.elapsedRealtime()
                lastCastFeedRefreshAttemptAtMs = lastWalletRefreshAttemptAtMs
                lastTalkFeedRefreshAttemptAtMs = lastWalletRefreshAttemptAtMs
                // For example, if the screen shows room A with sequence 5 and the snapshot holds A
                // and B both at 0, the result is A at 5 and B at 0.
                _uiState.update { current ->
                    current.copy(
                        myProfile = snapshot.profile,
                        isAdmin = snapshot.isAdmin,
                        isUsernameSetupRequired = snapshot.usernameSetupRequired,
                        // Rooms already on screen keep their current love burst sequence
                        liveRooms = snapshot.liveRooms.map { room ->
                            room.copy(
                                liveLoveBurstSequence = current.liveRooms
                                    .firstOrNull { existing -> existing.id == room.id }
                                    ?.liveLoveBurstSequence
                                    ?: room.liveLoveBurstSequence
                            )
                        },
                        casts = snapshot.casts,
                        talks = snapshot.talks,
                        spBalance = snapshot.availableBalance,
                        exchangeableSp = snapshot.exchangeableBalance
                    )
                }
            }.onFailure { throwable ->
                if (throwable is HttpException && throwable.code() == 401) {
                    // Returning here skips the generic failure message for unauthorized responses.
                    viewModelScope.launch { recoverFromUnauthorized() }
                    return@onFailure
                }
                showMessage(throwable.message ?: "Backend sync failed")
            }
        }
        // These run right after the launch returns, without waiting for the sync and whatever its
        // outcome.
        refreshNotifications()
        refreshMonthlyDjChoices()
    }


    /*
     * Turns raw JSON feed entries, given as maps of key to element, into CastItem and TalkItem models.
     * Each field is read as a JsonPrimitive's content and parsed leniently, so wrong types, numbers
     * that don't parse and missing keys fall back to defaults instead of failing. Only a missing id,
     * or for casts a missing author id, rejects an entry. Cover URLs go through the shared backend
     * repository, the only state the mappers use, and creation times go through relativeTime.
     */
    /**
     * Built from the Application context. Being internal lets other code in the module reuse the
     * same repository.
     */

    // Maps a raw cast feed entry; entries without an id or author id are dropped.
    private fun mapCastFeedItem(item: Map<String, JsonElement>): CastItem? {
        // The as? cast treats a non-primitive value, such as a nested object or array, like an
        // absent key, so the entry is dropped in that case too.
        val id = (item["id"] as? JsonPrimitive)?.content ?: return null
        val authorId = (item["author_id"] as? JsonPrimitive)?.content ?: return null
        // A JSON null arrives as a JsonPrimitive whose content is the text "null", which is why
        // that text is checked explicitly. Booleans are true only for the exact content "true".
        // giftCount is read as a Long and capped, so "5000000000" gives 2147483647 rather than 0.
        // Tags ["", null] filter down to an empty list, which ifEmpty turns into null, so the
        // default ["Cast"] applies.
        return CastItem(
            id = id,
            title = (item["title"] as? JsonPrimitive)?.content ?: "Cast",
            djId = authorId,
            djName = (item["author_nickname"] as? JsonPrimitive)?.content ?: "Spring creator",
            djAvatarKey = CoverArtKey.ASMR_NIGHT,
            coverKey = CoverArtKey.ASMR_NIGHT,
            customCoverUri = (item["cover_url"] as? JsonPrimitive)?.content
                ?.takeUnless { it == "null" || it.isBlank() }
                ?.let { backendRepository.resolveApiUrl(it) },
            tags = (item["tags"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?.filter { value -> value != "null" && value.isNotBlank() }
                ?.ifEmpty { null }
                ?: listOf("Cast"),
            durationSec = (item["duration_seconds"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            playCount = (item["play_count"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            likeCount = (item["like_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            giftCount = (item["gift_count"] as? JsonPrimitive)?.content
                ?.toLongOrNull()
                ?.coerceAtMost(Int.MAX_VALUE.toLong())
                ?.toInt()
                ?: 0,
            isLiked = (item["is_liked"] as? JsonPrimitive)?.content == "true",
            isSaved = (item["is_saved"] as? JsonPrimitive)?.content == "true",
            createdAgo = relativeTime((item["created_at"] as? JsonPrimitive)?.content),
            audioFilePath = null,
            audioAssetId = (item["audio_asset_id"] as? JsonPrimitive)?.content
                ?.takeUnless { it == "null" }
        )
    }

    // Maps a raw talk feed entry, using the given author for missing author fields.
    private fun mapTalkFeedItem(
        item: Map<String, JsonElement>,
        fallbackAuthorId: String,
        fallbackAuthorName: String
    ): TalkItem? {
        // Only the id is required. Missing author fields take the caller's fallbacks, so the entry
        // is still kept.
        val id = (item["id"] as? JsonPrimitive)?.content ?: return null
        // backgroundColor must match an enum name exactly, so an unknown or differently cased name
        // gives BLUE. Text size is clamped: 40 becomes 28, 10 becomes 14, and unparsable text
        // gives 20. Text colour is kept only as a number in 0..0xFFFF_FFFF; otherwise it becomes
        // 0xFFFF_FFFF.
        return TalkItem(
            id = id,
            backendId = id,
            authorId = (item["author_id"] as? JsonPrimitive)?.content ?: fallbackAuthorId,
            authorName = (item["author_nickname"] as? JsonPrimitive)?.content ?: fallbackAuthorName,
            authorAvatarKey = CoverArtKey.TALK_ABSTRACT,
            text = (item["text"] as? JsonPrimitive)?.content ?: "",
            title = (item["title"] as? JsonPrimitive)?.content?.takeUnless { it == "null" || it.isBlank() },
            isProfilePrivate = (item["is_private"] as? JsonPrimitive)?.content == "true",
            customImageUri = (item["cover_url"] as? JsonPrimitive)?.content
                ?.takeUnless { it == "null" || it.isBlank() }
                ?.let { backendRepository.resolveApiUrl(it) },
            likeCount = (item["like_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            isLiked = (item["is_liked"] as? JsonPrimitive)?.content == "true",
            visitCount = (item["visit_count"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            bgColor = (item["background_color"] as? JsonPrimitive)?.content
                ?.let { name -> TalkBgColor.entries.firstOrNull { it.name == name } }
                ?: TalkBgColor.BLUE,
            textSizeSp = (item["text_size_sp"] as? JsonPrimitive)?.content?.toIntOrNull()
                ?.coerceIn(14, 28)
                ?: 20,
            textColorHex = (item["text_color_hex"] as? JsonPrimitive)?.content
                ?.toLongOrNull()
                ?.takeIf { it in 0..0xFFFF_FFFFL }
                ?: 0xFFFF_FFFFL,
            createdAgo = relativeTime((item["created_at"] as? JsonPrimitive)?.content)
        )
    }


    /*
     * Keeps the Spring screen state in one MutableStateFlow and fills in its server-backed parts
     * (wallet balances, cast and talk feeds, monthly DJ Choice history) from coroutines in
     * viewModelScope. The wallet and feed refreshes need a non-blank access token, skip while their
     * previous job is still active, and record the attempt time before launching, so a failed call
     * also counts toward the 60-second check. Results are copied into the state. A 401 from those
     * refreshes goes to recoverFromUnauthorized, and other failures are logged and leave the state
     * unchanged.
     */

    /**
     * One job per refresh kind. While a job is active, later calls of the same kind return at
     * once, so at most one request of each kind is in flight.
     */
    /**
     * Timestamps come from SystemClock.elapsedRealtime, which is monotonic, so wall-clock changes
     * don't affect throttling. Each stays null until its first attempt.
     */

    private fun refreshWalletIfStale() {
        if (backendRepository.session.accessToken.isNullOrBlank() || walletRefreshJob?.isActive == true) return
        val nowMs = SystemClock.elapsedRealtime()
        if (!isServerDataRefreshDue(lastWalletRefreshAttemptAtMs, nowMs, HOME_CONTENT_REFRESH_INTERVAL_MILLIS)) return
        // Stamped before the request starts, so the next call is measured from this attempt
        // whether it succeeds or fails. For example, an attempt at 10 000 ms becomes the reference
        // that isServerDataRefreshDue checks against the 60 000 ms window.
        lastWalletRefreshAttemptAtMs = nowMs
        walletRefreshJob = viewModelScope.launch {
            try {
                val snapshot = backendRepository.wallet()
                val availableBalance = snapshot.availableBalance.toInt()
                val exchangeableBalance = snapshot.exchangeableBalance.toInt()
                _uiState.update {
                    it.copy(
                        spBalance = availableBalance,
                        exchangeableSp = exchangeableBalance
                    )
                }
                // Persisted only after a successful fetch, right after the in-memory update, so
                // stored and shown balances stay the same values.
                prefs.updateBalances(
                    sp = availableBalance,
                    exchangeable = exchangeableBalance
                )
            } catch (error: CancellationException) {
                // Rethrown so that clearing viewModelScope ends the job instead of the
                // cancellation being treated as a refresh failure by the catch below.
                throw error
            } catch (error: Exception) {
                if (error is HttpException && error.code() == 401) {
                    recoverFromUnauthorized()
                } else {
                    Log.w("SpringViewModel", "Wallet refresh failed", error)
                }
            }
        }
    }

    private fun refreshCastFeedIfStale() {
        if (backendRepository.session.accessToken.isNullOrBlank() || castFeedRefreshJob?.isActive == true) return
        val nowMs = SystemClock.elapsedRealtime()
        if (!isServerDataRefreshDue(lastCastFeedRefreshAttemptAtMs, nowMs, HOME_CONTENT_REFRESH_INTERVAL_MILLIS)) return
        lastCastFeedRefreshAttemptAtMs = nowMs
        castFeedRefreshJob = viewModelScope.launch {
            try {
                // mapNotNull drops entries the mapper rejects. The result replaces castItems
                // entirely, so an empty response clears the list.
                val items = backendRepository.feed(kind = "cast").items.mapNotNull(::mapCastFeedItem)
                _uiState.update { it.copy(casts = items) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is HttpException && error.code() == 401) {
                    recoverFromUnauthorized()
                } else {
                    Log.w("SpringViewModel", "Cast feed refresh failed", error)
                }
            }
        }
    }

    private fun refreshTalkFeedIfStale() {
        if (backendRepository.session.accessToken.isNullOrBlank() || talkFeedRefreshJob?.isActive == true) return
        val nowMs = SystemClock.elapsedRealtime()
        if (!isServerDataRefreshDue(lastTalkFeedRefreshAttemptAtMs, nowMs, HOME_CONTENT_REFRESH_INTERVAL_MILLIS)) return
        lastTalkFeedRefreshAttemptAtMs = nowMs
        talkFeedRefreshJob = viewModelScope.launch {
            try {
                // The profile is read when the job runs, before the request, and its id and
                // nickname are handed to the mapper for every item.
                val profile = _uiState.value.myProfile
                val items = backendRepository.feed(kind = "talk")
                    .items
                    .mapNotNull { mapTalkFeedItem(it, profile.id, profile.nickname) }
                _uiState.update { it.copy(talks = items) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is HttpException && error.code() == 401) {
                    recoverFromUnauthorized()
                } else {
                    Log.w("SpringViewModel", "Talk feed refresh failed", error)
                }
            }
        }
    }

    /**
     * Feeds refresh only while Home is the selected destination. The LIVE tab triggers nothing
     * here.
     */
    private fun refreshSelectedHomeFeedIfStale() {
        if (_uiState.value.bottomDestination != BottomNavDestination.HOME) return
        when (_uiState.value.homeFeedTab) {
            HomeFeedTab.LIVE -> Unit
            HomeFeedTab.CAST -> refreshCastFeedIfStale()
            HomeFeedTab.TALK -> refreshTalkFeedIfStale()
        }
    }

    /**
     * This refresh has no token check and no time window. Its only guard is an active job, so
     * every call made after the previous one finishes sends a request. All failures, including
     * 401, are only logged.
     */
    private fun refreshMonthlyDjChoices() {
        if (monthlyDjChoiceRefreshJob?.isActive == true) return
        monthlyDjChoiceRefreshJob = viewModelScope.launch {
            try {
                val djChoiceMonths = backendRepository.monthlyDjChoices().items
                _uiState.update { it.copy(djChoiceMonths = djChoiceMonths) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("SpringViewModel", "Monthly DJ Choice history could not be loaded", error)
            }
        }
    }

    /*
     * Holds screen state in one MutableStateFlow and loads data through SpringBackendRepository,
     * turning the backend's raw JSON maps and response objects into LiveRoom, UserProfile and
     * SpringNotification models. A live feed refresh needs a non-blank session access token and is
     * guarded by the isRefreshingLiveFeed flag. It runs on viewModelScope and merges fresh rooms with
     * locally tracked room state, then refreshes monthly DJ choices and posts a message. Cancellation
     * is rethrown, a 401 goes to unauthorized recovery, and any other failure is logged and shown as a
     * message.
     */

    /**
     * All writes go through update, which atomically swaps a copied state, so coroutines changing
     * different fields don't overwrite each other.
     */

    fun refreshLiveFeed() {
        // The flag is set before launch and cleared in finally, so a call while a refresh is in
        // flight is ignored, and the flag resets on success, failure or cancellation.
        if (_uiState.value.isRefreshingLiveFeed) {
            return
        }
        val token = backendRepository.session.accessToken
        // Without a token nothing is launched and the refresh flag is never set.
        if (token.isNullOrBlank()) {
            showMessage("Sign in to refresh the live feed")
            return
        }

        _uiState.update { it.copy(isRefreshingLiveFeed = true) }
        viewModelScope.launch {
            try {
                // Built from the state when the coroutine starts. A room still in the feed keeps
                // its local fields: a tracked room with spCount 5 stays at 5. A tracked room
                // missing from the new feed is dropped, and a new room keeps the mapper's
                // defaults.
                val currentLiveRoomsById = _uiState.value.liveRooms.associateBy { it.id }
                // Keep the locally tracked room state for rooms that are still live.
                val liveRooms = backendRepository.feed(kind = "live").items.mapNotNull { item ->
                    mapLiveFeedItem(item)?.let { refreshed ->
                        currentLiveRoomsById[refreshed.id]?.let { existing ->
                            refreshed.copy(
                                spCount = existing.spCount,
                                isFrozen = existing.isFrozen,
                                invitedFanIds = existing.invitedFanIds,
                                messages = existing.messages,
                                isLiked = existing.isLiked,
                                isKicked = existing.isKicked,
                                liveLoveBurstSequence = existing.liveLoveBurstSequence,
                            )
                        } ?: refreshed
                    }
                }
                _uiState.update { state ->
                    state.copy(liveRooms = liveRooms)
                }
                refreshMonthlyDjChoices()
                showMessage("Live feed updated")
            } catch (error: Exception) {
                // Cancellation must propagate to end the coroutine rather than be reported as a
                // failed refresh.
                if (error is CancellationException) {
                    throw error
                }
                // A 401 shows no message here; recovery is left to recoverFromUnauthorized.
                if (error is HttpException && error.code() == 401) {
                    recoverFromUnauthorized()
                } else {
                    Log.e("SpringViewModel", "Live feed refresh failed", error)
                    showMessage(error.message ?: "Live feed refresh failed")
                }
            } finally {
                _uiState.update { it.copy(isRefreshingLiveFeed = false) }
            }
        }
    }

    /**
     * Wallet is checked before the selected home feed; each call decides its own staleness.
     */
    fun refreshVisibleHomeDataIfStale() {
        refreshWalletIfStale()
        refreshSelectedHomeFeedIfStale()
    }

    /**
     * Returns null when id, host_id or a host display name is missing, so mapNotNull drops the
     * item. A value that is an object or array fails the JsonPrimitive cast and counts as missing.
     */
    private fun mapLiveFeedItem(item: Map<String, JsonElement>): LiveRoom? {
        val id = (item["id"] as? JsonPrimitive)?.content ?: return null
        val hostId = (item["host_id"] as? JsonPrimitive)?.content ?: return null
        val hostName = resolveLiveHostDisplayName(
            (item["host_nickname"] as? JsonPrimitive)?.content,
            (item["host_username"] as? JsonPrimitive)?.content,
        ) ?: return null
        val hostAvatarUrl = backendRepository.resolveApiUrl((item["host_avatar_url"] as? JsonPrimitive)?.content)
        val title = (item["title"] as? JsonPrimitive)?.content ?: "Live Room"
        val text = (item["text"] as? JsonPrimitive)?.content ?: ""
        // Greeting falls back to text, which itself falls back to an empty string.
        val greeting = (item["greeting"] as? JsonPrimitive)?.content ?: text
        val keyword = (item["keyword"] as? JsonPrimitive)?.content ?: "Live"
        val createdAtMillis = (item["created_at"] as? JsonPrimitive)?.content?.let { parseIsoInstantMillis(it) }
        // A JSON null arrives as the literal "null" content.
        val coverUrl = (item["cover_url"] as? JsonPrimitive)?.content
            ?.takeUnless { it == "null" || it.isBlank() }
            ?.let { backendRepository.resolveApiUrl(it) }
        // Absent or non-integer values become 0: "12" gives 12, but "12.0" fails toIntOrNull and
        // gives 0.
        val memberCount = (item["member_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        val likeCount = (item["like_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        // toBooleanStrictOrNull accepts only exact "true" or "false", so "TRUE" falls back to
        // false.
        val isDjChoice = (item["host_is_dj_choice"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: false

        // spCount starts at 0 and is replaced by the merge in refreshLiveFeed for rooms already
        // tracked. The eighth argument is true whenever no avatar URL resolved.
        return LiveRoom(
            id,
            title,
            greeting,
            hostId,
            hostName,
            CoverArtKey.ASMR_NIGHT,
            hostAvatarUrl,
            hostAvatarUrl.isNullOrBlank(),
            coverForRoom(title, greeting, keyword),
            sharedCoverUrl = coverUrl,
            keyword = keyword,
            tags = listOf(keyword, "Live"),
            memberCount = memberCount,
            likeCount = likeCount,
            spCount = 0,
            isChoice = isDjChoice,
            startedAtMillis = createdAtMillis,
        )
    }

    /**
     * Follower and following counts are narrowed with toInt(), and isDefaultLogoAvatar is derived only from a
     * missing avatar URL.
     */
    private fun mapPublicUser(apiUser: ApiPublicUserResponse): UserProfile {
        return UserProfile(
            id = apiUser.id,
            nickname = apiUser.nickname,
            uniqueId = apiUser.uniqueId,
            bioNotice = apiUser.bio.orEmpty(),
            avatarKey = CoverArtKey.ASMR_NIGHT,
            customAvatarUri = apiUser.avatarUrl,
            isDefaultLogoAvatar = apiUser.avatarUrl.isNullOrBlank(),
            isDjChoice = apiUser.isDjChoice,
            country = apiUser.country,
            followerCount = apiUser.followerCount.toInt(),
            followingCount = apiUser.followingCount.toInt(),
            isFollowing = apiUser.isFollowing,
        )
    }

    private fun mapNotification(apiNotification: ApiNotificationResponse): SpringNotification {
        val actor = apiNotification.actorName
        // Strips a leading actor name, ignoring case, plus any following spaces, colons or dashes.
        // With actor "DJ", the body "dj - followed you" becomes "followed you".
        val body = if (actor != null && apiNotification.body.startsWith(actor, ignoreCase = true)) {
            apiNotification.body.drop(actor.length).trimStart(' ', ':', '-')
        } else {
            apiNotification.body
        }
        // A kind that equals "personal" or contains "message" or "reply" counts as personal. For
        // example, "direct_message" is personal.
        val isPersonal = apiNotification.kind.equals("personal", ignoreCase = true) ||
            apiNotification.kind.contains("message", ignoreCase = true) ||
            apiNotification.kind.contains("reply", ignoreCase = true)

        return SpringNotification(
            id = apiNotification.id,
            isPersonal = isPersonal,
            actorId = apiNotification.actorId.orEmpty(),
            actorName = actor ?: apiNotification.title,
            actorAvatarKey = CoverArtKey.ASMR_NIGHT,
            actorAvatarUrl = apiNotification.actorAvatarUrl,
            message = body,
            timeAgo = relativeTime(apiNotification.createdAt),
            isRead = apiNotification.isRead,
            targetType = apiNotification.targetType?.uppercase() ?: "",
            targetId = apiNotification.targetId ?: "",
        )
    }

    /*
     * Runs a paged user search against SpringBackendRepository and publishes the results, loading flag
     * and next-page cursor through a MutableStateFlow of SpringUiState. searchUsers starts a fresh
     * search and replaces earlier results. loadMoreSearchUsers appends the next page using the cursor
     * the previous call stored, so it does nothing until a search has returned one. Both calls require
     * a non-blank session access token.
     */
    /**
     * Both methods change this state only through update, which copies fields atomically and keeps
     * results, cursor and flag consistent.
     */
    fun searchUsers(query: String) {
        val normalizedQuery = query.trim()
        // Queries shorter than two characters only clear the current results.
        if (normalizedQuery.length < 2) {
            _uiState.update { it.copy(searchResults = emptyList(), isDiscoveryLoading = false) }
            return
        }

        // A null or blank token returns before any coroutine starts, so the loading flag is
        // untouched and no message appears.
        val accessToken = backendRepository.session.accessToken ?: run {
            return
        }
        if (accessToken.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isDiscoveryLoading = true) }
            // Any exception from the request or mapping reaches onFailure, which clears the
            // loading flag and shows the exception message or a fallback.
            runCatching {
                val page = backendRepository.searchUsers(
                    query = normalizedQuery,
                    pageSize = 50
                )
                val users = page.items.map { apiUser ->
                    mapPublicUser(apiUser)
                }
                users to page.nextCursor
            }.onSuccess { (users, nextCursor) ->
                _uiState.update {
                    // Overwrites earlier results and cursor; a null nextCursor makes
                    // loadMoreSearchUsers return at its first line.
                    it.copy(
                        isDiscoveryLoading = false,
                        searchResults = users,
                        searchNextCursor = nextCursor
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isDiscoveryLoading = false) }
                showMessage(e.message ?: "User search failed")
            }
        }
    }

    fun loadMoreSearchUsers(query: String) {
        val cursor = _uiState.value.searchNextCursor ?: return
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isDiscoveryLoading = true) }
            runCatching {
                val normalizedQuery = query.trim()
                val page = backendRepository.searchUsers(
                    query = normalizedQuery,
                    cursor = cursor,
                    pageSize = 50
                )
                val users = page.items.map { apiUser -> mapPublicUser(apiUser) }
                users to page.nextCursor
            }.onSuccess { (nextUsers, nextCursor) ->
                _uiState.update {
                    // For example, 50 stored users plus a 50-user page give 100 results, and the
                    // cursor moves to this page's nextCursor.
                    it.copy(
                        isDiscoveryLoading = false,
                        searchResults = it.searchResults + nextUsers,
                        searchNextCursor = nextCursor
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isDiscoveryLoading = false) }
                showMessage(e.message ?: "Could not load more users")
            }
        }
    }

    /*
     * Loads a user's public profile, Voice Profile vote summary and Voice Profile playback URL from
     * the backend repository and merges each result into one shared MutableStateFlow of UI state. Each
     * entry point returns at once unless the session holds a non-blank access token. It then runs its
     * requests in viewModelScope, so they stop when the ViewModel is cleared. Every request has its
     * own try block, and writes go through update, so overlapping launches merge into the latest
     * state.
     */


    fun loadPublicProfile(userId: String) {
        // With no usable token the call does nothing: no request is made and no message is shown.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val profile = mapPublicUser(backendRepository.publicProfile(userId))
                _uiState.update { state ->
                    val updatedUsers = state.users.map { if (it.id == userId) profile else it }
                    // Upsert by id: an existing entry is replaced in place, otherwise the profile
                    // is prepended; with users [a, b], loading c gives [c, a, b], while reloading
                    // a gives [a', b].
                    state.copy(users = if (updatedUsers.any { it.id == userId }) updatedUsers else listOf(profile) + updatedUsers)
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation working, since the broad Exception catch
                // below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load profile.")
                // Without the profile there is nothing to attach votes or playback to.
                return@launch
            }
            // Votes and playback are fetched independently, so a failed vote request still lets
            // the playback URL load.
            try {
                applyVoiceCharacterVoteSummary(userId, backendRepository.voiceCharacterVotes(userId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load Voice Profile votes.")
            }
            try {
                val playbackUrl = backendRepository.voiceProfilePlaybackUrl(userId)
                // Only the users list is patched here; a user missing from the list at this point
                // is left unchanged.
                _uiState.update { state ->
                    state.copy(
                        users = state.users.map { profile ->
                            if (profile.id == userId) profile.copy(voiceFilePath = playbackUrl) else profile
                        }
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load the Voice Profile.")
            }
        }
    }

    fun loadVoiceCharacterVotes(userId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                applyVoiceCharacterVoteSummary(userId, backendRepository.voiceCharacterVotes(userId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load Voice Profile votes.")
            }
        }
    }

    fun loadVoiceProfilePlayback(userId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val playbackUrl = backendRepository.voiceProfilePlaybackUrl(userId)
                _uiState.update { state ->
                    val updatedUsers = state.users.map { profile ->
                        if (profile.id == userId) {
                            profile.copy(voiceFilePath = playbackUrl)
                        } else {
                            profile
                        }
                    }
                    // The signed-in profile gets the same URL, and the users entry with its id is
                    // then replaced by it, so both copies stay identical.
                    val updatedMyProfile = if (state.myProfile.id == userId) {
                        state.myProfile.copy(voiceFilePath = playbackUrl)
                    } else {
                        state.myProfile
                    }
                    state.copy(
                        myProfile = updatedMyProfile,
                        users = updatedUsers.map { profile ->
                            if (profile.id == updatedMyProfile.id) updatedMyProfile else profile
                        }
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: "Could not load the Voice Profile.")
            }
        }
    }

    /*
     * Holds the screen's UI state in one StateFlow and fills it from the backend repository.
     * loadConnections fetches the first page of followers or followed users (50 per page) and
     * remembers which user and which direction were asked for. loadMoreConnections reuses those two
     * fields, plus the cursor from the last response, to append the next page. Vote summaries are
     * written into every matching entry of the user list and into the own profile.
     */
    /**
     * Written only by loadConnections and read by loadMoreConnections. While connectionUserId is
     * null, paging does nothing.
     */

    fun loadConnections(userId: String, following: Boolean) {
        // With no usable access token this returns before the target fields change, so a later
        // loadMoreConnections still pages the previous target.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        connectionUserId = userId
        connectionFollowing = following
        viewModelScope.launch {
            // The old list and cursor are cleared before the request runs. This keeps another
            // user's entries off screen, and a loadMoreConnections call made meanwhile finds a
            // null cursor and returns.
            _uiState.update {
                it.copy(
                    connectionUsers = emptyList(),
                    connectionNextCursor = null,
                    isDiscoveryLoading = true
                )
            }
            runCatching {
                val response = if (following) {
                    backendRepository.following(userId, count = 50)
                } else {
                    backendRepository.followers(userId, count = 50)
                }
                // Pairs the mapped users with the next cursor. An exception from the request or
                // from mapping goes to onFailure, which turns off the loading flag.
                response.items.map { mapPublicUser(it) } to response.nextCursor
            }.onSuccess { (users, nextCursor) ->
                _uiState.update {
                    it.copy(
                        connectionUsers = users,
                        connectionNextCursor = nextCursor,
                        isDiscoveryLoading = false
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isDiscoveryLoading = false) }
                showMessage(err.message ?: "Could not load connections")
            }
        }
    }

    fun loadMoreConnections() {
        val userId = connectionUserId ?: return
        // A null cursor means either no first page has loaded yet or the last page had no
        // successor, so no request is made.
        val cursor = _uiState.value.connectionNextCursor ?: return
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isDiscoveryLoading = true) }
            runCatching {
                val response = if (connectionFollowing) {
                    backendRepository.following(userId, cursor = cursor, count = 50)
                } else {
                    backendRepository.followers(userId, cursor = cursor, count = 50)
                }
                response.items.map { mapPublicUser(it) } to response.nextCursor
            }.onSuccess { (users, nextCursor) ->
                _uiState.update {
                    it.copy(
                        connectionUsers = it.connectionUsers + users,
                        connectionNextCursor = nextCursor,
                        isDiscoveryLoading = false
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isDiscoveryLoading = false) }
                showMessage(err.message ?: "Could not load more connections")
            }
        }
    }

    /**
     * If withVoiceCharacterVotes throws, the exception leaves update before anything is stored, so
     * the state stays as it was.
     */
    private fun applyVoiceCharacterVoteSummary(
        userId: String,
        summary: ApiVoiceCharacterVoteSummaryResponse
    ) = _uiState.update { state ->
        val users = state.users.map { profile ->
            if (profile.id == userId) profile.withVoiceCharacterVotes(userId, summary) else profile
        }
        val myProfile = if (state.myProfile.id == userId) {
            state.myProfile.withVoiceCharacterVotes(userId, summary)
        } else {
            state.myProfile
        }
        state.copy(
            myProfile = myProfile,
            // Keep the own profile's entry in the user list in sync with myProfile
            users = users.map { profile -> if (profile.id == myProfile.id) myProfile else profile }
        )
    }

    private fun UserProfile.withVoiceCharacterVotes(
        userId: String,
        summary: ApiVoiceCharacterVoteSummaryResponse
    ): UserProfile {
        // The summary's userId and this profile's id must both equal the requested userId.
        if (summary.userId != userId || id != userId) {
            throw IOException("The Voice Profile vote response did not match the requested creator.")
        }
        val counts = summary.characters.map { count ->
            VoiceCharacterVoteCount(
                character = count.character,
                votes = count.votes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            )
        }
        return copy(
            topVoiceTrait = counts.firstOrNull()?.character,
            voiceVoteCount = summary.totalVotes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            voiceCharacterVotes = counts,
            myVoiceCharacterVote = summary.myVote
        )
    }

    /**
     * The public entry point always starts with reset reconnect attempts.
     */
    fun connectLiveRoom(roomId: String) = connectLiveRoom(roomId, resetReconnectAttempts = true)

    /*
     * Runs a listener's session in a live room. It joins through the backend repository, merges the
     * fetched chat and members into one immutable UI state flow, starts playback and keeps a live
     * socket open. Each socket callback carries the room id and generation captured when its
     * connection was set up. Every handler drops the call unless both still match the current fields,
     * so late work from an earlier connection cannot change a newer one's state. A socket failure
     * releases the listener session and schedules a reconnect with capped exponential backoff, and a
     * successful open resets that backoff.
     */

    /**
     * Single source of UI state; every change goes through update with copy, so observers always
     * receive a whole snapshot.
     */
    /**
     * Heartbeat for the current listener session; replaced after each successful join and
     * cancelled when a join or the socket fails.
     */
    /**
     * Random id sent with join and heartbeat; null whenever no listener session is held.
     */
    /**
     * Room the socket belongs to. It is set before the join finishes, so the same-room check and
     * the stale guards already see the pending room. It is cleared on failure.
     */
    /**
     * Counts socket failures since the last successful open; it picks the reconnect delay.
     */
    /**
     * Captured by each connection attempt and by its callbacks; work whose captured value differs
     * from this one is treated as stale and dropped.
     */

    // Joins the room as a listener, loads its members and recent chat, then opens the live socket.
    private fun connectLiveRoom(roomId: String, resetReconnectAttempts: Boolean) {
        // The reset happens even when the room is already connected, before the early return
        // below.
        if (resetReconnectAttempts) liveSocketReconnectAttempt = 0
        // A call for the room that is already connecting or connected does nothing, so repeated
        // calls don't open a second session.
        if (liveSocketRoomId == roomId) return
        // Clears the minimized marker only when it points at the room being left; when both are
        // null the update just writes null again.
        if (_uiState.value.minimizedLiveRoomId == liveSocketRoomId) {
            _uiState.update { it.copy(minimizedLiveRoomId = null) }
        }
        // Tears down the previous room before this room's fields are set.
        disconnectLiveRoom()
        val activeRoomId = roomId
        liveSocketRoomId = activeRoomId
        val sessionId = UUID.randomUUID().toString()
        liveListenerSessionId = sessionId
        // Captured before any suspension, so the checks after the network calls can tell whether a
        // newer connection started meanwhile.
        val socketGeneration = liveSocketGeneration
        // Without an access token nothing is joined. The ids are cleared so that a later call for
        // this room is not skipped by the same-room check.
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            liveSocketRoomId = null
            liveListenerSessionId = null
            return
        }
        refreshMonthlyDjChoices()
        viewModelScope.launch {
            try {
                val join = backendRepository.joinLiveRoom(activeRoomId, sessionId)
                val mediaProvider = LiveMediaProvider.fromBackend(join.mediaProvider)
                val members = backendRepository.liveRoomMembers(activeRoomId)
                // Chat history is optional: a failed fetch leaves the room's messages as they
                // were, and the join goes on.
                runCatching { backendRepository.liveMessages(activeRoomId) }.getOrNull()?.also { messagePage ->
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id != activeRoomId) return@map room
                                val roomMessages = room.messages.toMutableList()
                                // Page items are appended in reverse page order, and ids already
                                // present are skipped, so joining again doesn't duplicate history.
                                messagePage.items.asReversed().forEach { message ->
                                    if (roomMessages.none { it.id == message.id }) {
                                        val profile = state.users.firstOrNull { it.id == message.senderId }
                                        // The nickname falls back from the member list, to the
                                        // cached user profile, to the message's own sender
                                        // nickname, and finally to "Listener".
                                        val memberNickname = members.items.firstOrNull { it.id == message.senderId }?.nickname
                                        roomMessages += LiveChatMessage(
                                            id = message.id,
                                            senderName = memberNickname ?: profile?.nickname ?: message.senderNickname ?: "Listener",
                                            message = message.text,
                                            senderRole = message.senderRole,
                                            timestamp = "Just now",
                                            senderId = message.senderId,
                                        )
                                    }
                                }
                                room.copy(messages = roomMessages)
                            },
                        )
                    }
                }
                // Continues only if no newer connection started and this room is still the target
                // after the network calls.
                if (socketGeneration == liveSocketGeneration && liveSocketRoomId == activeRoomId) {
                    // The old heartbeat is cancelled so that exactly one runs, tied to this
                    // session id.
                    liveHeartbeatJob?.cancel()
                    liveHeartbeatJob = viewModelScope.launch { backendRepository.heartbeatLiveSession(activeRoomId, sessionId) }
                    _uiState.update { current ->
                        current.copy(
                            liveRooms = current.liveRooms.map { room ->
                                if (room.id == activeRoomId) {
                                    // The spoon count from the members response is floored at 0,
                                    // so -3 becomes 0; a null count keeps the room's current
                                    // value.
                                    room.copy(
                                        isFrozen = members.chatFrozen,
                                        spCount = members.spoonCount?.coerceAtLeast(0) ?: room.spCount
                                    )
                                } else room
                            },
                            liveMembers = members.items,
                        )
                    }
                    // Reads the state written by the update above; the room's own DJ gets no
                    // listener playback.
                    val joinedRoom = _uiState.value.liveRooms.firstOrNull { it.id == activeRoomId }
                    if (joinedRoom != null && joinedRoom.djId != _uiState.value.myProfile.id) {
                        startListenerPlayback(joinedRoom, sessionId, mediaProvider, join.mediaAuthToken.orEmpty())
                    }
                    refreshLiveLikeState(activeRoomId)
                    val liveSocket = backendRepository.liveSocket
                    // Each callback closes over socketGeneration and activeRoomId, which the
                    // handlers compare against the current fields.
                    liveSocket.connect(
                        activeRoomId,
                        join.roomSignalUrl,
                        join.roomSignalToken,
                        { event -> handleLiveEvent(socketGeneration, activeRoomId, event) },
                        { _, _ -> handleLiveSocketFailure(socketGeneration, activeRoomId) },
                        { handleLiveSocketOpened(socketGeneration, activeRoomId) },
                    )
                    // Skips the release of a superseded session below.
                    return@launch
                }
                // The room changed while joining; release this listener session.
                cleanupLiveListenerSession(activeRoomId, sessionId)?.let { cleanupFailure ->
                    showMessage("Live listener session cleanup failed: ${cleanupFailure.message ?: "unknown error"}")
                }
            } catch (cancellation: CancellationException) {
                // The session is released on cancellation as well, then the exception is rethrown
                // so the coroutine still ends as cancelled.
                cleanupLiveListenerSession(activeRoomId, sessionId)?.let { cleanupFailure ->
                    showMessage("Live listener session cleanup failed: ${cleanupFailure.message ?: "unknown error"}")
                }
                throw cancellation
            } catch (joinFailure: Exception) {
                // A failure from an attempt that has been superseded is dropped silently, because
                // the newer connection owns the fields.
                if (socketGeneration != liveSocketGeneration || liveSocketRoomId != activeRoomId) return@launch
                // Copied out before the fields are nulled, so the cleanup still knows which
                // session to release.
                val failedRoomId = liveSocketRoomId
                val failedSessionId = liveListenerSessionId
                liveHeartbeatJob?.cancel()
                liveHeartbeatJob = null
                liveSocketRoomId = null
                liveListenerSessionId = null
                backendRepository.liveSocket.close()
                val cleanupFailure = if (failedRoomId != null && failedSessionId != null) {
                    cleanupLiveListenerSession(failedRoomId, failedSessionId)
                } else null
                // Stops the playback service only if it is playing this room, leaving playback of
                // any other room alone.
                if (LiveListenerPlaybackService.playbackState.value.roomId == activeRoomId) {
                    LiveListenerPlaybackService.stop(getApplication<Application>())
                }
                // Shows the join error itself, or the cleanup error when the release also failed.
                val failureMessage = if (cleanupFailure == null) {
                    joinFailure.message ?: "Live listener join failed"
                } else {
                    "Live listener join failed; session cleanup could not be confirmed: ${cleanupFailure.message ?: "unknown error"}"
                }
                showMessage(failureMessage)
            }
        }
    }

    // Applies an event from the live socket, ignoring events from a stale connection.
    private fun handleLiveEvent(socketGeneration: Long, roomId: String, event: ApiLiveEvent) {
        // Stale-event guard, the same rule the join coroutine applies.
        if (socketGeneration != liveSocketGeneration || liveSocketRoomId != roomId) return
        // Kinds without their own branch fall through to the last branch, which keeps only chat
        // and valid gifts.
        when (event.kind) {
            "chat_freeze_changed" -> updateRoom(roomId) { it.copy(isFrozen = event.chatFrozen == true) }
            "live_love" -> {
                // A blank or missing name becomes "Listener".
                val nickname = event.text?.takeIf { it.isNotBlank() } ?: "Listener"
                updateRoomMessages(roomId) { room, state ->
                    val message = LiveChatMessage(
                        id = event.id,
                        senderName = nickname,
                        message = "$nickname loved the room",
                        isSystem = true,
                        timestamp = "Just now",
                        systemEvent = "live_love",
                        senderId = event.senderId,
                    )
                    // A repeated event id leaves the room unchanged. Otherwise
                    // coalesceLiveLoveNotification merges the notice in. The burst counter, a
                    // value the UI can watch for changes, grows by one only when
                    // shouldAnimateSharedLiveLove allows it.
                    if (room.messages.any { it.id == event.id }) room
                    else room.copy(
                        messages = coalesceLiveLoveNotification(room.messages, message),
                        liveLoveBurstSequence = if (shouldAnimateSharedLiveLove(event.senderId, state.myProfile.id)) {
                            room.liveLoveBurstSequence + 1L
                        } else {
                            room.liveLoveBurstSequence
                        },
                    )
                }
                // Like state is fetched again even for a duplicate event.
                refreshLiveLikeState(roomId)
            }
            "live_like_count_changed" -> refreshLiveLikeState(roomId)
            "member_role_changed" -> _uiState.update { state ->
                state.copy(
                    liveMembers = state.liveMembers.map { member ->
                        if (member.id == event.targetId) member.copy(role = event.memberRole ?: member.role) else member
                    },
                )
            }
            "listener_kicked" -> {
                // The kicked flag is set from whether the target is this user, so a kick of
                // another listener sets it to false; the member count is floored at 0.
                _uiState.update { state ->
                    val removedSelf = event.targetId == state.myProfile.id
                    state.copy(
                        liveMembers = state.liveMembers.filterNot { it.id == event.targetId },
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == roomId) {
                                room.copy(
                                    memberCount = (room.memberCount - 1).coerceAtLeast(0),
                                    isKicked = removedSelf,
                                )
                            } else room
                        },
                        minimizedLiveRoomId = if (removedSelf && state.minimizedLiveRoomId == roomId) null else state.minimizedLiveRoomId,
                    )
                }
                // Reads the state after the update; only a kick of this user shows the notice and
                // disconnects.
                if (event.targetId == _uiState.value.myProfile.id) {
                    showMessage("You were removed from this room and cannot rejoin until it ends.")
                    disconnectLiveRoom()
                }
            }
            "room_ended" -> {
                val state = _uiState.value
                val currentRoom = state.liveRooms.firstOrNull { it.id == roomId }
                // The DJ check uses the room's DJ id or the profile's active live id. It is taken
                // before the coroutine is launched, so it reflects the state at the time of the
                // event.
                val isDj = currentRoom?.djId == state.myProfile.id || state.myProfile.activeLiveId == roomId
                viewModelScope.launch {
                    disconnectLiveRoom()
                    // Only listeners see the ended notice.
                    if (!isDj) showMessage("Live room ended.")
                }
            }
            "listener_joined", "listener_left" -> {
                val joined = event.kind == "listener_joined"
                // Taken once from the current state before the update; it also supplies a fallback
                // nickname for the system message.
                val existing = _uiState.value.liveMembers.firstOrNull { it.id == event.senderId }
                _uiState.update { state ->
                    val nextMembers = when {
                        // A join never adds a duplicate member. A joiner who is not already known
                        // is not added here; the refreshLiveMembers call below fetches them.
                        joined && state.liveMembers.any { it.id == event.senderId } -> state.liveMembers
                        joined && existing != null -> state.liveMembers + existing
                        joined -> state.liveMembers
                        else -> state.liveMembers.filterNot { it.id == event.senderId }
                    }
                    state.copy(
                        liveMembers = nextMembers,
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == roomId) {
                                // The count moves by one and is floored at 0, so a leave at count
                                // 0 stays at 0. Only a join adds a system message.
                                room.copy(
                                    memberCount = (room.memberCount + if (joined) 1 else -1).coerceAtLeast(0),
                                    messages = if (joined) {
                                        room.messages + LiveChatMessage(
                                            id = event.id,
                                            senderName = event.text?.takeIf { it.isNotBlank() } ?: existing?.nickname ?: "Listener",
                                            message = if (joined) "joined the room" else "left the room",
                                            isSystem = true,
                                            timestamp = "Just now",
                                            systemEvent = if (joined) "listener_joined" else "listener_left",
                                        )
                                    } else {
                                        room.messages
                                    },
                                )
                            } else room
                        },
                    )
                }
                // Only joins need a member reload, since a leave was already applied locally.
                if (joined) refreshLiveMembers(roomId)
            }
            else -> {
                // Gift amounts outside the Int range are ignored.
                val validGiftAmount = event.giftAmount?.takeIf { it in 1L..Int.MAX_VALUE }
                // A gift with a missing amount, or an amount such as 0 or 3000000000, is not
                // treated as a gift, so the next check drops it.
                val isGift = event.kind == "gift" && validGiftAmount != null
                if (event.kind != "chat" && !isGift) return
                updateRoomMessages(roomId) { room, state ->
                    if (room.messages.any { it.id == event.id }) return@updateRoomMessages room
                    val profile = state.users.firstOrNull { it.id == event.senderId }
                    val member = state.liveMembers.firstOrNull { it.id == event.senderId }
                    // For this user's own messages, nickname and avatar come from myProfile; for
                    // others, the live member entry wins over the cached profile.
                    val fromMe = event.senderId == state.myProfile.id
                    val nickname = if (fromMe) {
                        state.myProfile.nickname
                    } else {
                        member?.nickname ?: profile?.nickname ?: "Listener"
                    }
                    val avatarKey = if (fromMe) {
                        state.myProfile.avatarKey
                    } else {
                        // Senders with no cached profile get this fixed cover art key.
                        profile?.avatarKey ?: CoverArtKey.ASMR_NIGHT
                    }
                    val customAvatarUri = if (fromMe) {
                        state.myProfile.customAvatarUri
                    } else {
                        member?.avatarUrl ?: profile?.customAvatarUri
                    }
                    val isDefaultLogoAvatar = if (fromMe) {
                        state.myProfile.isDefaultLogoAvatar
                    } else {
                        // The default logo avatar is used for others only when the member has no
                        // avatar URL and their profile is flagged.
                        member?.avatarUrl.isNullOrBlank() && profile?.isDefaultLogoAvatar == true
                    }
                    // A locally sent chat message still waiting for its server id.
                    val pendingId = if (event.kind == "chat") {
                        // Matches the first local message with the chat_ id prefix, the same
                        // sender and identical text. Gifts never match.
                        room.messages.firstOrNull {
                            it.id.startsWith("chat_") && it.senderId == event.senderId && it.message == event.text
                        }?.id
                    } else null
                    val messages = if (pendingId != null) {
                        // The optimistic message keeps its local nickname and avatar; only its id,
                        // role and sender id come from the server event.
                        reconcileLiveChatMessage(room.messages, pendingId, event.id).map { message ->
                            if (message.id == event.id) {
                                message.copy(senderRole = event.senderRole, senderId = event.senderId)
                            } else message
                        }
                    } else {
                        // With no pending match, the event is appended as a new realtime message.
                        room.messages + LiveChatMessage(
                            id = event.id,
                            senderName = nickname,
                            message = event.text.orEmpty(),
                            senderAvatarKey = avatarKey,
                            senderAvatarUri = customAvatarUri,
                            senderDefaultLogoAvatar = isDefaultLogoAvatar,
                            giftSp = validGiftAmount?.toInt() ?: 0,
                            giftName = event.giftName,
                            isTapLove = event.giftId == "tap_love_x10",
                            timestamp = "Just now",
                            giftId = event.giftId,
                            giftImageUrl = event.giftImageUrl,
                            senderRole = event.senderRole,
                            isServerConfirmed = true,
                            senderId = event.senderId,
                        )
                    }
                    // Counters change only for valid gifts. A tap_love_x10 gift of amount 50 adds
                    // 10 likes and 50 to spCount; a chat adds nothing.
                    room.copy(
                        likeCount = room.likeCount + if (isGift && event.giftId == "tap_love_x10") 10 else 0,
                        spCount = room.spCount + (validGiftAmount?.takeIf { isGift }?.toInt() ?: 0),
                        messages = messages,
                    )
                }
            }
        }
    }

    private fun handleLiveSocketFailure(socketGeneration: Long, roomId: String) {
        // Only the current connection's failure triggers teardown and reconnect.
        if (socketGeneration != liveSocketGeneration || liveSocketRoomId != roomId) return
        val reconnectRoomId = liveSocketRoomId
        val reconnectSessionId = liveListenerSessionId
        // Fields are cleared first, so any later events or opens from this connection fail the
        // guards.
        liveHeartbeatJob?.cancel()
        liveHeartbeatJob = null
        liveSocketRoomId = null
        liveListenerSessionId = null

        if (reconnectRoomId != null && reconnectSessionId != null) {
            // Cleanup runs in the background, and its result is not reported.
            viewModelScope.launch { cleanupLiveListenerSession(reconnectRoomId, reconnectSessionId) }
        }
        // Keeps at most one reconnect pending.
        liveSocketReconnectJob?.cancel()
        // Post-increment, so the first failure uses attempt 0.
        val attempt = liveSocketReconnectAttempt++
        liveSocketReconnectJob = viewModelScope.launch {
            // The delay is 2 s times 2^min(attempt, 4), capped at 30 s. Attempts 0 to 3 wait 2, 4,
            // 8 and 16 s; attempt 4 or later would be 32 s, so it waits 30 s.
            delay(minOf(30_000L, 2_000L * (1L shl minOf(attempt, 4))))
            // Reconnects without resetting the counter, so the backoff keeps growing until an open
            // succeeds. Because liveSocketRoomId is now null, the same-room check does not skip
            // the call.
            if (socketGeneration == liveSocketGeneration) connectLiveRoom(roomId, resetReconnectAttempts = false)
        }
    }

    private fun handleLiveSocketOpened(socketGeneration: Long, roomId: String) {
        if (socketGeneration != liveSocketGeneration || liveSocketRoomId != roomId) return
        // A successful open resets the backoff and reloads members, keeping any spoon count newer
        // than the fetched one.
        liveSocketReconnectAttempt = 0
        refreshLiveMembers(roomId, preserveNewerSpCount = true, expectedSocketGeneration = socketGeneration)
    }

    /**
     * Replaces only the room with a matching id; an unknown id leaves the list unchanged.
     */
    private fun updateRoom(roomId: String, transform: (LiveRoom) -> LiveRoom) {
        // MutableStateFlow.update may run its lambda more than once when writes overlap, so
        // transforms passed here should have no side effects.
        _uiState.update { state ->
            state.copy(
                liveRooms = state.liveRooms.map { room ->
                    if (room.id == roomId) {
                        transform(room)
                    } else room
                },
            )
        }
    }

    /**
     * Works like updateRoom, but the transform also receives the whole state, so user and profile
     * lookups come from the same snapshot being replaced.
     */
    private fun updateRoomMessages(roomId: String, transform: (LiveRoom, SpringUiState) -> LiveRoom) {
        _uiState.update { state ->
            state.copy(
                liveRooms = state.liveRooms.map { room ->
                    if (room.id == roomId) {
                        transform(room, state)
                    } else room
                },
            )
        }
    }


    /*
     * Manages the listener side of a live room: which room socket and listener session are active, how
     * they are torn down, room minimizing, and reactions to playback stop requests. disconnectLiveRoom
     * is the central teardown. closeListenerLiveRoom and handleListenerPlaybackStopRequest either
     * route into it or only patch UI state, depending on whether the room owns the socket. The
     * liveSocketRoomId and liveListenerSessionId fields are the shared state that all these paths
     * compare against. Leaves the backend did not confirm go into a LiveListenerLeaveQueue and are
     * retried on the IO dispatcher.
     */
    /**
     * Incremented on every disconnect, so any value read before a disconnect no longer equals the
     * current one.
     */

    fun disconnectLiveRoom(force: Boolean = false, leaveBackend: Boolean = true) {
        val roomId = liveSocketRoomId
        // A minimized room stays connected unless the disconnect is forced.
        if (roomId != null && _uiState.value.minimizedLiveRoomId == roomId) {
            if (!force) return
            _uiState.update { it.copy(minimizedLiveRoomId = null) }
        }
        val session = liveListenerSessionId
        // The backend leave needs both a room and a session id, plus a non-blank access token. It
        // is launched without waiting, so the local teardown below never blocks on the network.
        if (leaveBackend && roomId != null && session != null) {
            if (!backendRepository.session.accessToken.isNullOrBlank()) {
                viewModelScope.launch {
                    runCatching { backendRepository.leaveLiveRoom(roomId, session) }
                        .onFailure { showMessage(it.message ?: "Live listener leave failed") }
                }
            }
        }
        // Jobs are cancelled and the ids are cleared before the UI reset, so no heartbeat or
        // reconnect keeps running for a room that is no longer tracked.
        liveHeartbeatJob?.cancel()
        liveHeartbeatJob = null
        liveSocketReconnectJob?.cancel()
        liveSocketReconnectJob = null
        liveSocketGeneration++
        liveSocketRoomId = null
        liveListenerSessionId = null
        // Stops the playback service, then resets the audio URLs, playback status and listener
        // playback to their empty defaults.
        LiveListenerPlaybackService.stop(getApplication())
        _uiState.update {
            it.copy(
                liveAudioPlaybackStatus = LiveAudioPlaybackStatus.IDLE,
                liveListenerPlayback = LiveListenerPlaybackState()
            )
        }
        backendRepository.liveSocket.close()
    }

    fun disconnectLiveRoomOnRouteExit(roomId: String) {
        // Uses the default non-forced disconnect, so a room that is still minimized survives even
        // if the policy allows disconnecting.
        if (LiveRouteExitPolicy.shouldDisconnect(roomId, _uiState.value.minimizedLiveRoomId)) disconnectLiveRoom()
    }

    fun minimizeLiveRoom(roomId: String) {
        // Unknown ids are ignored, so minimizedLiveRoomId only holds a room present in liveRooms
        // at the time of the call.
        if (_uiState.value.liveRooms.any { it.id == roomId }) _uiState.update { it.copy(minimizedLiveRoomId = roomId) }
    }

    fun closeListenerLiveRoom(roomId: String) {
        val playback = LiveListenerPlaybackService.playbackState.value
        // If the playback service holds this room with a session, the stop is left entirely to
        // requestUserStop and no local state changes here.
        if (playback.roomId == roomId && !playback.sessionId.isNullOrBlank()) {
            LiveListenerPlaybackService.requestUserStop(getApplication(), roomId, playback.sessionId)
            return
        }
        if (liveSocketRoomId == roomId) {
            disconnectLiveRoom(force = true)
        } else {
            _uiState.update {
                it.copy(
                    minimizedLiveRoomId = if (it.minimizedLiveRoomId == roomId) null else it.minimizedLiveRoomId,
                    liveAudioPlaybackStatus = if (it.liveListenerPlayback.roomId == roomId) LiveAudioPlaybackStatus.IDLE else it.liveAudioPlaybackStatus,
                    liveListenerPlayback = if (it.liveListenerPlayback.roomId == roomId) LiveListenerPlaybackState() else it.liveListenerPlayback
                )
            }
        }
    }

    private fun handleListenerPlaybackStopRequest(request: ListenerPlaybackStopRequest) {
        val ownsActiveSocket = liveSocketRoomId == request.roomId &&
            liveListenerSessionId == request.sessionId
        // The room is already held by a different listener session.
        val ownsPlaybackSession = (liveSocketRoomId == request.roomId &&
            liveListenerSessionId != request.sessionId) ||
            (LiveListenerPlaybackService.playbackState.value.roomId == request.roomId &&
                LiveListenerPlaybackService.playbackState.value.sessionId != request.sessionId)
        // The retry runs on IO independently of the teardown below, which proceeds at once.
        if (!request.leaveRequestSucceeded) {
            viewModelScope.launch(Dispatchers.IO) {
                retryPendingListenerLeaves(
                    PendingLiveListenerLeave(
                        roomId = request.roomId,
                        sessionId = request.sessionId
                    )
                )
            }
        }
        when {
            // leaveBackend is false because the request already carries the outcome of the backend
            // leave.
            ownsActiveSocket -> disconnectLiveRoom(
                force = true,
                leaveBackend = false
            )
            !ownsPlaybackSession -> {
                _uiState.update {
                    it.copy(
                        minimizedLiveRoomId =
                            if (it.minimizedLiveRoomId == request.roomId) {
                                null
                            } else {
                                it.minimizedLiveRoomId
                            }
                    )
                }
            }
        }
    }

    // If the new request cannot be persisted, only that request is retried directly.
    private suspend fun retryPendingListenerLeaves(
        addFirst: PendingLiveListenerLeave? = null
    ) {
        // A fresh queue instance is created on every call.
        val queue = LiveListenerLeaveQueue(getApplication())
        if (addFirst != null) {
            try {
                queue.enqueue(addFirst.roomId, addFirst.sessionId)
            } catch (error: Exception) {
                Log.e(
                    "SpringViewModel",
                    "Could not persist pending Live leave request",
                    error
                )
                retryLiveListenerLeave(addFirst, queue)
                return
            }
        }
        // If reading fails, nothing is retried this time, including addFirst even though it was
        // just enqueued.
        val requests = try {
            queue.pending()
        } catch (error: Exception) {
            Log.e("SpringViewModel", "Could not read pending Live leave requests", error)
            return
        }
        // Entries are retried one at a time in the order pending() returns them, and addFirst is
        // handled like any other entry.
        for (pending in requests) {
            retryLiveListenerLeave(pending, queue)
        }
    }


    /*
     * Holds the app's UI state in a single state flow and runs the actions behind it: restoring a
     * minimized Live room, hourly polling while the app is in the foreground, starting listener
     * playback, retrying queued Live leave requests, and signing out. All coroutine work runs in
     * viewModelScope. Live members are refreshed only when the restored room is the one recorded as
     * the socket's room. The polling and session expiry jobs are held in fields so that later calls
     * can cancel them.
     */
    /**
     * Passed to refreshLiveMembers together with the room id when a minimized room is restored.
     */
    /**
     * Room the Live socket is bound to; restoring a minimized room refreshes members only when it
     * matches.
     */
    /**
     * At most one hourly polling loop; null or cancelled while the app is in the background.
     */
    /**
     * Cancelled and cleared at the very start of sign-out.
     */

    /**
     * Tries the leave call up to three times. After three failures it returns quietly and the
     * request stays in the queue. A failed first and second attempt wait 500 ms and 1000 ms; there
     * is no wait after the third.
     */
    private suspend fun retryLiveListenerLeave(request: PendingLiveListenerLeave, queue: LiveListenerLeaveQueue) {
        repeat(3) { attempt ->
            try {
                backendRepository.leaveLiveRoom(request.roomId, request.sessionId)
                // Kept separate so that a failure to clear the queue does not count as a failed
                // leave and trigger another leaveLiveRoom call.
                try {
                    queue.complete(request)
                } catch (e: Exception) {
                    Log.e("SpringViewModel", "Could not clear completed Live leave request", e)
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("SpringViewModel", "Pending Live leave retry ${attempt + 1} of 3 failed", e)
                // Exponential backoff between attempts: 500 ms, then 1000 ms.
                if (attempt < 2) {
                    delay((1 shl attempt) * 500L)
                }
            }
        }
    }

    fun restoreMinimizedLiveRoom(roomId: String) {
        // Read before the update, because the update clears minimizedLiveRoomId and the check
        // would then always fail.
        val shouldRefreshMembers = _uiState.value.minimizedLiveRoomId == roomId && liveSocketRoomId == roomId
        _uiState.update { state ->
            if (state.minimizedLiveRoomId == roomId) state.copy(minimizedLiveRoomId = null) else state
        }
        if (shouldRefreshMembers) {
            refreshLiveMembers(roomId, true, liveSocketGeneration)
        }
    }

    /**
     * Every foreground call refreshes right away, but the polling loop starts only if none is
     * active. Repeated calls therefore never stack loops.
     */
    fun setAppForeground(isForeground: Boolean) {
        if (isForeground) {
            refreshVisibleHomeDataIfStale()
            refreshMonthlyDjChoices()
            if (monthlyDjChoicePollingJob?.isActive == true) {
                return
            }
            // Refresh the monthly DJ choices every hour while the app stays in the foreground.
            monthlyDjChoicePollingJob = viewModelScope.launch {
                // Runs until cancelled. The first poll comes an hour after the immediate refresh
                // above.
                while (true) {
                    delay(MONTHLY_DJ_CHOICE_REFRESH_INTERVAL_MILLIS)
                    refreshMonthlyDjChoices()
                }
            }
            return
        }
        monthlyDjChoicePollingJob?.cancel()
        monthlyDjChoicePollingJob = null
    }

    /**
     * Only IllegalStateException and SecurityException are caught and shown to the user; any other
     * exception propagates to the caller.
     */
    private fun startListenerPlayback(
        room: LiveRoom,
        sessionId: String,
        provider: LiveMediaProvider,
        mediaAuthToken: String,
    ) {
        // The DJ of the room does not play it back as a listener.
        if (room.djId == _uiState.value.myProfile.id) {
            return
        }
        try {
            if (provider == LiveMediaProvider.REALTIMEKIT) {
                LiveRealtimeKitCredentials.forListener(mediaAuthToken)
            } else if ("".isBlank()) {
                throw IllegalStateException("Echo listener response is missing its HLS endpoint")
            }
            LiveListenerPlaybackService.start(
                getApplication<Application>(),
                room.id,
                sessionId,
                room.title,
                room.djName,
                provider,
                if (provider != LiveMediaProvider.ECHO) null else "",
                mediaAuthToken,
                _uiState.value.playbackSettings.exoPlayerEnabled,
            )
        } catch (e: IllegalStateException) {
            Log.e("SpringViewModel", "Could not start listener audio service", e)
            // The generic text is used only when the exception has no message.
            showMessage(e.message ?: "Could not keep Live audio active in the background.")
        } catch (e: SecurityException) {
            Log.e("SpringViewModel", "Listener audio service permission denied", e)
            showMessage("Android did not allow background Live audio.")
        }
    }

    fun reopenLogin() {
        _uiState.update {
            it.copy(showIntroLoginSheet = true, splashAlpha = 1f, splashVisible = true)
        }
    }

    /**
     * Steps run in a fixed order: stop the expiry job, disconnect Live, remove FCM tokens, revoke
     * the server session, then clear local state. Server calls happen while the local session
     * still exists. Failures are logged and do not stop the later steps.
     */
    fun signOut() {
        viewModelScope.launch {
            sessionExpiryJob?.cancel()
            sessionExpiryJob = null
            disconnectLiveRoom(true)

            // A set, so when the last registered token equals the current one, removeFcmToken is
            // called only once.
            val tokens = mutableSetOf<String>()
            backendRepository.session.lastRegisteredFcmToken?.let { tokens.add(it) }
            try {
                FcmDeviceTokenManager.currentToken(getApplication<Application>())?.let { tokens.add(it) }
            } catch (e: Exception) {
                // Cancellation is rethrown so that sign-out stops instead of being logged as a
                // token failure.
                if (e is CancellationException) throw e
                Log.e("SpringViewModel", "Could not retrieve FCM token during sign-out", e)
                showMessage("Could not remove this device's notification registration before sign-out")
            }

            for (token in tokens) {
                try {
                    backendRepository.removeFcmToken(token)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.e("SpringViewModel", "FCM token removal failed during sign-out", e)
                    showMessage("Could not remove this device's notification registration before sign-out")
                }
            }

            // A revocation failure is only logged, with no user message, and sign-out continues.
            try {
                backendRepository.revokeSession()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("SpringViewModel", "Server session revocation failed during sign-out", e)
            }

            // Local credentials and preferences are cleared even if every server call failed, so
            // the user always ends on the login screen.
            backendRepository.session.clear()
            prefs.setAuthMode(AuthMode.NONE)
            prefs.setGoogleReauthRequired(false)
            _uiState.update {
                it.copy(
                    showIntroLoginSheet = true,
                    splashAlpha = 1f,
                    splashVisible = true,
                    authMode = AuthMode.NONE,
                    requiresGoogleReauthentication = false,
                )
            }
        }
    }

    /*
     * Keeps the app's whole screen state in one MutableStateFlow and changes it through copy-based
     * updates driven by user actions: tab and navigation choice, live filters, messages, announcements
     * and cast playback. Backend calls run in viewModelScope. On success their results are written
     * into state. On failure the exception message, or fallback text, goes into lastMessage, which
     * clearMessage resets to null.
     */

    /**
     * Preferences, backend repository and audio engine are each built once per view model from the
     * Application context.
     */
    /**
     * Every change goes through update, which applies atomically but may rerun its lambda under
     * contention, so the lambdas here only copy state and do nothing else.
     */

    fun selectHomeTab(tab: HomeFeedTab) {
        _uiState.update {
            it.copy(
                homeFeedTab = tab,
                bottomDestination = BottomNavDestination.HOME
            )
        }
        // Called after the tab is stored, so the refresh sees the newly selected tab.
        refreshVisibleHomeDataIfStale()
    }

    fun selectBottomDestination(dest: BottomNavDestination) {
        _uiState.update { it.copy(bottomDestination = dest) }
        // Only HOME and MY_INFO trigger a refresh; other destinations just switch the bottom bar.
        if (dest == BottomNavDestination.HOME || dest == BottomNavDestination.MY_INFO) refreshVisibleHomeDataIfStale()
    }

    fun selectLiveKeyword(keyword: String) {
        _uiState.update { it.copy(selectedLiveKeyword = keyword) }
    }

    fun toggleLiveGridMode() {
        _uiState.update { it.copy(isLiveGridMode = !it.isLiveGridMode) }
    }

    fun showMessage(msg: String) {
        _uiState.update { it.copy(snackbarMessage = msg) }
    }

    suspend fun createLiveShareLink(roomId: String): String =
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
        _uiState.update { it.copy(snackbarMessage = null) }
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
                    itemId = cast.id,
                    contentType = "CAST",
                    title = cast.title,
                    creatorName = cast.djName,
                    coverKey = cast.coverKey,
                    customCoverUri = cast.customCoverUri,
                    durationSec = effectiveDuration,
                    currentSec = 0,
                    isPlaying = true,
                    audioFilePath = cast.audioFilePath
                )
            )
        }
        // The player state is published before this coroutine starts, so the UI shows the new cast
        // at elapsed 0 with isPlaying true right away.
        viewModelScope.launch {
            CastPlaybackStarter(cast, this@SpringViewModel).invoke()
        }
    }


    /*
     * Keeps one screen state flow and drives audio playback from it. Each playback command first
     * rewrites activePlayer and then calls AudioEngine, while a coroutine on a one-second timer moves
     * the shown position forward. A track ends either through the engine's completion callback or when
     * the timer reaches its end; both paths run onAudioTrackFinished. Helpers also retry recording a
     * cast play and undo an optimistic live-room entry.
     */


    /** До двух повторных попыток с удвоением паузы при сетевом сбое или серверной ошибке 5xx на учёт плея. */
    internal suspend fun recordCastPlayWithRetry(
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
    /**
     * Holds at most one ticker; every start and stop goes through this field.
     */


    /** Раз в секунду сдвигает позицию плеера, пока идёт воспроизведение. */
    internal fun startPlayerTicker() {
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

    internal fun onAudioTrackFinished() {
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
                    itemId = reply.id,
                    contentType = "TALK",
                    title = reply.caption.ifBlank { talk.text.take(28) },
                    creatorName = reply.authorName,
                    coverKey = reply.authorAvatarKey,
                    durationSec = max(1, reply.durationSec),
                    currentSec = 0,
                    isPlaying = true,
                    audioFilePath = reply.audioFilePath
                )
            )
        }
        audioEngine.startPlayback(
            filePath = reply.audioFilePath,
            onCompletion = { onAudioTrackFinished() }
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


    /*
     * Hosts a Live audio room from setup to publishing. createLiveRoom holds a single creation slot on
     * a mutex, starts the preparing notification and shows a room card right away. It then asks the
     * backend to create the room, stores the returned media routing fields in the pending fields, and
     * swaps the local card for the server's card. startLiveAudioPublishing reads those pending fields
     * to start LiveBroadcastService, then waits on its state flow until publishing starts or fails. On
     * failure each path stops the service, calls finishLiveRoom and asks the backend to end the room,
     * where a 404 counts as already ended. createLiveRoom clears the pending fields at the start, so
     * it must succeed before publishing starts.
     */

    /**
     * Every write to the state below goes through update, which replaces the whole SpringUiState
     * with a copy.
     */

    // Temporary state variables to hold provider/routing info from the createLive API response.
    /**
     * Of the pending fields only the provider is required: startLiveAudioPublishing throws when it
     * is null, and the others are passed on even when null.
     */
    // Prevents double taps from creating two rooms.

    /**
     * Returns right away; the backend work runs in viewModelScope. onCreated gets the server room
     * id only when creation succeeds and the broadcast service is still on this room.
     */
    fun createLiveRoom(
        title: String, greeting: String, keyword: String,
        isFanLive: Boolean, isLiveCallEnabled: Boolean,
        isAgeRestricted: Boolean,
        publishProtocol: LivePublishProtocol = LivePublishProtocol.SRT,
        customCoverUri: String? = null,
        invitedFanIds: List<String> = emptyList(),
        onCreated: (String) -> Unit
    ) {
        val currentUser = backendRepository.session.accessToken
        if (currentUser.isNullOrBlank()) { showMessage("Sign in to host a Live."); return }
        // The isLiveNow check comes first, so the lock is not taken when already live. tryLock
        // does not suspend: a second tap finds the lock held and gets a message instead of
        // waiting.
        if (_uiState.value.myProfile.isLiveNow || !liveRoomCreationMutex.tryLock()) {
            showMessage("A Live is already starting or active.")
            return
        }

        // The local id comes from the clock. At 1234 ms it would be "live_1234", and it is used
        // until the server returns its own id.
        val id = "live_${System.currentTimeMillis()}"
        try {
            // If this throws, the coroutine's finally block has not been entered yet, so the lock
            // has to be released here.
            LiveBroadcastService.startPreparing(getApplication(), id)
        } catch (e: Exception) {
            liveRoomCreationMutex.unlock()
            showMessage(e.message ?: "Could not start the Live microphone notification")
            return
        }
        var rollbackRequired = true
        _uiState.update { it.copy(isCreatingLiveRoom = true) }

        val host = _uiState.value.myProfile
        val room = LiveRoom(
            id = id,
            title = title.trim(),
            greeting = greeting.trim().ifBlank { "Welcome to ${host.nickname}'s room!" },
            djId = host.id,
            djName = host.nickname,
            djAvatarKey = host.avatarKey,
            djAvatarUri = host.customAvatarUri,
            djDefaultLogoAvatar = host.isDefaultLogoAvatar,
            coverKey = coverForRoom(title, greeting, keyword),
            customCoverUri = customCoverUri,
            keyword = keyword,
            tags = listOf(keyword, if (isFanLive) "FanLive" else "Live"),
            memberCount = 1,
            likeCount = 0,
            spCount = 0,
            isFanLive = isFanLive,
            isChoice = host.isDjChoice,
            isLiveCallEnabled = isLiveCallEnabled,
            isAgeRestricted = isAgeRestricted,
            publishProtocol = publishProtocol,
            startedAtMillis = System.currentTimeMillis(),
            invitedFanIds = invitedFanIds,
            messages = listOf(LiveChatMessage(
                id = "sys_${System.currentTimeMillis()}",
                senderName = "System", message = "Broadcast started. Say hello to listeners!",
                isSystem = true
            ))
        )
        // Shows the room before the server answers. Rooms from other DJs are kept and any other
        // room of this host is dropped, so [A by host, B by other] becomes [new, B].
        _uiState.update {
            it.copy(
                liveRooms = listOf(room) + it.liveRooms.filter { r -> r.djId != host.id || r.id == id },
                myProfile = host.copy(isLiveNow = true, activeLiveId = id)
            )
        }
        // backendRoomId starts as the idempotency key and becomes respId once a response arrives.
        // So an HTTP failure before any response ends the room by the key.
        val idempotencyKey = UUID.randomUUID().toString()
        var backendRoomId: String? = idempotencyKey
        var backendRoomCreated = false

        // Dismisses the preparing notification only if the service is still on the local id, then
        // clears the preparing flag in every case.
        fun dismissPreparingBroadcast() {
            if (rollbackRequired) {
                LiveBroadcastService.dismissPreparingIfMatches(id)
            }
            _uiState.update {
                it.copy(isCreatingLiveRoom = false)
            }
        }

        // Clearing these means a provider or URL from an earlier room cannot be reused for this
        // one.
        pendingLiveRtmpName = null
        pendingLiveSrtUrl = null
        pendingLiveMediaProvider = null
        pendingLiveMediaMeetingId = null
        pendingLiveMediaAuthToken = null

        viewModelScope.launch {
            try {
                // An empty invite list is sent as null. The same idempotency key goes with the
                // request.
                val resp = backendRepository.createLive(ApiCreateLiveRequest(room.title, room.greeting, room.keyword, isFanLive, invitedFanIds, idempotencyKey, room.saveLiveRecording, publishProtocol.name.lowercase()))
                val respId = resp.liveField("id") ?: throw IOException("The server created the Live without returning its ID.")
                backendRoomId = respId
                backendRoomCreated = true
                // Stash the new response fields in temporary ViewModel variables
                pendingLiveRtmpName = resp.liveField("agora_channel_name")
                pendingLiveSrtUrl = resp.liveField("srt_url")
                pendingLiveMediaProvider = LiveMediaProvider.fromBackend(resp.liveField("media_provider"))
                pendingLiveMediaMeetingId = resp.liveField("media_meeting_id")
                pendingLiveMediaAuthToken = resp.liveField("media_auth_token")
                val confirmedRoom = room.copy(id = respId)
                // Swaps in the server's card. The filter drops the local-id card because its id
                // differs from respId, for example "live_1234" versus the server's id.
                _uiState.update { s ->
                    s.copy(
                        liveRooms = listOf(confirmedRoom) + s.liveRooms.filter { it.djId != host.id || it.id == respId },
                        myProfile = s.myProfile.copy(isLiveNow = true, activeLiveId = respId)
                    )
                }
                if (rollbackRequired) {
                    // Keep the preparing notification only while the service is still on this room.
                    val broadcastStillMatches = LiveBroadcastService.broadcastState.value.let {
                        it.roomId == id &&
                            it.status in setOf(
                                LiveBroadcastStatus.PREPARING,
                                LiveBroadcastStatus.STARTING,
                                LiveBroadcastStatus.PUBLISHING
                            )
                    }
                    if (broadcastStillMatches) {
                        // Rekeys the service from the local id to the server id, so later state
                        // checks such as the wait in startLiveAudioPublishing match respId.
                        LiveBroadcastService.updateRoomId(id, respId)
                    } else {
                        // The rollback order is: stop audio, end the server room, finish by server
                        // id, dismiss the notification, then report.
                        stopLiveAudioPublishing(id)
                        val cleanupError = cleanupFailedLiveRoom(respId)
                        finishLiveRoom(respId)
                        dismissPreparingBroadcast()
                        if (cleanupError == null) {
                            showMessage("Microphone permission was not granted. The Live was closed.")
                        } else {
                            showMessage("Microphone permission was not granted, but cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
                        }
                        // Skips onCreated. The finally block still releases the mutex.
                        return@launch
                    }
                }
                dismissPreparingBroadcast()
                onCreated(respId)
            } catch (e: CancellationException) {
                // On cancellation a room that exists on the server is ended by its server id;
                // otherwise only the local id is finished. Cancellation is rethrown so the
                // coroutine still ends as cancelled.
                if (rollbackRequired) {
                    stopLiveAudioPublishing(id)
                    if (backendRoomCreated) {
                        backendRoomId?.let { finishLiveRoom(it) }
                        val cleanupError = cleanupFailedLiveRoom(backendRoomId ?: return@launch)
                        finishLiveRoom(backendRoomId ?: return@launch)
                        if (cleanupError != null) {
                            showMessage("Live creation was cancelled, but cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
                        }
                    } else {
                        finishLiveRoom(id)
                    }
                    dismissPreparingBroadcast()
                } else {
                    if (backendRoomCreated) backendRoomId?.let { removeLiveFromUi(it, host.id) }
                }
                throw e
            } catch (e: Exception) {
                // Only HTTP failures reach the server cleanup. It uses whichever id backendRoomId
                // holds: the idempotency key before a response, respId after one.
                val cleanupError = when (e) {
                    // Only a failed HTTP call needs the server room to be ended.
                    is HttpException -> cleanupFailedLiveRoom(backendRoomId ?: return@launch)
                    else -> null
                }
                // Stops the service by the local id while rollback applies, otherwise by the
                // server id.
                stopLiveAudioPublishing(if (rollbackRequired) id else backendRoomId)
                if (backendRoomCreated) backendRoomId?.let { finishLiveRoom(it) }
                if (rollbackRequired) dismissPreparingBroadcast()
                // The card is removed here only when no server room was created. Otherwise
                // finishLiveRoom above was called with the server id.
                if (!backendRoomCreated) removeLiveFromUi(id, host.id)
                showMessage(e.message ?: "Could not start the Live audio")
                if (cleanupError != null) showMessage("Server room cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
            } finally {
                // Runs on every path, including return@launch and cancellation, so each launched
                // attempt frees the creation slot.
                liveRoomCreationMutex.unlock()
            }
        }
    }

    /**
     * Needs createLiveRoom to have filled pendingLiveMediaProvider first. An rtmpName argument
     * takes precedence over the pending RTMP name.
     */
    fun startLiveAudioPublishing(
        roomId: String,
        protocol: LivePublishProtocol,
        rtmpName: String? = null,
        onFailure: (() -> Unit)? = null,
    ) {
        viewModelScope.launch {
            try {
                // Ensure RECORD_AUDIO permission is granted
                if (ContextCompat.checkSelfPermission(
                        getApplication(),
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("Microphone permission is required to start a Live")
                }

                // A missing provider throws IllegalStateException, which the catch below handles
                // like any other start failure.
                LiveBroadcastService.start(
                    getApplication(),
                    LiveBroadcastConfig(
                        roomId,
                        pendingLiveMediaProvider
                            ?: throw IllegalStateException("Live creation response is missing media_provider"),
                        protocol,
                        "",
                        rtmpName ?: pendingLiveRtmpName,
                        pendingLiveSrtUrl,
                        pendingLiveMediaMeetingId,
                        pendingLiveMediaAuthToken
                    )
                )
                // Wait until the service has either started publishing this room or failed.
                val terminal = LiveBroadcastService.broadcastState.first {
                    // first suspends until a state for this roomId is PUBLISHING or FAILED. States
                    // for other rooms are ignored. There is no timeout, so only cancellation ends
                    // the wait early.
                    it.roomId == roomId &&
                        (it.status == LiveBroadcastStatus.PUBLISHING || it.status == LiveBroadcastStatus.FAILED)
                }
                // A FAILED state becomes an exception, so one catch block handles every start
                // failure.
                if (terminal.status == LiveBroadcastStatus.FAILED) throw IllegalStateException(
                    terminal.error ?: "Could not start Live audio publishing"
                )
                showMessage("Live audio publishing started")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unlike the creation path, this cleanup asks the backend to discard the
                // recording.
                stopLiveAudioPublishing(roomId)
                finishLiveRoom(roomId)
                val cleanupError = cleanupFailedLiveRoom(roomId, discardRecording = true)
                showMessage(e.message ?: "Could not start Live audio publishing")
                if (cleanupError != null) showMessage("Server room cleanup could not be confirmed: ${cleanupError.message ?: "unknown error"}")
                // Runs only after local and server cleanup have been tried.
                onFailure?.invoke()
            }
        }
    }

    /**
     * A null roomId is passed to LiveBroadcastService.stop unchanged.
     */
    private fun stopLiveAudioPublishing(roomId: String? = null) {
        LiveBroadcastService.stop(getApplication(), roomId)
    }

    fun toggleLiveAudioMute(liveId: String) {
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId }
        // An unknown liveId gives a null djId, which never equals the profile id, so it is refused
        // too.
        if (room?.djId != _uiState.value.myProfile.id) {
            showMessage("Only the Live host can mute the microphone.")
            return
        }
        // The new value is the opposite of the UI flag, not a value read from the service.
        val shouldMute = !_uiState.value.isLiveAudioMuted
        // If the service rejects the change, the UI flag is left as it was.
        if (!LiveBroadcastService.setMuted(liveId, shouldMute)) {
            showMessage("Microphone mute is available while you are broadcasting.")
            return
        }
        _uiState.update { it.copy(isLiveAudioMuted = shouldMute) }
        showMessage(if (shouldMute) "Microphone muted" else "Microphone unmuted")
    }

    // Reads one text field of the untyped createLive response; a missing key or JSON null gives null.
    private fun Map<String, JsonElement>.liveField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    // Drops the card of a Live that did not start and clears the host's live flags for that room.
    private fun removeLiveFromUi(roomId: String, hostId: String) {
        _uiState.update { state ->
            state.copy(
                liveRooms = state.liveRooms.filterNot { it.id == roomId },
                myProfile = if (state.myProfile.id == hostId && state.myProfile.activeLiveId == roomId) {
                    state.myProfile.copy(isLiveNow = false, activeLiveId = null)
                } else state.myProfile,
            )
        }
    }

    /** Ends a Live room whose startup failed. Returns the error, or null on
     *  success; a 404 counts as success because the room is already gone. */
    private suspend fun cleanupFailedLiveRoom(
        roomId: String,
        discardRecording: Boolean = false,
    ): Exception? = try {
        // discardRecording is true only when called from startLiveAudioPublishing's failure path.
        backendRepository.endLiveRoom(roomId, discardRecording)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        // 404: the room no longer exists on the server.
        e.takeUnless { it.code() == 404 }
    } catch (e: Exception) {
        e
    }

    /*
     * Keeps the live-room screen state in a single MutableStateFlow and runs backend work in
     * viewModelScope. Sending chat first appends an optimistic local message with a temporary id. It
     * then posts the text and either reconciles that entry with the server id or removes it on
     * failure. The cleanup helpers tear down server-side room and listener state. The listener-session
     * helper hands any error back to its caller, while the room helper reports it through showMessage.
     */


    /**
     * Waits 25 seconds, then asks cleanupFailedLiveRoom to discard the recording; a non-null
     * result means the cleanup could not be confirmed and is shown to the user. Because it runs in
     * viewModelScope, clearing the view model during the delay cancels it.
     */
    private fun scheduleFailedLiveRoomCleanup(roomId: String) {
        viewModelScope.launch {
            delay(LIVE_CREATE_CLEANUP_DELAY_MILLIS)
            val cleanupError = cleanupFailedLiveRoom(
                roomId = roomId,
                discardRecording = true
            )
            cleanupError?.let { error ->
                showMessage("Server room cleanup could not be confirmed: ${error.message ?: "unknown error"}")
            }
        }
    }

    /**
     * Returns null on success and the caught exception otherwise, so the caller chooses how to
     * report it. A timeout arrives here as a TimeoutCancellationException, which is an Exception
     * and is returned as well.
     */
    private suspend fun cleanupLiveListenerSession(roomId: String, sessionId: String): Exception? =
        try {
            // Runs even if the caller is cancelled, bounded by a 5 second timeout.
            withContext(NonCancellable) {
                withTimeout(5_000) {
                    backendRepository.leaveLiveRoom(roomId, sessionId)
                }
            }
            null
        } catch (error: Exception) {
            error
        }

    fun sendLiveChat(liveId: String, text: String) {
        connectLiveRoom(liveId)
        // Text that is blank after trimming returns before anything is shown; longer text is cut
        // to 100 code points.
        val message = text.trim().takeCodePoints(100)
        if (message.isEmpty()) return
        // An unknown room id returns silently, although connectLiveRoom has already run.
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId } ?: return
        if (room.isFrozen || room.isKicked) {
            showMessage(if (room.isKicked) "You were removed from this room" else "Chat is frozen")
            return
        }

        val name = if (_uiState.value.isLoggedIn) _uiState.value.myProfile.nickname else "Guest Listener"
        // Role is null when the current profile is not among liveMembers.
        val currentRole = _uiState.value.liveMembers.firstOrNull {
            it.id == _uiState.value.myProfile.id
        }?.role
        // The random UUID makes the pending id unique, so the later reconcile or removal touches
        // only this message.
        val localTemporaryId = "chat_${UUID.randomUUID()}"
        val liveMessage = LiveChatMessage(
            id = localTemporaryId,
            senderName = name,
            message = message,
            senderAvatarKey = _uiState.value.myProfile.avatarKey,
            senderAvatarUri = _uiState.value.myProfile.customAvatarUri,
            senderDefaultLogoAvatar = _uiState.value.myProfile.isDefaultLogoAvatar,
            senderId = _uiState.value.myProfile.id,
            senderRole = currentRole
        )

        // Show the message locally right away; it is reconciled or removed once the server answers.
        _uiState.update { state ->
            state.copy(
                liveRooms = state.liveRooms.map { room ->
                    if (room.id == liveId) room.copy(messages = room.messages + liveMessage) else room
                }
            )
        }

        // Without an access token the message stays local only: it is never posted and never
        // removed.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching {
                val response = backendRepository.postLiveMessage(
                    roomId = liveId,
                    text = message
                )
                // A blank id is treated like a missing one, and the pending message keeps its
                // temporary id.
                val canonicalId = response.id?.takeIf { it.isNotBlank() }
                if (canonicalId == null) {
                    showMessage(
                        "Live chat was sent, but the server did not confirm its message ID."
                    )
                } else {
                    // Only the matching room's list is passed to reconcileLiveChatMessage with the
                    // pending and server ids.
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id != liveId) room
                                else room.copy(
                                    messages = reconcileLiveChatMessage(
                                        room.messages,
                                        liveMessage.id,
                                        canonicalId
                                    )
                                )
                            }
                        )
                    }
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id != liveId) room
                            else room.copy(messages = room.messages.filterNot { it.id == liveMessage.id })
                        }
                    )
                }
                // By this point the optimistic entry has been removed by its temporary id, so a
                // failed send leaves no trace in the room.
                showMessage(error.message ?: "Live chat server sync failed")
            }
        }
    }


    /*
     * Holds the screen's UI state in a state flow and changes the like status of live rooms in it.
     * Without an access token a like only flips locally. With a token the change is shown
     * optimistically, sent to the backend, then replaced by the server's liked flag and count, or
     * rolled back with a message if the request fails. A mutex makes signed-in like changes run one at
     * a time, so each one reads the state left by the previous one. refreshLiveLikeState copies the
     * server's current like state for one room into the same flow.
     */
    /**
     * Makes signed-in like and unlike coroutines run one after another, so a second tap waits
     * until the first request's result or rollback is in the state.
     */

    /**
     * Toggles the room whose id matches; an id not in liveRooms leaves every room as it was.
     */
    fun likeLiveRoom(liveId: String) {
        val token = backendRepository.session.accessToken
        if (token.isNullOrBlank()) {
            // Without a session the like is only toggled locally.
            _uiState.update { state ->
                state.copy(
                    liveRooms = state.liveRooms.map { room ->
                        if (room.id == liveId) {
                            // The count moves with the new flag and is clamped at zero, so a liked
                            // room showing 0 becomes unliked at 0 rather than -1.
                            val liked = !room.isLiked
                            room.copy(
                                isLiked = liked,
                                likeCount = (room.likeCount + if (liked) 1 else -1).coerceAtLeast(0)
                            )
                        } else {
                            room
                        }
                    }
                )
            }
            return
        }

        viewModelScope.launch {
            liveLikeMutationMutex.withLock {
                // Read inside the lock so it reflects any earlier mutation; it is also the
                // snapshot used for rollback, and a room missing from the list ends the coroutine
                // without a request.
                val previous = _uiState.value.liveRooms.find { it.id == liveId } ?: return@launch
                val optimisticLiked = !previous.isLiked
                // Optimistic update before the server confirms.
                _uiState.update { state ->
                    state.copy(
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == liveId) {
                                room.copy(
                                    isLiked = optimisticLiked,
                                    likeCount = (room.likeCount + if (optimisticLiked) 1 else -1).coerceAtLeast(0)
                                )
                            } else {
                                room
                            }
                        }
                    )
                }
                try {
                    // The request follows the optimistic flag, so an unliked room with 5 likes
                    // first shows 6 and then sends a like request.
                    val response = if (optimisticLiked) {
                        backendRepository.likeLiveRoom(liveId)
                    } else {
                        backendRepository.unlikeLiveRoom(liveId)
                    }
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id == liveId) {
                                    // The server's values replace the optimistic guess, whatever
                                    // the local plus or minus one produced.
                                    room.copy(isLiked = response.liked, likeCount = response.likeCount)
                                } else {
                                    room
                                }
                            }
                        )
                    }
                } catch (error: CancellationException) {
                    // Rethrown before the general catch so cancellation propagates instead of
                    // being rolled back and shown as a sync error.
                    throw error
                } catch (error: Exception) {
                    // Roll back to the state before the optimistic update.
                    _uiState.update { state ->
                        state.copy(
                            liveRooms = state.liveRooms.map { room ->
                                if (room.id == liveId) {
                                    // Restores the snapshot taken before the optimistic change,
                                    // touching only this room.
                                    room.copy(isLiked = previous.isLiked, likeCount = previous.likeCount)
                                } else {
                                    room
                                }
                            }
                        )
                    }
                    // HTTP failures use the repository's server message if there is one, else a
                    // text with the status code; other failures use the exception's message.
                    val message = if (error is HttpException) {
                        backendRepository.serverErrorMessage(error)
                            ?: "Live like request failed (HTTP ${error.code()})."
                    } else {
                        error.message ?: "Live like server sync failed"
                    }
                    showMessage(message)
                }
            }
        }
    }

    /**
     * Fetches the server's like flag and count for one room and writes them into the state;
     * without a token it returns at once.
     */
    private fun refreshLiveLikeState(liveId: String) {
        val token = backendRepository.session.accessToken
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val response = backendRepository.liveRoomLikes(liveId)
                _uiState.update { state ->
                    state.copy(
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == liveId) {
                                room.copy(isLiked = response.liked, likeCount = response.likeCount)
                            } else {
                                room
                            }
                        }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed refresh leaves the room's state unchanged and only passes a message to
                // showMessage.
                showMessage(error.message ?: "Could not sync Live likes")
            }
        }
    }

    /*
     * Keeps live-room screen state in one state flow and runs member and chat-moderation calls against
     * the backend repository in viewModelScope coroutines. Each action calls the repository first and
     * only on success rewrites the matching room or the member list with copy-based updates. A failed
     * call leaves state untouched and shows the error text through showMessage. Member refreshes can
     * carry a socket generation, so a response that arrives after the socket has moved on is dropped.
     * Cancellation is always rethrown so work stops with the scope.
     */


    /**
     * Read together with liveSocketRoomId in refreshLiveMembers to decide whether a refresh tied
     * to a socket is still current.
     */

    fun refreshLiveMembers(
        liveId: String,
        preserveNewerSpCount: Boolean = false,
        expectedSocketGeneration: Long? = null
    ) {
        // Without a non-blank access token the refresh silently does nothing, with no message
        // shown.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val response = backendRepository.liveRoomMembers(liveId)
                // Drop the result if the live socket has moved on since this refresh was requested
                if (expectedSocketGeneration != null && (expectedSocketGeneration != liveSocketGeneration || liveSocketRoomId != liveId)) {
                    // For example, a refresh requested at generation 3 whose response arrives
                    // after the generation became 4, or after the room id changed, makes no state
                    // change.
                    return@launch
                }
                _uiState.update { state ->
                    state.copy(
                        liveMembers = response.items,
                        liveRooms = state.liveRooms.map { room: LiveRoom ->
                            if (room.id == liveId) {
                                // Negative server counts are clamped to 0. With
                                // preserveNewerSpCount, a server count of 5 against a local 8
                                // keeps 8. A null server count keeps the local value.
                                room.copy(
                                    isFrozen = response.chatFrozen,
                                    spCount = response.spoonCount?.coerceAtLeast(0)?.let { serverSpoons ->
                                        if (preserveNewerSpCount) maxOf(room.spCount, serverSpoons) else serverSpoons
                                    } ?: room.spCount
                                )
                            } else room
                        }
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it and show
                // an error.
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not load room members")
            }
        }
    }

    fun setLiveMemberRole(liveId: String, userId: String, role: String) {
        viewModelScope.launch {
            try {
                backendRepository.setLiveMemberRole(liveId, userId, role)
                // This launches a separate coroutine, so the message below appears before the new
                // member list arrives. No generation is passed, so that result is always applied.
                refreshLiveMembers(liveId)
                showMessage(if (role == "manager") "Manager added" else "Manager removed")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not update member role")
            }
        }
    }

    fun kickLiveMember(liveId: String, userId: String) {
        viewModelScope.launch {
            try {
                backendRepository.kickLiveMember(liveId, userId)
                // The kicked user is removed locally instead of refetching. The member count is
                // clamped so that a count of 0 stays 0.
                _uiState.update { state ->
                    state.copy(
                        liveMembers = state.liveMembers.filter { it.id != userId },
                        liveRooms = state.liveRooms.map { room ->
                            if (room.id == liveId) room.copy(memberCount = (room.memberCount - 1).coerceAtLeast(0)) else room
                        }
                    )
                }
                showMessage("Listener removed until this room ends")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not remove listener")
            }
        }
    }

    fun toggleFreezeChat(liveId: String) {
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId } ?: return
        val profile = _uiState.value.myProfile
        // Manager status comes from the last loaded liveMembers, so it is only as fresh as the
        // latest refresh.
        val canModerate = room.djId == profile.id || _uiState.value.liveMembers.any {
            it.id == profile.id && it.role == "manager"
        }
        if (!canModerate) {
            showMessage("Only the host or manager can freeze chat")
            return
        }
        // The target is taken from the state snapshot before launching, so two quick taps both
        // request the same value.
        val shouldFreeze = !room.isFrozen
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to change chat moderation")
            return
        }
        viewModelScope.launch {
            try {
                backendRepository.setLiveChatFrozen(liveId, shouldFreeze)
                _uiState.update { state ->
                    state.copy(liveRooms = state.liveRooms.map {
                        // The flag is written only after the server call succeeds.
                        if (it.id == liveId) it.copy(isFrozen = shouldFreeze) else it
                    })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not change chat moderation")
            }
        }
    }


    /*
     * Runs the Live sleep timer, ends a Live room, and loads or deletes saved Live recordings,
     * launching each action in viewModelScope and writing results into one shared state flow. Backend
     * calls go through the repository and run only when its session has a non-blank access token;
     * otherwise an action clears state, ends the room locally, or shows a message. Failures become
     * user messages, while coroutine cancellation is always rethrown.
     */

    /**
     * Holds the single sleep-timer coroutine; setLiveSleepTimer cancels it before starting
     * another, so at most one timer counts down.
     */

    /**
     * Every change goes through update with copy, so each coroutine applies its change to the
     * latest state instead of overwriting another's.
     */

    // ---------------------------------------------------------------------
    // LIVE SLEEP / END LIVE / SAVED LIVE RECORDINGS
    // ---------------------------------------------------------------------

    fun setLiveSleepTimer(minutes: Int?) {
        liveSleepTimerJob?.cancel()
        liveSleepTimerJob = null

        // The status text is set even when no Live is active, so minutes = 15 gives "Sleep timer
        // set for 15 min" even if no timer job starts.
        _uiState.update {
            it.copy(
                activeLiveSleepMinutes = minutes,
                snackbarMessage = if (minutes == null) {
                    "Sleep timer turned off"
                } else {
                    "Sleep timer set for $minutes min"
                }
            )
        }

        if (minutes == null) return
        val activeLiveId = _uiState.value.myProfile.activeLiveId
        // A null minutes value or a missing active Live leaves the old timer cancelled and
        // launches nothing new.
        if (activeLiveId.isNullOrBlank()) return

        liveSleepTimerJob = viewModelScope.launch {
            performSetLiveSleepTimer(minutes, activeLiveId)
        }
    }

    fun endLiveRoom(liveId: String, onEnded: () -> Unit = {}) {
        viewModelScope.launch {
            // Read before finishLiveRoom runs, so it reflects the room's setting as it was when
            // ending began.
            val wasSavingRecording =
                _uiState.value.liveRooms.firstOrNull { it.id == liveId }?.saveLiveRecording == true
            // The backend is only asked to end the Live when signed in and the id is a UUID.
            val backendVerified = backendRepository.session.accessToken.isNullOrBlank().not() &&
                runCatching { UUID.fromString(liveId) }.isSuccess
            // A signed-out user or a non-UUID id such as "local-1" skips the backend, and the room
            // is ended locally only.
            if (backendVerified) {
                try {
                    backendRepository.endLiveRoom(liveId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IOException) {
                    // The Live stays open when the backend could not end it.
                    showMessage(error.message ?: "Could not end the Live and remove its custom gifts.")
                    return@launch
                } catch (error: HttpException) {
                    // 404: the room has already ended on the server, so it is ended here too.
                    if (error.code() != 404) {
                        showMessage(
                            "Could not end the Live (HTTP ${error.code()}); its custom gifts were not removed."
                        )
                        return@launch
                    }
                }
            }
            // Local teardown runs only after the backend call succeeded, found the room ended or was
            // skipped; exception types other than the two caught above escape the coroutine.
            stopLiveAudioPublishing()
            finishLiveRoom(liveId)
            // Only a backend-ended Live that was saving a recording can have produced a new one,
            // so the list is reloaded just in that case.
            if (backendVerified && wasSavingRecording) refreshLiveRecordings()
            onEnded()
        }
    }

    fun refreshLiveRecordings() {
        // When signed out, the list is emptied without any network call.
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    liveRecordings = emptyList(),
                    isLoadingLiveRecordings = false
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingLiveRecordings = true) }
            try {
                val recordings = backendRepository.myLiveRecordings()
                _uiState.update {
                    it.copy(
                        isLoadingLiveRecordings = false,
                        liveRecordings = recordings.map { response -> response.toModel() }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update { it.copy(isLoadingLiveRecordings = false) }
                showMessage(error.message ?: "Could not load saved Live recordings.")
            }
        }
    }

    fun deleteLiveRecording(roomId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to delete saved Live recordings.")
            return
        }
        // Only one delete runs at a time, so taps while one is in flight are ignored.
        if (_uiState.value.deletingLiveRecordingRoomId != null) return

        viewModelScope.launch {
            _uiState.update { it.copy(deletingLiveRecordingRoomId = roomId) }
            try {
                backendRepository.deleteLiveRecording(roomId)
                // The item is removed locally only after the backend call returns; on failure the
                // list stays unchanged.
                _uiState.update { state ->
                    state.copy(
                        liveRecordings = state.liveRecordings.filterNot { it.roomId == roomId },
                        deletingLiveRecordingRoomId = null
                    )
                }
                showMessage("Saved Live recording deleted.")
            } catch (error: CancellationException) {
                // The in-flight marker is cleared even on cancellation, so later deletes are not
                // blocked.
                _uiState.update { it.copy(deletingLiveRecordingRoomId = null) }
                throw error
            } catch (error: Exception) {
                _uiState.update { it.copy(deletingLiveRecordingRoomId = null) }
                showMessage(error.message ?: "Could not delete the Live recording.")
            }
        }
    }

    /*
     * Holds the app's screen state in a single state flow and runs Live-recording actions against the
     * backend repository. A recording download takes a URL from the repository and hands the file
     * transfer to Android's DownloadManager, which writes it to public Downloads. Ending a Live room
     * first tears down the socket connection if it is for that room. It then removes the room from
     * state, clears the profile's live flags and picks a status message based on whether a recording
     * was expected. Backend recording responses are mapped to UI items through a private extension.
     */


    /**
     * All screen state lives in this flow, and changes are made with update and copy so each
     * change replaces the whole state object.
     */

    /**
     * Id of the room the live socket is connected to, or null; finishLiveRoom compares it with the
     * ending room to decide whether to disconnect.
     */

    fun downloadLiveRecording(recording: LiveRecordingItem) {
        // Any status other than "available" is refused here, before any network call.
        if (recording.status != "available") {
            showMessage("This Live recording is not ready to download.")
            return
        }
        viewModelScope.launch {
            try {
                // This call can throw IOException or HttpException, which the catches below turn
                // into messages.
                val downloadUrl = backendRepository.liveRecordingDownloadUrl(recording.roomId)
                val downloadManager = getApplication<Application>().getSystemService(
                    DownloadManager::class.java
                ) ?: run {
                    showMessage("Android's download service is unavailable.")
                    return@launch
                }
                val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                    // The header is added only when the repository returns one for this URL,
                    // because DownloadManager sends its own request.
                    backendRepository.authorizationHeaderForApiUrl(downloadUrl)
                        ?.let { addRequestHeader("Authorization", it) }
                    setTitle(recording.title)
                    setDescription("Temporary Live recording")
                    setMimeType("audio/mp4")
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(false)
                    // The file name comes from roomId, so every download of one room uses the same
                    // name.
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "SpringLive_${recording.roomId}.m4a"
                    )
                }
                downloadManager.enqueue(request)
                showMessage("Live recording download started. Find it in Downloads.")
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope still stops the coroutine instead of
                // being swallowed.
                throw error
            } catch (error: IOException) {
                showMessage(error.message ?: "Could not prepare the Live recording download.")
            } catch (error: HttpException) {
                showMessage(
                    "Could not prepare the Live recording download " +
                        "(HTTP ${error.code()})."
                )
            }
        }
    }

    private fun finishLiveRoom(liveId: String) {
        // The room and profile are read before any state change, so the checks below still see the
        // room after it is removed.
        val room = _uiState.value.liveRooms.firstOrNull { it.id == liveId }
        val myProfile = _uiState.value.myProfile
        // Only the room this socket is connected to gets disconnected, and its minimized marker is
        // cleared first.
        if (liveSocketRoomId == liveId) {
            _uiState.update { state ->
                if (state.minimizedLiveRoomId == liveId) state.copy(
                    minimizedLiveRoomId = null
                ) else state
            }
            disconnectLiveRoom(force = true)
        }
        _uiState.update { current ->
            val recordingExpected = room != null && room.djId == myProfile.id && room.saveLiveRecording
            // Only an id that parses as a UUID counts as a started remote recording; any other id
            // with a recording expected gets the could-not-save message.
            val remoteRecordingStarted = runCatching { UUID.fromString(liveId) }.isSuccess
            current.copy(
            myProfile = myProfile.copy(
                isLiveNow = false,
                activeLiveId = null
            ),
            liveRooms = current.liveRooms.filterNot { it.id == liveId },
            minimizedLiveRoomId = current.minimizedLiveRoomId.takeUnless { it == liveId },
            snackbarMessage = when {
                recordingExpected && remoteRecordingStarted ->
                    "Full Live recording is preparing in My Info > Storage. " +
                        "Download it within one hour."
                recordingExpected -> "Live ended, but a recording could not be saved without a server connection."
                else -> "Broadcast ended"
            }
        )
        }
    }

    private fun ApiLiveRecordingResponse.toModel() = LiveRecordingItem(
        roomId = roomId,
        title = title,
        status = status,
        createdAt = createdAt,
        expiresAt = expiresAt,
        downloadUrl = downloadUrl
    )

    /*
     * Keeps live rooms, the Sp balance and the transaction list in one MutableStateFlow and sends
     * gifts optimistically. A gift is checked against the session and the balance, applied to the
     * room, balance and transactions in one update, and saved through SpringPreferences. A coroutine
     * then calls the server: a confirmed reply marks the chat message as sent and adopts the server
     * balance, and any failure undoes the same three changes. All state changes go through update on
     * the flow, so the sync coroutine edits the latest state rather than an old snapshot.
     */
    /**
     * The backend flag is read once when the view model is built, and the session token used by
     * gifting comes from this repository.
     */
    

    /**
     * Sends a gift to a live room: checks the session and balance, applies the gift to the local state
     * right away, saves the balances, then syncs with the server and rolls the local changes back on failure.
     */
    fun giftSpToLive(liveId: String, gift: SpringGift): Boolean {
        val token = backendRepository.session.accessToken
        if (token.isNullOrBlank()) {
            showMessage("Sign in before sending gifts.")
            return false
        }

        // This snapshot is used for the checks and later for exchangeableSp, while the state
        // changes below read the current value inside update.
        val state = _uiState.value
        if (state.spBalance < gift.spCost) {
            showMessage("Not enough Sp. Top-ups are currently unavailable.")
            return false
        }

        // An unknown liveId returns false with no message and nothing charged.
        val room = state.liveRooms.firstOrNull { it.id == liveId } ?: return false
        // For example, a balance of 100 and a gift costing 30 give 70.
        val newBalance = state.spBalance - gift.spCost
        // One id links the chat message, the idempotency key "gift_<id>", the clientEventId, the
        // server confirmation check and the rollback filter.
        val eventId = UUID.randomUUID().toString()
        
        val senderName = if (state.isLoggedIn) state.myProfile.nickname else "Listener"
        val giftFormatted = formatSpAmount(gift.spCost)
        val avatarKey = state.myProfile.avatarKey

        // sent starts false so the message shows as pending until the server confirms this event
        // id.
        val giftMsg = LiveChatMessage(
            id = eventId,
            senderName = senderName,
            message = "Sent ${gift.name} · Sp $giftFormatted to ${room.djName}!",
            senderAvatarKey = avatarKey,
            giftSp = gift.spCost,
            giftName = gift.name,
            isTapLove = gift.isTapLove,
            giftId = gift.id,
            isServerConfirmed = false,
            senderId = state.myProfile.id
        )

        val tx = SpTransaction(
            id = "tx_${System.currentTimeMillis()}",
            title = "${gift.name} for ${room.djName}",
            subtitle = room.title,
            deltaSp = gift.spCost,
            isCredit = false,
            timestamp = "Just now"
        )

        // Optimistic apply: the gift cost is added to the room's spCount, the message is appended,
        // and the transaction is put first in the list.
        _uiState.update { current ->
            val updatedLiveRooms = current.liveRooms.map { oldRoom ->
                if (oldRoom.id == liveId) {
                    oldRoom.copy(
                        spCount = oldRoom.spCount + gift.spCost,
                        messages = oldRoom.messages + giftMsg
                    )
                } else {
                    oldRoom
                }
            }
            current.copy(
                liveRooms = updatedLiveRooms,
                spBalance = newBalance,
                transactions = listOf(tx) + current.transactions
            )
        }

        // Saves the reduced balance together with the snapshot's exchangeableSp, without waiting
        // for the server.
        viewModelScope.launch { prefs.updateBalances(newBalance, state.exchangeableSp) }

        // The token is read again, and the server sync runs only while it is still present.
        if (!backendRepository.session.accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                try {
                    val response = backendRepository.sendGift(
                        ApiGiftRequest(
                            targetType = "live",
                            targetId = liveId,
                            amount = gift.spCost.toLong(),
                            idempotencyKey = "gift_$eventId",
                            giftId = gift.id,
                            eventId = eventId
                        )
                    )
                    val confirmedEventId = response.eventId
                    // Only the status "accepted" with this same event id counts as success, and
                    // anything else goes to the rollback path.
                    if (response.status != "accepted" || confirmedEventId != eventId) {
                        throw IOException("The server did not confirm the Live gift event.")
                    }
                    // Only the message with the confirmed id is flipped to sent, and the local
                    // balance is replaced by the server's remainingBalance.
                    _uiState.update { currentState ->
                        val syncedLiveRooms = currentState.liveRooms.map { oldRoom ->
                            if (oldRoom.id == liveId) {
                                oldRoom.copy(
                                    messages = oldRoom.messages.map { message ->
                                        if (message.id == confirmedEventId) message.copy(isServerConfirmed = true)
                                        else message
                                    }
                                )
                            } else {
                                oldRoom
                            }
                        }
                        currentState.copy(liveRooms = syncedLiveRooms, spBalance = response.remainingBalance.toInt())
                    }
                    prefs.updateBalances(response.remainingBalance.toInt(), state.exchangeableSp)
                    // Tap-love gifts also reload the room's like state after confirmation.
                    if (gift.isTapLove) {
                        refreshLiveLikeState(liveId)
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (error: Exception) {
                    // The rollback adjusts the current state instead of restoring the snapshot, so
                    // edits made in the meantime survive. For example, 70 + 30 gives 100. spCount
                    // is kept at zero or above, and the message and transaction are removed by id.
                    _uiState.update { currentState ->
                        currentState.copy(
                            spBalance = currentState.spBalance + gift.spCost,
                            liveRooms = currentState.liveRooms.map { oldRoom ->
                                if (oldRoom.id == liveId) {
                                    oldRoom.copy(
                                        spCount = (oldRoom.spCount - gift.spCost).coerceAtLeast(0),
                                        messages = oldRoom.messages.filterNot { it.id == eventId }
                                    )
                                } else {
                                    oldRoom
                                }
                            },
                            transactions = currentState.transactions.filterNot { it.id == tx.id }
                        )
                    }
                    // Saves the rolled-back balance from the current state.
                    prefs.updateBalances(_uiState.value.spBalance, _uiState.value.exchangeableSp)
                    // HTTP errors use the server's own message when there is one, or else the
                    // status code.
                    showMessage(
                        when (error) {
                            is HttpException -> backendRepository.serverErrorMessage(error)
                                ?: "Gift request failed (HTTP ${error.code()})."
                            else -> error.message ?: "Gift server sync failed"
                        }
                    )
                }
            }
        }
        // true means the gift was applied locally, not that the server confirmed it.
        return true
    }

    /*
     * Holds the screen state in one MutableStateFlow of SpringUiState and changes it only through
     * update with copy, so each change replaces the whole state at once. giftMemeSpToLive checks a
     * custom gift locally, uploads its image, asks the backend to accept the gift, and then applies
     * the returned balance, chat message and transaction to the state while saving balances in the
     * background. toggleLikeCast flips a like locally first and then, only when a session token
     * exists, sends the change to the backend in a launched coroutine.
     */

    /**
     * Returns true only after the server accepted the gift and the state was updated. Every other
     * failure shows a message and returns false, except a missing room, which returns false
     * silently, and cancellation, which is rethrown.
     */
    suspend fun giftMemeSpToLive(liveId: String, gift: SpringGift): Boolean {
            val current = _uiState.value
            val imageUri = gift.customImageUri?.let(Uri::parse)
            // Three checks apply here: the gift id must be "meme", a custom image URI must be set,
            // and SpEconomy.canSendMemeGift must allow spCost against the current balance.
            if (gift.id != "meme" || imageUri == null || !SpEconomy.canSendMemeGift(gift.spCost, current.spBalance)) {
                showMessage("Choose an image and a valid Sp amount to send this gift.")
                return false
            }
            if (backendRepository.session.accessToken.isNullOrBlank()) {
                showMessage("Sign in to share a custom gift with everyone in this Live.")
                return false
            }

            // The room is looked up in the snapshot taken at the start, so its djName and title
            // come from that moment.
            val room = current.liveRooms.firstOrNull { it.id == liveId } ?: return false
            return try {
                val upload = backendRepository.uploadMemeGiftImage(liveId, imageUri)
                // The upload must finish first, because its objectKey and sizeBytes go into the
                // gift request. Each call builds a new random idempotency key, so two calls never
                // share one.
                val response = backendRepository.sendGift(
                    ApiGiftRequest(
                        targetType = "live",
                        targetId = liveId,
                        amount = gift.spCost.toLong(),
                        idempotencyKey = "meme_gift_${UUID.randomUUID()}_$liveId",
                        giftId = "meme",
                        giftImageKey = upload.objectKey,
                        giftImageSizeBytes = upload.sizeBytes
                    )
                )
                if (response.status != "accepted") {
                    showMessage("The server did not accept the custom gift.")
                    return false
                }
                // Clamps the server balance into Int range. For example, -5 becomes 0 and
                // 3000000000 becomes 2147483647.
                val nextBalance = response.remainingBalance.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                // A missing imageUrl or eventId throws an IOException, which the handler below
                // turns into a message and false, so the state is never updated in that case.
                val imageUrl = response.imageUrl
                    ?: throw IOException("The server accepted the gift without a shared image URL.")
                val eventId = response.eventId
                    ?: throw IOException("The server accepted the gift without a Live event ID.")

                // The chat message carries the event ID returned by the server.
                val message = LiveChatMessage(
                    id = eventId,
                    senderName = current.myProfile.nickname,
                    message = "Sent Custom gift · Sp ${formatSpAmount(gift.spCost)}!",
                    senderAvatarKey = current.myProfile.avatarKey,
                    giftSp = gift.spCost,
                    giftName = "Custom gift",
                    giftImageUrl = imageUrl,
                    senderId = current.myProfile.id
                )
                // The transaction is put at the front of the list, so the newest entry shows
                // first.
                val transaction = SpTransaction(
                    id = "tx_${UUID.randomUUID()}",
                    title = "Custom gift for ${room.djName}",
                    subtitle = room.title,
                    deltaSp = gift.spCost,
                    isCredit = false,
                    timestamp = "Just now"
                )

                _uiState.update { state ->
                    state.copy(
                        spBalance = nextBalance,
                        transactions = listOf(transaction) + state.transactions,
                        liveRooms = state.liveRooms.map { liveRoom ->
                            if (liveRoom.id != liveId) liveRoom else {
                                // Leave the room unchanged if a message with this event ID is already present.
                                val alreadyApplied = liveRoom.messages.any { it.id == eventId }
                                // When a message with this eventId is already in the room, spCount
                                // and messages stay the same. The balance and transaction changes
                                // above still apply.
                                liveRoom.copy(
                                    spCount = if (alreadyApplied) liveRoom.spCount else liveRoom.spCount + gift.spCost,
                                    messages = if (alreadyApplied) liveRoom.messages else liveRoom.messages + message
                                )
                            }
                        }
                    )
                }
                // Saving runs in its own coroutine, so the function returns without waiting for
                // it. exchangeableSp comes from the starting snapshot.
                viewModelScope.launch {
                    prefs.updateBalances(nextBalance, current.exchangeableSp)
                }
                true
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine still stops.
                throw cancel
            } catch (exception: IOException) {
                showMessage(exception.message ?: "Could not upload the custom gift image.")
                false
            } catch (exception: HttpException) {
                // Reports only the HTTP status code of the failed request.
                showMessage("Custom gift request failed (HTTP ${exception.code()}).")
                false
            }
        }
    fun toggleLikeCast(castId: String) {
            val cast = _uiState.value.casts.firstOrNull { it.id == castId }
            // Worked out from the state before the update. If no cast has this id, nextLiked is
            // false and the map changes nothing.
            val nextLiked = cast != null && !cast.isLiked
            // Example: an unliked cast with 3 likes becomes liked with 4. A liked cast with 0
            // likes becomes unliked and stays at 0 because of maxOf.
            _uiState.update { state ->
                state.copy(
                    casts = state.casts.map { item ->
                        if (item.id == castId) item.copy(
                            isLiked = !item.isLiked,
                            likeCount = if (!item.isLiked) item.likeCount + 1 else maxOf(0, item.likeCount - 1)
                        ) else item
                    }
                )
            }
            // Without a token the toggle stays local only.
            if (backendRepository.session.accessToken.isNullOrBlank()) return
            viewModelScope.launch {
                runCatching {
                    backendRepository.setCastLiked(
                        castId,
                        nextLiked,
                        idempotencyKey = "cast-like-$castId-${UUID.randomUUID()}"
                    )
                }.onFailure {
                    // A failed sync only shows a message. The local like state stays as toggled.
                    showMessage(it.message ?: "Cast like sync failed")
                }
            }
        }

    /*
     * Keeps the cast screen state in a MutableStateFlow and changes it at once when the user acts.
     * Only when the repository session has a non-blank access token does it then sync the change with
     * the backend in viewModelScope coroutines. A failed save toggle keeps its local change, while a
     * failed reply is removed again; both failures go to showMessage.
     */


    fun toggleSaveCast(castId: String) {
        // nextSaved is worked out before the update runs. A cast that is not found counts as
        // saved, so wasSaved true makes nextSaved false.
        val wasSaved = _uiState.value.casts.firstOrNull { it.id == castId }?.isSaved ?: true
        val nextSaved = !wasSaved
        _uiState.update { state ->
            state.copy(
                casts = state.casts.map { cast ->
                    if (cast.id == castId) cast.copy(isSaved = !cast.isSaved) else cast
                }
            )
        }

        // Without a token the toggle stays local only.
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching {
                backendRepository.setCastSaved(castId, nextSaved)
            }.onFailure { error -> showMessage(error.message ?: "Cast save sync failed") }
        }
    }

    fun loadCastReplies(castId: String) {
        viewModelScope.launch {
            syncCastReplies(castId)
        }
    }

    fun addCastReply(castId: String, text: String) {
        // Text that is only whitespace is dropped before any state changes.
        val clean = text.trim()
        if (clean.isEmpty()) return
        val me = _uiState.value.myProfile
        // The id built from the current milliseconds lets the failure path remove exactly this
        // reply. Prepending it makes it appear first.
        val optimistic = CastReply(
            id = "cr_${System.currentTimeMillis()}",
            authorId = me.id,
            authorName = me.nickname,
            text = clean,
            timeAgo = "Just now"
        )
        _uiState.update { state ->
            state.copy(
                casts = state.casts.map { cast ->
                    if (cast.id == castId) cast.copy(replies = listOf(optimistic) + cast.replies) else cast
                }
            )
        }
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching {
                backendRepository.replyCast(castId, clean)
            }.onSuccess {
                // On success, the local copy gives way to the server's, fetched again in a separate coroutine.
                _uiState.update { state ->
                    state.copy(casts = state.casts.map { cast ->
                        if (cast.id == castId) cast.copy(replies = cast.replies.filterNot { it.id == optimistic.id }) else cast
                    })
                }
                loadCastReplies(castId)
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        casts = state.casts.map { cast ->
                            if (cast.id == castId) cast.copy(replies = cast.replies.filterNot { it.id == optimistic.id }) else cast
                        }
                    )
                }
                showMessage(error.message ?: "Cast reply sync failed")
            }
        }
    }


    /*
     * Holds the screen state in a single state flow and lets a signed-in user spend Sp on a cast. A
     * gift is checked against the session token and the current balance, and is then applied to the
     * state. The new balance is saved to preferences before the backend repository is called in a
     * coroutine, so the screen does not wait for the network. The server's accepted reply replaces the
     * local balance; any other outcome restores the pre-gift snapshot.
     */

    /**
     * The session's access token decides whether gifts may be sent at all.
     */

    /**
     * All writes go through update, so the optimistic change and the later backend result can both
     * modify state without losing other fields.
     */

    // Spends Sp on a cast: updates the UI state at once, then confirms with the backend
    // and rolls the change back if the gift is not accepted.
    fun giftSpToCast(castId: String, gift: SpringGift): Boolean {
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in before sending gifts.")
            return false
        }

        val current = _uiState.value
        // With a balance of 50 and a gift costing 80, the gift is refused and nothing in the state
        // changes.
        if (current.spBalance < gift.spCost) {
            showMessage("Not enough Sp. Top-ups are currently unavailable.")
            return false
        }

        // An unknown cast id returns false without showing a message.
        val cast = current.casts.find { it.id == castId } ?: return false
        val nextBalance = current.spBalance - gift.spCost
        val formatted = formatSpAmount(gift.spCost)
        val tx = SpTransaction(
            id = "tx_${System.currentTimeMillis()}",
            title = "${gift.name} for ${cast.djName}",
            subtitle = cast.title,
            deltaSp = gift.spCost,
            isCredit = false,
            timestamp = "Just now"
        )
        // The cast's gift count grows by the Sp cost, not by one, so a 30 Sp gift adds 30.
        _uiState.update { state ->
            state.copy(
                spBalance = nextBalance,
                casts = state.casts.map { item ->
                    if (item.id == castId) item.copy(giftCount = item.giftCount + gift.spCost) else item
                },
                transactions = listOf(tx) + state.transactions,
                snackbarMessage = "Sent Sp $formatted to ${cast.djName}!"
            )
        }
        // The balance is saved before the backend confirms; the failure path below saves the old
        // value again.
        viewModelScope.launch { prefs.updateBalances(nextBalance, current.exchangeableSp) }
        if (!backendRepository.session.accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                try {
                    // One UUID feeds both request ids, so the mutation id and the gift request id
                    // refer to the same gift.
                    val giftRequestId = UUID.randomUUID().toString()
                    val response = backendRepository.sendGift(
                        ApiGiftRequest(
                            targetType = "cast",
                            targetId = castId,
                            amount = gift.spCost.toLong(),
                            idempotencyKey = "cast_gift_$giftRequestId",
                            giftId = gift.id,
                            eventId = giftRequestId
                        )
                    )
                    if (response.status != "accepted") {
                        throw IOException("The server did not confirm the Cast gift.")
                    }
                    // The server's remaining balance overrides the locally computed one.
                    val remainingBalance = response.remainingBalance.toInt()
                    _uiState.update { it.copy(spBalance = remainingBalance) }
                    prefs.updateBalances(remainingBalance, current.exchangeableSp)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope is not treated as a
                    // failed gift and rolled back.
                    throw error
                } catch (error: Exception) {
                    // Restores the balance captured before the gift: 100 shown as 70 after a 30 Sp
                    // gift goes back to 100.
                    val failedBalance = current.spBalance
                    _uiState.update { state ->
                        state.copy(
                            spBalance = failedBalance,
                            casts = state.casts.map { item ->
                                if (item.id == castId) {
                                    item.copy(giftCount = (item.giftCount - gift.spCost).coerceAtLeast(0))
                                } else {
                                    item
                                }
                            },
                            transactions = state.transactions.filter { it.id != tx.id },
                            snackbarMessage = error.message ?: "Cast gift could not be sent."
                        )
                    }
                    prefs.updateBalances(failedBalance, current.exchangeableSp)
                }
            }
        }
        // True means the gift was applied locally, not that the backend accepted it.
        return true
    }


    /*
     * Checks a Cast's title, duration and audio file, then in a coroutine uploads the audio and any
     * local cover, creates the Cast on the backend and puts it at the head of the UI state's cast
     * list. Progress and messages all pass through one MutableStateFlow. The isPublishingCast flag is
     * set before the coroutine starts and cleared in finally, so only one publish runs at a time.
     */
    // API foundation



    /** Uploads the recorded or imported audio file and creates a server-backed Cast. */
    fun publishCast(title: String, tags: List<String>, durationSec: Int, customCoverUri: String?, audioFilePath: String?, onPublished: (String) -> Unit) {
        // Ignores repeat calls while a publish is in flight, because the flag is cleared only in
        // the finally block below.
        if (_uiState.value.isPublishingCast) return
        if (backendRepository.session.accessToken.isNullOrBlank()) { showMessage("Sign in to publish this Cast."); return }
        val cleanTitle = title.trim()
        // The length is measured after trimming, so "  ab  " counts as 2 characters and is
        // rejected.
        if (cleanTitle.length !in 3..20) { showMessage("Title must be 3 to 20 characters."); return }
        if (durationSec !in 30..300) { showMessage("Audio must be between 30 seconds and 5 minutes."); return }
        // A path is kept only if it names a regular file with at least one byte, so a missing or
        // empty file becomes null.
        val safeAudioPath = audioFilePath?.takeIf { File(it).isFile && File(it).length() > 0L }
        if (safeAudioPath == null) { showMessage("Record or import an audio file before publishing this Cast."); return }
        // The flag is set before launch, so a second call that arrives before the coroutine runs
        // still sees it.
        _uiState.update { it.copy(isPublishingCast = true) }
        viewModelScope.launch {
            try {
                val profile = _uiState.value.myProfile
                val audioAsset = backendRepository.uploadAudioFile(safeAudioPath, "cast_audio")
                // Only local content/file URIs are uploaded; remote cover references are passed through as-is.
                val uploadedCoverImageKey = customCoverUri
                    ?.let(Uri::parse)
                    ?.takeIf { it.scheme == "content" || it.scheme == "file" }
                    ?.let { backendRepository.uploadCastCover(it) }
                // Covers already on the server keep their string form here. Content and file URIs
                // give null, so a cover fills only one of the two request fields.
                val coverAssetKey = customCoverUri
                    ?.takeIf { it.startsWith("http://") || it.startsWith("https://") || it.startsWith("/v1/") }
                val response = backendRepository.createCast(
                    ApiCreateCastRequest(
                        title = title.trim(),
                        audioAssetId = audioAsset.assetId,
                        durationSeconds = durationSec,
                        coverAssetId = uploadedCoverImageKey,
                        coverUrl = coverAssetKey,
                        tags = tags,
                    ),
                )
                // Without an ID the Cast cannot be listed or reported to the caller, so the
                // missing ID is raised as an error and shown as a message.
                val castId = response.id ?: throw IOException("The server created the Cast without returning its ID.")
                // The local item keeps the original cover URI and audio path. If no tags were
                // given, it falls back to "Cast" and "Audio".
                val published = CastItem(
                    id = castId,
                    title = title.trim(),
                    djId = profile.id,
                    djName = profile.nickname,
                    djAvatarKey = profile.avatarKey,
                    coverKey = CoverArtKey.ACOUSTIC_STAGE,
                    customCoverUri = customCoverUri,
                    tags = tags.ifEmpty { listOf("Cast", "Audio") },
                    durationSec = durationSec,
                    playCount = 0L,
                    likeCount = 0,
                    giftCount = 0,
                    createdAgo = "Just now",
                    audioFilePath = safeAudioPath,
                    audioAssetId = audioAsset.assetId,
                )
                // Any entry with the same ID is removed before the new item is put first, so this
                // Cast never appears twice.
                _uiState.update { current ->
                    current.copy(
                        casts = listOf(published) + current.casts.filterNot { it.id == published.id },
                        snackbarMessage = "Cast published!",
                    )
                }
                onPublished(castId)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of being
                // shown as an error.
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not publish this Cast.")
            } finally {
                // Runs after success, failure and cancellation alike, so the publishing flag is
                // always released.
                _uiState.update { it.copy(isPublishingCast = false) }
            }
        }
    }


    /*
     * Keeps one SpringUiState flow and changes Casts and Talks through SpringBackendRepository. A Cast
     * is removed from state only after the backend delete succeeds. Talk create, edit and delete
     * change local state first and then call the backend in viewModelScope. A failed edit or delete
     * puts back the Talk captured before the change. Each change first checks that the item's owner id
     * equals myProfile.id, and CancellationException is rethrown so that cancelling the scope is never
     * shown to the user as a failure.
     */


    fun deleteCast(castId: String) {
        // Only one Cast deletion runs at a time: a call made while deletingCastId is set returns
        // without doing anything.
        if (_uiState.value.deletingCastId != null) return
        val cast = _uiState.value.casts.firstOrNull { it.id == castId }
        // An unknown castId gives the same message as a Cast owned by someone else, because both
        // fail this one check.
        if (cast == null || cast.djId != _uiState.value.myProfile.id) {
            showMessage("Only your own Casts can be deleted.")
            return
        }
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to delete this Cast.")
            return
        }

        // The flag is set before launching, so a second call made before the coroutine starts is
        // already blocked by the guard above.
        _uiState.update { it.copy(deletingCastId = castId) }
        viewModelScope.launch {
            try {
                backendRepository.deleteCast(castId)
                // When the active player shows the deleted Cast, closePlayer is called before the
                // Cast leaves the list.
                if (_uiState.value.activePlayer?.itemId == castId) {
                    closePlayer()
                }
                _uiState.update { state ->
                    state.copy(
                        casts = state.casts.filterNot { it.id == castId },
                        snackbarMessage = "Cast deleted."
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrowing lets cancellation end the coroutine without a message, and the
                // finally block still clears the flag.
                throw cancelled
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not delete this Cast.")
            } finally {
                // This runs after success, failure and cancellation, so the guard never stays
                // stuck on this castId.
                _uiState.update { it.copy(deletingCastId = null) }
            }
        }
    }

    fun createTalk(
        title: String,
        text: String,
        bgColor: TalkBgColor,
        textSizeSp: Int,
        textColorHex: Long,
        customImageUri: String?,
        isOneDayOnly: Boolean,
        isProfilePrivate: Boolean
    ): String {
        val myProfile = _uiState.value.myProfile
        
        // Text is trimmed and cut to 200 characters. A title is cut to 160, and a blank title
        // becomes null, so "   " is stored as no title.
        val finalText = text.trim().take(200)
        val finalTitle = title.trim().take(160).takeIf { it.isNotBlank() }
        
        // The millisecond-based id is sent to the backend as talkId and returned to the caller, so
        // the local and remote Talk share one id.
        val newTalk = TalkItem(
            id = "talk_" + System.currentTimeMillis(),
            authorId = myProfile.id,
            authorName = myProfile.nickname,
            authorAvatarKey = myProfile.avatarKey,
            text = finalText,
            title = finalTitle,
            bgColor = bgColor,
            customImageUri = customImageUri,
            textSizeSp = textSizeSp,
            textColorHex = textColorHex,
            isOneDayOnly = isOneDayOnly,
            isProfilePrivate = isProfilePrivate,
            createdAgo = "Just now"
        )
        
        // The new Talk is put at the head of the list and shows before any backend call, even when
        // the user is signed out.
        _uiState.update { state ->
            state.copy(
                talks = listOf(newTalk) + state.talks,
                snackbarMessage = "Talk posted!"
            )
        }
        
        // Sync the new Talk to the backend only when signed in
        if (!backendRepository.session.accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                syncCreateTalk(customImageUri, title, text, isProfilePrivate, bgColor, textSizeSp, textColorHex, newTalk.id)
            }
        }
        return newTalk.id
    }

    fun updateTalk(talkId: String, title: String, text: String, isProfilePrivate: Boolean) {
        // An unknown talkId is ignored silently, with no message.
        val talk = _uiState.value.talks.find { it.id == talkId } ?: return
        if (talk.authorId != _uiState.value.myProfile.id) {
            showMessage("Only the Talk owner can edit it")
            return
        }
        val finalTitle = title.trim().take(160).takeIf { it.isNotBlank() }
        val finalText = text.trim().take(200)
        // Blank text is checked after trimming, so text of only spaces is rejected and state is
        // left unchanged.
        if (finalText.isBlank()) {
            showMessage("Talk text cannot be blank")
            return
        }
        // The edit is applied locally before the backend call; the talk captured above is the
        // snapshot restored if the call fails.
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map {
                    if (it.id == talkId) {
                        it.copy(text = finalText, title = finalTitle, isProfilePrivate = isProfilePrivate)
                    } else {
                        it
                    }
                }
            )
        }
        viewModelScope.launch {
            try {
                backendRepository.updateTalk(talk.backendId ?: talkId, finalTitle, finalText, isProfilePrivate)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Put the previous version of the Talk back
                _uiState.update { state ->
                    state.copy(talks = state.talks.map { if (it.id == talkId) talk else it })
                }
                showMessage(error.message ?: "Could not update this Talk.")
            }
        }
    }

    fun deleteTalk(talkId: String) {
        // An unknown talkId returns quietly; only an owner mismatch shows a message.
        val talk = _uiState.value.talks.find { it.id == talkId } ?: return
        if (talk.authorId != _uiState.value.myProfile.id) {
            showMessage("Only the Talk owner can delete it")
            return
        }
        _uiState.update { state ->
            state.copy(
                talks = state.talks.filter { it.id != talkId }
            )
        }
        // On failure the removed Talk is put back at the front of the list, not at its earlier
        // position, and any later local edits to other Talks are kept.
        viewModelScope.launch {
            try {
                backendRepository.deleteTalk(talk.backendId ?: talkId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Put the removed Talk back
                _uiState.update { state -> state.copy(talks = listOf(talk) + state.talks) }
                showMessage(error.message ?: "Could not delete this Talk.")
            }
        }
    }


    /*
     * Holds the screen state of Talks as a MutableStateFlow of SpringUiState and keeps each Talk's
     * comment list in step with the backend through SpringBackendRepository. Each operation first maps
     * a Talk's local id to its backendId from the current state and calls the repository. It then
     * rewrites only the matching Talk with copy inside update, leaving the other Talks untouched.
     * Loading uses a per-Talk isLoadingComments flag and a next-page cursor, while posting and
     * deleting patch the list once the backend call succeeds. Failures end in showMessage, and
     * cancellation is always rethrown.
     */



    /**
     * A null cursor loads the first page, and a non-null cursor must equal the Talk's stored
     * commentsNextCursor. The call returns silently when the Talk is unknown, has no backendId, is
     * already loading or there is no access token.
     */
    fun loadTalkComments(talkId: String, cursor: String? = null) {
        val talk = _uiState.value.talks.firstOrNull { it.id == talkId } ?: return
        val backendId = talk.backendId ?: return
        // For example, if the stored cursor is p2 and the call passes p1, the call is dropped, so
        // a stale or repeated request cannot append an old page. A null cursor skips this check
        // but still waits for any load in progress.
        if (talk.isLoadingComments || cursor != null && talk.commentsNextCursor != cursor) return
        if (backendRepository.session.accessToken.isNullOrBlank()) return

        // Setting the flag before launching makes a second call stop at the check above, so only
        // one request per Talk runs at a time.
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map {
                    if (it.id == talkId) it.copy(isLoadingComments = true) else it
                },
            )
        }

        viewModelScope.launch {
            try {
                val result = backendRepository.talkComments(backendId, cursor = cursor)
                val incoming = result.items.map {
                    TalkComment(it.id, it.authorId, it.authorNickname, it.text, it.createdAt)
                }
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map { item ->
                            if (item.id != talkId) return@map item
                            item.copy(
                                // A null cursor replaces the comments; a later page is appended without duplicates.
                                comments = if (cursor == null) incoming
                                    else (item.comments + incoming).distinctBy { comment -> comment.id },
                                commentsNextCursor = result.nextCursor,
                                isLoadingComments = false,
                            )
                        },
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation of viewModelScope ends the job without a failure
                // message.
                throw error
            } catch (error: Exception) {
                // Clears only the loading flag and keeps the existing comments and cursor, so the
                // same page can be requested again.
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map {
                            if (it.id == talkId) it.copy(isLoadingComments = false) else it
                        },
                    )
                }
                showMessage(error.message ?: "Could not load Talk comments.")
            }
        }
    }

    /**
     * Suspends until the backend answers and returns true only when the comment was created. Blank
     * text or text over 500 characters returns false without a message.
     */
    suspend fun postTalkComment(talkId: String, text: String): Boolean {
        val trimmed = text.trim()
        if (text.isBlank() || text.length > 500) return false
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to comment on a Talk.")
            return false
        }
        // A Talk that is missing and a Talk without a backendId both lead to the same syncing
        // message.
        val backendId = _uiState.value.talks.firstOrNull { it.id == talkId }?.backendId
        if (backendId == null) {
            showMessage("This Talk is still syncing. Try again shortly.")
            return false
        }
        return try {
            val created = backendRepository.createTalkComment(backendId, trimmed)
            val comment = TalkComment(
                created.id, created.authorId, created.authorNickname, created.text, created.createdAt,
            )
            _uiState.update { state ->
                state.copy(
                    talks = state.talks.map {
                        // The new comment goes first, and any copy with the same id already
                        // fetched by a page load is dropped, so it appears once.
                        if (it.id == talkId) it.copy(comments = listOf(comment) + it.comments.filterNot { c -> c.id == comment.id })
                        else it
                    },
                    snackbarMessage = "Comment posted.",
                )
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            showMessage(error.message ?: "Could not post this comment.")
            false
        }
    }

    fun deleteTalkComment(talkId: String, commentId: String) {
        val backendId = _uiState.value.talks.firstOrNull { it.id == talkId }?.backendId
        if (backendId == null) { showMessage("This Talk is still syncing. Try again shortly."); return }
        // The comment leaves the local list only after the backend delete succeeds. On failure the
        // list stays as it was.
        viewModelScope.launch {
            try {
                backendRepository.deleteTalkComment(backendId, commentId)
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map {
                            if (it.id == talkId) it.copy(comments = it.comments.filterNot { c -> c.id == commentId })
                            else it
                        },
                        snackbarMessage = "Comment deleted.",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not delete this comment.")
            }
        }
    }


    /*
     * Keeps one immutable UI state in a StateFlow and changes it by copying the talk list, replacing
     * only the entry whose id matches. Talk likes are shown at once and then sent to the backend
     * repository, and the earlier values come back if that call throws. Visit counts are written into
     * state only after the backend returns them. Voice replies and reply likes change local state
     * only. Backend work runs only when the repository session has a non-blank access token, and
     * coroutine cancellation is always rethrown rather than handled as a failure.
     */

    /**
     * Every change goes through update, which reruns its lambda if another update lands first, so
     * each copy starts from the latest state.
     */

    fun toggleLikeTalk(talkId: String) {
        // An unknown id does nothing. The snapshot taken here is what the rollback restores, so it
        // brings back the exact earlier flag and count rather than reversing the step.
        val current = _uiState.value.talks.firstOrNull { it.id == talkId } ?: return
        val shouldLike = !current.isLiked
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map { talk ->
                    if (talk.id == talkId) {
                        talk.copy(
                            isLiked = shouldLike,
                            likeCount = (talk.likeCount + if (shouldLike) 1 else -1).coerceAtLeast(0)
                        )
                    } else {
                        talk
                    }
                }
            )
        }

        val backendId = current.backendId
        // The local toggle above has already happened, so a missing token or backend id only skips
        // the sync.
        if (backendRepository.session.accessToken.isNullOrBlank() || backendId == null) return
        // The request sends backendId, while state is matched by the local talkId.
        viewModelScope.launch {
            try {
                backendRepository.setTalkLiked(
                    talkId = backendId,
                    liked = shouldLike,
                    idempotencyKey = "talk-like-$talkId-${UUID.randomUUID()}"
                )
            } catch (error: CancellationException) {
                // Rethrowing keeps cancellation, such as the scope being cleared, out of the
                // generic handler below, so it neither rolls back nor sets a sync message.
                throw error
            } catch (error: Exception) {
                // Roll back the optimistic like state.
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map { talk ->
                            if (talk.id == talkId) talk.copy(isLiked = current.isLiked, likeCount = current.likeCount) else talk
                        },
                        snackbarMessage = error.message ?: "Talk like sync failed"
                    )
                }
            }
        }
    }

    fun recordTalkVisit(talkId: String) {
        if (backendRepository.session.accessToken.isNullOrBlank()) return
        // The server knows the talk by its backendId; a talk not yet synced has none to count.
        val backendId = _uiState.value.talks.firstOrNull { it.id == talkId }?.backendId ?: return
        viewModelScope.launch {
            try {
                val view = backendRepository.recordTalkVisit(
                    talkId = backendId,
                    idempotencyKey = "talk-visit-${UUID.randomUUID()}"
                )
                // The count is applied to the talk whose backendId equals view.talkId from the
                // response. If no talk matches, state stays the same.
                _uiState.update { state ->
                    state.copy(
                        talks = state.talks.map { talk ->
                            if (talk.backendId == view.talkId) {
                                talk.copy(visitCount = view.visitCount)
                            } else {
                                talk
                            }
                        }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed visit is only logged. State and the sync message are left unchanged.
                Log.w("SpringViewModel", "Could not record Talk visit", error)
            }
        }
    }

    fun addTalkVoiceReply(talkId: String, caption: String, durationSec: Int, audioFilePath: String?) {
        val me = _uiState.value.myProfile
        val newReply = TalkVoiceReply(
            id = "vr_${System.currentTimeMillis()}",
            authorId = me.id,
            authorName = me.nickname,
            authorAvatarKey = me.avatarKey,
            caption = caption.trim().ifBlank { "Voice reply (${durationSec}s)" },
            durationSec = durationSec.coerceIn(3, 30),
            likeCount = 0,
            audioFilePath = audioFilePath,
            timeAgo = "Just now"
        )
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map { talk ->
                    if (talk.id == talkId) {
                        // The new reply is put first, ahead of older replies.
                        talk.copy(voiceReplies = listOf(newReply) + talk.voiceReplies)
                    } else {
                        talk
                    }
                },
                snackbarMessage = "Voice reply added!"
            )
        }
    }

    fun toggleLikeTalkReply(talkId: String, replyId: String) {
        _uiState.update { state ->
            state.copy(
                talks = state.talks.map { talk ->
                    if (talk.id == talkId) {
                        talk.copy(
                            voiceReplies = talk.voiceReplies.map { reply ->
                                if (reply.id == replyId) {
                                    val liked = !reply.isLiked
                                    reply.copy(
                                        isLiked = liked,
                                        likeCount = if (liked) reply.likeCount + 1 else maxOf(0, reply.likeCount - 1)
                                    )
                                } else {
                                    reply
                                }
                            }
                        )
                    } else {
                        talk
                    }
                }
            )
        }
    }


    /*
     * Keeps the app's screen state in a single MutableStateFlow and changes it in response to follow
     * and voice-vote actions. A follow toggle is applied to every user list in the state straight
     * away. It is then sent to SpringBackendRepository only when the session holds a non-blank access
     * token. A voice vote works the other way round: state changes only after the backend returns a
     * summary, which is then merged in. Both paths report failures through showMessage.
     */
    /**
     * Every change goes through update, so each edit is built from the latest state snapshot.
     */
    fun toggleFollow(userId: String) {
        // Following yourself is ignored, so your own counts never change here.
        if (userId == _uiState.value.myProfile.id) return
        val currentShared = _uiState.value.users.find { it.id == userId }
            ?: _uiState.value.searchResults.find { it.id == userId }
            ?: _uiState.value.connectionUsers.find { it.id == userId }
        // This is read before the update so the backend gets the state the user sees toggled to.
        // If the id is in none of the three lists, targetOn is false and an unfollow is sent.
        val targetOn = currentShared != null && !currentShared.isFollowing
        _uiState.update { state ->
            // Only a match in the main users list changes our own following count.
            var delta = 0
            val newUsers = state.users.map { user ->
                if (user.id == userId) {
                    val nowFollowing = !user.isFollowing
                    delta = if (nowFollowing) 1 else -1
                    user.copy(
                        isFollowing = nowFollowing,
                        followerCount = if (nowFollowing) user.followerCount + 1 else maxOf(0, user.followerCount - 1)
                    )
                } else user
            }
            val newSearch = state.searchResults.map { user ->
                if (user.id == userId) {
                    val nowFollowing = !user.isFollowing
                    user.copy(
                        isFollowing = nowFollowing,
                        followerCount = if (nowFollowing) user.followerCount + 1 else maxOf(0, user.followerCount - 1)
                    )
                } else user
            }
            val newConnectionUsers = state.connectionUsers.map { user ->
                if (user.id == userId) {
                    val nowFollowing = !user.isFollowing
                    user.copy(
                        isFollowing = nowFollowing,
                        followerCount = if (nowFollowing) user.followerCount + 1 else maxOf(0, user.followerCount - 1)
                    )
                } else user
            }
            val newMyProfile = state.myProfile.copy(
                followingCount = maxOf(0, state.myProfile.followingCount + delta)
            )
            // The users list may hold your own profile, so the new followingCount is copied into
            // that entry to keep both in step.
            val newUsersWithMe = newUsers.map { if (it.id == newMyProfile.id) newMyProfile else it }
            state.copy(users = newUsersWithMe, myProfile = newMyProfile, searchResults = newSearch, connectionUsers = newConnectionUsers)
        }
        val signedIn = !backendRepository.session.accessToken.isNullOrBlank()
        if (signedIn) {
            viewModelScope.launch {
                // On failure only a message is shown, and the toggled local state stays as it is.
                runCatching { backendRepository.setFollow(userId, targetOn) }
                    .onFailure { e -> showMessage(e.message ?: "Follow sync failed") }
            }
        }
    }

    fun bulkFollowOnboarding(userIds: List<String>) {
        userIds.forEach { id ->
            val user = _uiState.value.users.find { it.id == id }
            // Only users found in the main list who are not yet followed are toggled. Each one
            // goes through toggleFollow, so each sends its own backend request.
            if (user != null && !user.isFollowing) {
                toggleFollow(id)
            }
        }
    }

    fun rateUserVoice(userId: String, trait: String, onComplete: (Boolean) -> Unit) {
        // Without a token the vote is refused at once, and onComplete still runs, with false.
        if (backendRepository.session.accessToken.isNullOrBlank()) {
            showMessage("Sign in to vote on a Voice Profile.")
            onComplete(false)
            return
        }
        viewModelScope.launch {
            try {
                val summary = backendRepository.setVoiceCharacterVote(userId, trait)
                applyVoiceCharacterVoteSummary(userId, summary)
                showMessage("Your voice character vote was saved.")
                onComplete(true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops and onComplete is not called.
                // Any other exception is reported and passed to onComplete as false.
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "Could not save your voice character vote.")
                onComplete(false)
            }
        }
    }


    /*
     * Keeps one screen state for the user's own profile and per-owner fan boards, sends profile edits
     * and board fetches through the backend repository, and folds the server replies back into that
     * state. A profile save runs in viewModelScope and goes in order: session token check, avatar URI
     * check, updateMe, an optional photo upload, then a merge into both myProfile and the users list.
     * Voice profile changes touch local state and, when signed in, are uploaded. Fan board
     * refreshes replace one owner's entry in a map. Failures are reported as messages, while
     * coroutine cancellation is always rethrown.
     */
    /**
     * The cast requires the app's Application to be com.selbelia.spring.SpringApplication, or
     * building this view model throws ClassCastException.
     */

    /**
     * Every method writes here through copy, so each change keeps the other SpringUiState fields
     * as they were.
     */

    fun updateMyProfile(
        nickname: String,
        bioNotice: String,
        country: String,
        gender: String,
        birthday: String,
        customAvatarUri: String?,
        onComplete: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                // A missing or blank token stops the save before any network call, and the catch
                // below turns it into a message and onComplete(false).
                if (backendRepository.session.accessToken.isNullOrBlank()) {
                    throw IOException("Sign in to save profile changes.")
                }
                val state = _uiState.value
                val currentProfile = state.myProfile
                // The avatar needs work only when a non-blank URI differs from the current one, so
                // an unchanged URI or null skips both validation and upload.
                val remoteAvatarChanged = customAvatarUri != currentProfile.customAvatarUri && !customAvatarUri.isNullOrBlank()
                val scheme = customAvatarUri?.let { Uri.parse(it).scheme }?.lowercase()
                if (remoteAvatarChanged && scheme !in setOf("content", "http", "https")) {
                    throw IOException("The selected profile photo URI is invalid.")
                }
                val request = ApiUpdateUserRequest(
                    nickname = nickname.trim(),
                    bio = bioNotice.trim(),
                    country = country,
                    gender = gender,
                    birthday = birthday,
                    avatarUrl = customAvatarUri.takeIf { remoteAvatarChanged && scheme in setOf("http", "https") },
                )
                var updated: ApiUserResponse = backendRepository.updateMe(request)
                var avatarUploadError: Exception? = null
                // Local photos are uploaded separately; a failed upload keeps the saved details.
                if (remoteAvatarChanged && scheme == "content") {
                    try {
                        // The upload response replaces the updateMe response, so the merged
                        // profile carries the newly uploaded avatar.
                        updated = backendRepository.uploadProfileAvatar(Uri.parse(customAvatarUri))
                    } catch (uploadError: Exception) {
                        // Cancellation is rethrown so the coroutine stops instead of being
                        // reported as a failed upload.
                        if (uploadError is CancellationException) throw uploadError
                        avatarUploadError = uploadError
                    }
                }
                val saved = currentProfile.copy(
                    id = updated.id,
                    nickname = updated.nickname,
                    bioNotice = updated.bio ?: bioNotice.trim(),
                    country = updated.country,
                    gender = updated.gender,
                    birthday = updated.birthday.orEmpty(),
                    uniqueId = updated.uniqueId,
                    customAvatarUri = updated.avatarUrl,
                    isDefaultLogoAvatar = updated.avatarUrl.isNullOrBlank(),
                )
                _uiState.update { current ->
                    current.copy(
                        myProfile = saved,
                        users = current.users.map { profile -> if (profile.id == saved.id) saved else profile },
                        snackbarMessage = avatarUploadError?.let {
                            "Profile details saved, but photo upload failed: ${it.message ?: "Please try saving again."}"
                        } ?: "Profile updated",
                    )
                }
                // The caller gets false when the photo failed, even though the details were
                // already saved.
                onComplete(avatarUploadError == null)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Any failure before the state update, including one from updateMe, leaves the
                // state untouched.
                showMessage(error.message ?: "Profile update failed")
                onComplete(false)
            }
        }
    }

    fun saveVoiceProfile(durationSec: Int, filePath: String?) {
        // The take shows at once; when signed in it is then uploaded and set as the voice profile.
        _uiState.update { state ->
            val updatedProfile = state.myProfile.copy(
                voiceDurationSec = durationSec,
                voiceFilePath = filePath,
            )
            state.copy(
                myProfile = updatedProfile,
                users = state.users.map { if (it.id == updatedProfile.id) updatedProfile else it },
                snackbarMessage = "Voice profile saved!",
            )
        }
        if (filePath == null || backendRepository.session.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                backendRepository.setVoiceProfile(backendRepository.uploadAudioFile(filePath, "voice_profile").assetId)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                showMessage(error.message ?: "Could not save the Voice Profile.")
            }
        }
    }

    fun refreshFanBoard(ownerId: String) {
        viewModelScope.launch {
            try {
                val posts = backendRepository.fanBoardPosts(ownerId)
                val mapped = posts.map { post ->
                    FanBoardMessage(
                        id = post.id,
                        authorId = post.authorId,
                        authorName = post.authorName,
                        authorAvatarKey = CoverArtKey.ASMR_NIGHT,
                        text = post.text,
                        mentionLabel = post.mentionLabel,
                        isPrivate = post.isPrivate,
                        timeAgo = post.createdAt,
                    )
                }
                // Adding the pair replaces any earlier list for ownerId and keeps the other
                // owners' boards unchanged.
                _uiState.update { it.copy(fanBoards = it.fanBoards + (ownerId to mapped)) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // On failure, the boards already loaded for this owner are kept as they were.
                _uiState.update { it.copy(snackbarMessage = "Could not load FanBoard") }
            }
        }
    }

    /*
     * Sends fan board posts, deletions and user block changes to the backend repository from
     * coroutines in viewModelScope, keeping UI data in one shared SpringUiState flow. After a
     * successful post or delete it calls refreshFanBoard for the same owner. Failures other than
     * cancellation become an error string in that state.
     */

    fun postFanBoardMessage(ownerId: String, text: String, mentionLabel: String?, isPrivate: Boolean) {
        // Messages are trimmed and capped at 100 characters; blank ones are dropped.
        val cleanText = text.trim().take(100)
        // For example, "   " trims to empty and launches nothing, while a 150-character message is
        // sent as its first 100.
        if (cleanText.isEmpty()) return
        viewModelScope.launch {
            try {
                backendRepository.createFanBoardPost(
                    ownerId,
                    ApiFanBoardPostRequest(
                        cleanText,
                        mentionLabel,
                        isPrivate,
                    ),
                )
                refreshFanBoard(ownerId)
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops with its scope and no error is
                // shown.
                if (error is CancellationException) throw error
                _uiState.update { it.copy(snackbarMessage = "Could not post FanBoard message") }
            }
        }
    }

    fun deleteFanBoardMessage(ownerId: String, messageId: String) {
        viewModelScope.launch {
            try {
                backendRepository.deleteFanBoardPost(ownerId, messageId)
                refreshFanBoard(ownerId)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _uiState.update { it.copy(snackbarMessage = "Could not delete FanBoard message") }
            }
        }
    }

    fun toggleBlockUser(userId: String) {
        val profile = _uiState.value.users.firstOrNull { it.id == userId }
        // This is taken from the old flag before the local flip. An unknown userId gives false,
        // and the map below then changes nothing.
        val nextBlocked = profile != null && !profile.isBlocked
        // Flip the block flag locally first, then sync with the backend when signed in.
        _uiState.update { state ->
            state.copy(
                users = state.users.map { user ->
                    if (user.id == userId) user.copy(isBlocked = !user.isBlocked) else user
                },
            )
        }
        // Without a non-blank token the change stays local. A failed sync shows a message but does
        // not undo the local flip.
        val accessToken = backendRepository.session.accessToken
        if (!accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                runCatching { backendRepository.setBlocked(userId, nextBlocked) }
                    .onFailure { showMessage(it.message ?: "Block sync failed") }
            }
        }
    }





    fun refreshNotifications() {
        val hasSession = backendRepository.session.accessToken?.isNotBlank() == true
        if (!hasSession) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isNotificationsLoading = true,
                )
            }
            runCatching {
                val page = backendRepository.notifications(limit = 100)
                val unread = backendRepository.unreadNotificationCount()
                Triple(
                    page.items.map { mapNotification(it) },
                    unread.unreadCount,
                    page.nextCursor,
                )
            }.onSuccess { (notifications, unreadCount, nextCursor) ->
                _uiState.update {
                    it.copy(
                        notifications = notifications,
                        backendUnreadNotificationCount = unreadCount.toInt(),
                        notificationNextCursor = nextCursor,
                        isNotificationsLoading = false,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isNotificationsLoading = false) }
                if (error is HttpException && error.code() == 401) {
                    // Session expired: refresh it and retry once
                    viewModelScope.launch {
                        runCatching {
                            backendRepository.refreshSession()
                            val page = backendRepository.notifications(limit = 100)
                            val unread = backendRepository.unreadNotificationCount()
                            Triple(
                                page.items.map { mapNotification(it) },
                                unread.unreadCount,
                                page.nextCursor,
                            )
                        }.onSuccess { (notifications, unreadCount, nextCursor) ->
                            _uiState.update {
                                it.copy(
                                    notifications = notifications,
                                    backendUnreadNotificationCount = unreadCount.toInt(),
                                    notificationNextCursor = nextCursor,
                                    isNotificationsLoading = false,
                                )
                            }
                        }.onFailure { retryError ->
                            showMessage(retryError.message ?: "Could not load notifications")
                        }
                    }
                } else {
                    showMessage(error.message ?: "Could not load notifications")
                }
            }
        }
    }

    fun loadMoreNotifications() {
        val cursor = _uiState.value.notificationNextCursor ?: return
        val hasSession = backendRepository.session.accessToken?.isNotBlank() == true
        if (!hasSession) return

        viewModelScope.launch {
            _uiState.update { it.copy(isNotificationsLoading = true) }
            runCatching {
                val page = backendRepository.notifications(cursor = cursor, limit = 100)
                page.items.map { mapNotification(it) } to page.nextCursor
            }.onSuccess { (newItems, nextCursor) ->
                _uiState.update {
                    it.copy(
                        notifications = it.notifications + newItems,
                        notificationNextCursor = nextCursor,
                        isNotificationsLoading = false,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isNotificationsLoading = false) }
                showMessage(error.message ?: "Could not load more notifications")
            }
        }
    }

    fun markAllNotificationsRead() {
        _uiState.update { state ->
            state.copy(
                notifications = state.notifications.map { it.copy(isRead = true) },
                backendUnreadNotificationCount = 0,
            )
        }

        val hasSession = backendRepository.session.accessToken?.isNotBlank() == true
        if (!hasSession) return

        viewModelScope.launch {
            runCatching {
                backendRepository.markAllNotificationsRead()
            }.onFailure { error ->
                showMessage(error.message ?: "Could not mark notifications read")
                refreshNotifications()
            }
        }
    }


    /*
     * Keeps the screen state in one StateFlow, applies each user change to it at once, then saves or
     * syncs the change in background coroutines. Marking a notification read and changing alarm or
     * playback settings all update _uiState first. They then return early if the session has no
     * non-blank access token, so a signed-out user keeps only the local change (and, for settings, the
     * stored copy). Backend failures are reported through showMessage, and a failed read mark also
     * calls refreshNotifications.
     */
    // ViewModel: holds the UI state and syncs notifications and settings with the backend.

    fun markNotificationRead(id: String) {
        _uiState.update { state ->
            // Only the first notification with this id decides whether the unread count drops.
            val isUnread = state.notifications.firstOrNull { it.id == id }?.isRead == false
            state.copy(
                backendUnreadNotificationCount = if (isUnread) {
                    (state.backendUnreadNotificationCount ?: state.notifications.count { !it.isRead }).minus(1).coerceAtLeast(0)
                } else {
                    state.backendUnreadNotificationCount
                },
                notifications = state.notifications.map { notification ->
                    if (notification.id == id) notification.copy(isRead = true) else notification
                },
            )
        }
        // The state change above has already happened, so without a usable token the read flag
        // stays local only and no request is made.
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return
        viewModelScope.launch {
            // runCatching keeps the request's exception inside the coroutine; on failure the
            // notification list is reloaded so the local read change can be replaced.
            runCatching { backendRepository.markNotificationRead(id) }
                .onFailure { showMessage(it.message ?: "Could not mark notification read"); refreshNotifications() }
        }
    }

    fun updateAlarmSettings(updated: AlarmSettings) {
        _uiState.update { it.copy(alarmSettings = updated) }
        // Saving to prefs happens before the token check, so settings are stored locally even when
        // signed out.
        viewModelScope.launch { prefs.saveAlarmSettings(updated) }
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return
        // Each alarm flag is sent under a key with the same name as its property, and the request
        // fills only its alarm part.
        val settingsJson: JsonObject = buildJsonObject {
            put("newFanAlert", updated.newFanAlert)
            put("likeAlert", updated.likeAlert)
            put("marketingAlert", updated.marketingAlert)
            put("doNotDisturb", updated.doNotDisturb)
            put("castReplyAlert", updated.castReplyAlert)
            put("talkReplyAlert", updated.talkReplyAlert)
            put("fanBoardAlert", updated.fanBoardAlert)
            put("livePushEnabled", updated.livePushEnabled)
        }
        viewModelScope.launch { runCatching { backendRepository.updateSettings(ApiSettingsRequest(alarmSettings = settingsJson)) }.onFailure { showMessage(it.message ?: "Alarm settings sync failed") } }
    }

    fun updatePlaybackSettings(updated: PlaybackSettings) {
        _uiState.update { it.copy(playbackSettings = updated) }
        viewModelScope.launch { prefs.savePlaybackSettings(updated) }
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return
        // Only these two player flags are sent, in the request's playback part.
        val settingsJson: JsonObject = buildJsonObject {
            put("hlsEnabled", updated.hlsEnabled)
            put("exoPlayerEnabled", updated.exoPlayerEnabled)
        }
        viewModelScope.launch { runCatching { backendRepository.updateSettings(ApiSettingsRequest(playbackSettings = settingsJson)) }.onFailure { showMessage(it.message ?: "Playback settings sync failed") } }
    }


    /*
     * Holds the screen's state in a private StateFlow of SpringUiState and fills it with weekly
     * rankings fetched from the backend repository. refreshWeeklyRankings runs in viewModelScope: it
     * sets the loading flag, fetches, maps three ranking lists into entries, then writes either the
     * results or an error. Clearing the model stops a broadcast that is still preparing and releases
     * the audio engine.
     */


    // ── Weekly Rankings ─────────────────────────────────────────────────────

    fun refreshWeeklyRankings() {
        viewModelScope.launch {
            // Set loading and clear any old error before the fetch; entries from an earlier load
            // stay until replaced.
            _uiState.update { it.copy(isLoadingWeeklyRankings = true, weeklyRankingError = null) }
            try {
                val raw = backendRepository.weeklyRankings()
                // Maps API ranking rows to ranked entries, in the order the backend returned them.
                suspend fun entries(list: List<ApiWeeklyRankingEntry>): List<RankingEntry> = coroutineScope {
                    WeeklyRankingEntriesConverter(list, this@SpringViewModel).invoke(this)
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
                _uiState.update { it.copy(weeklyRankings = top, isLoadingWeeklyRankings = false) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine rather than
                // showing up as a rankings error.
                throw e
            } catch (e: Exception) {
                // Other failures end loading and keep the previous entries; a null message falls
                // back to fixed text.
                _uiState.update { it.copy(isLoadingWeeklyRankings = false, weeklyRankingError = e.message ?: "Weekly rankings are unavailable.") }
            }
        }
    }

    override fun onCleared() {
        // The service is stopped only while PREPARING; any other status is left running.
        if (LiveBroadcastService.broadcastState.value.status == LiveBroadcastStatus.PREPARING) {
            LiveBroadcastService.stop(getApplication())
        }
        super.onCleared()
        audioEngine.release()
    }

}
