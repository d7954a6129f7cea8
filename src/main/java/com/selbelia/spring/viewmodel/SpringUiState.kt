/*
 * Holds the app's whole screen state in one immutable data class: splash progress, sign-in and
 * navigation choices, paged discovery, connection and notification lists with their cursors, live
 * rooms, casts, recordings and rankings, wallet figures, settings, and short-lived flags such as
 * loading markers and a snackbar text. Every field has a default, so a new instance describes the
 * state before anything is loaded. All properties are val, so a change means building a new
 * instance, for example with the generated copy function. Two members are derived on each read
 * from stored fields rather than kept in sync by hand.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.data.ApiAppUpdateManifest
import com.selbelia.spring.data.ApiDjChoiceMonthResponse
import com.selbelia.spring.data.ApiHomeAnnouncementResponse
import com.selbelia.spring.data.ApiLiveMemberResponse
import com.selbelia.spring.data.LiveAudioPlaybackStatus
import com.selbelia.spring.data.LiveListenerPlaybackState
import com.selbelia.spring.model.ActivePlayerState
import com.selbelia.spring.model.AlarmSettings
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.BottomNavDestination
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.FanBoardMessage
import com.selbelia.spring.model.HomeFeedTab
import com.selbelia.spring.model.LiveRecordingItem
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.PlaybackSettings
import com.selbelia.spring.model.RankingCategory
import com.selbelia.spring.model.RankingEntry
import com.selbelia.spring.model.SpTransaction
import com.selbelia.spring.model.SpringNotification
import com.selbelia.spring.model.TalkItem
import com.selbelia.spring.model.UserProfile

/**
 * The single nullable ids deletingLiveRecordingRoomId and deletingCastId can each mark only one
 * deletion in progress at a time. weeklyRankings groups its entries by RankingCategory, and
 * fanBoards keys its message lists by a String. The default myProfile is built with empty text
 * fields and a fixed avatar key.
 */
data class SpringUiState(
    val splashVisible: Boolean = true,
    val splashAnimationStep: Int = 0,
    val splashAlpha: Float = 1f,
    val showIntroLoginSheet: Boolean = false,
    val authMode: AuthMode = AuthMode.NONE,
    val homeFeedTab: HomeFeedTab = HomeFeedTab.LIVE,
    val bottomDestination: BottomNavDestination = BottomNavDestination.HOME,
    val selectedLiveKeyword: String = "All",
    val isLiveGridMode: Boolean = false,
    val myProfile: UserProfile = UserProfile(
        id = "",
        nickname = "",
        uniqueId = "",
        bioNotice = "",
        avatarKey = CoverArtKey.ASMR_NIGHT
    ),
    val users: List<UserProfile> = emptyList(),
    val searchResults: List<UserProfile> = emptyList(),
    val connectionUsers: List<UserProfile> = emptyList(),
    val searchNextCursor: String? = null,
    val connectionNextCursor: String? = null,
    val notificationNextCursor: String? = null,
    val isDiscoveryLoading: Boolean = false,
    val isNotificationsLoading: Boolean = false,
    val liveRooms: List<LiveRoom> = emptyList(),
    val isRefreshingLiveFeed: Boolean = false,
    val isCreatingLiveRoom: Boolean = false,
    val isPublishingCast: Boolean = false,
    val isLiveAudioMuted: Boolean = false,
    val casts: List<CastItem> = emptyList(),
    val weeklyRankings: Map<RankingCategory, List<RankingEntry>> = emptyMap(),
    val isLoadingWeeklyRankings: Boolean = false,
    val weeklyRankingError: String? = null,
    val liveRecordings: List<LiveRecordingItem> = emptyList(),
    val isLoadingLiveRecordings: Boolean = false,
    val deletingLiveRecordingRoomId: String? = null,
    val deletingCastId: String? = null,
    val talks: List<TalkItem> = emptyList(),
    val fanBoards: Map<String, List<FanBoardMessage>> = emptyMap(),
    val spBalance: Int = 0,
    val exchangeableSp: Int = 0,
    val transactions: List<SpTransaction> = emptyList(),
    val notifications: List<SpringNotification> = emptyList(),
    val backendUnreadNotificationCount: Int? = null,
    val alarmSettings: AlarmSettings = AlarmSettings(),
    val playbackSettings: PlaybackSettings = PlaybackSettings(),
    val language: AppLanguage = AppLanguage.ENGLISH,
    val homeAnnouncements: List<ApiHomeAnnouncementResponse> = emptyList(),
    val djChoiceMonths: List<ApiDjChoiceMonthResponse> = emptyList(),
    val appUpdateManifest: ApiAppUpdateManifest? = null,
    val dismissedAppUpdateVersionCode: Long? = null,
    val adminAnnouncements: List<ApiHomeAnnouncementResponse> = emptyList(),
    val isAdmin: Boolean = false,
    val liveMembers: List<ApiLiveMemberResponse> = emptyList(),
    val liveAudioPlaybackStatus: LiveAudioPlaybackStatus = LiveAudioPlaybackStatus.IDLE,
    val liveListenerPlayback: LiveListenerPlaybackState = LiveListenerPlaybackState(),
    val minimizedLiveRoomId: String? = null,
    val activePlayer: ActivePlayerState? = null,
    val activeLiveSleepMinutes: Int? = null,
    val snackbarMessage: String? = null,
    val isGoogleSignInLoading: Boolean = false,
    val requiresGoogleReauthentication: Boolean = false,
    val isUsernameSetupRequired: Boolean = false,
    val isUsernameSaving: Boolean = false,
    val usernameError: String? = null,

    ) {

    // Prefers the server-side count; otherwise counts unread local notifications.
    fun getUnreadNotificationCount(): Int {
        // A non-null backend count wins even when it is zero. For example, a backend value of 0
        // with two unread local notifications still returns 0; the local list is used only when
        // the backend value is null.
        backendUnreadNotificationCount?.let { return it }
        // Fallback example: with no backend count and notifications marked read, unread and
        // unread, this returns 2. An empty list returns 0.
        return notifications.count { !it.isRead }
    }

    // True only for AuthMode.AUTHENTICATED, so the default NONE and every other mode give false.
    // Because the getter reads authMode each time, it cannot drift out of step with it.
    val isLoggedIn: Boolean
        get() = authMode == AuthMode.AUTHENTICATED

}
