/*
 * Loads the signed-in user's profile, wallet and live, cast and talk feeds from the backend and
 * merges them into one UI state flow. syncBackendData empties the live list first. A coroutine
 * then fetches me, wallet and the live feed in order and publishes the live rooms early. It then
 * fetches the cast and talk feeds and builds a snapshot, which is merged into state on success. A
 * 401 failure goes to the unauthorized handler; any other failure shows a message.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.selbelia.spring.data.SpringBackendRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Main ViewModel for state management, business logic and repository calls */
class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val gson = Gson()
    private val backendRepository = SpringBackendRepository(appContext.sessionStore, gson)
    /**
     * Holds all screen state; every change goes through update with copy, so edits from concurrent
     * coroutines are applied atomically rather than overwriting each other.
     */
    private val _uiState = MutableStateFlow(SpringUiState())
    /**
     * Uses elapsed-realtime milliseconds, which wall-clock changes do not affect; the value is
     * null until the first sync starts.
     */
    private var lastCastFeedRefreshAttemptAtMs: Long? = null
    private var lastTalkFeedRefreshAttemptAtMs: Long? = null
    private var lastWalletRefreshAttemptAtMs: Long? = null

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
                val liveFeed = backendRepository.feed(feedType = "live")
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
                val castFeed = backendRepository.feed(feedType = "cast")
                val talkFeed = backendRepository.feed(feedType = "talk")
                val casts = castFeed.items.mapNotNull(::mapCastFeedItem)
                // Talk items are mapped using the current user's id and nickname taken from me.
                val talks = talkFeed.items.mapNotNull { item ->
                    mapTalkFeedItem(item, me.id, me.nickname)
                }
                // bioNotice keeps its current value when me.bio is null. isDefaultAvatar is true
                // for a null or blank avatar URL. Counts and balances are narrowed with toInt.
                BackendSyncSnapshot(
                    profile = _uiState.value.myProfile.copy(
                        userId = me.id,
                        nickname = me.nickname,
                        uniqueId = me.uniqueId,
                        bioNotice = me.bio ?: _uiState.value.myProfile.bioNotice,
                        avatarUrl = me.avatarUrl,
                        isDefaultAvatar = me.avatarUrl.isNullOrBlank(),
                        isDjChoice = me.isDjChoice,
                        country = me.country,
                        gender = me.gender,
                        birthday = me.birthday,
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
                        isSettingsAdmin = snapshot.isAdmin,
                        usernameSetupRequired = snapshot.usernameSetupRequired,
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
                        myAvailableBalance = snapshot.availableBalance,
                        myExchangeableBalance = snapshot.exchangeableBalance
                    )
                }
                // Runs as its own coroutine, so its work and any failure stay outside this
                // runCatching.
                viewModelScope.launch { loadSupportStarSettlementHistory() }
            }.onFailure { throwable ->
                if (throwable is HttpException && throwable.code() == 401) {
                    // Returning here skips the generic failure message for unauthorized responses.
                    viewModelScope.launch { handleUnauthorizedSync() }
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

}
