/*
 * Keeps the Spring screen state in one MutableStateFlow and fills in its server-backed parts
 * (wallet balances, cast and talk feeds, monthly DJ Choice history) from coroutines in
 * viewModelScope. The wallet and feed refreshes need a non-blank access token, skip while their
 * previous job is still active, and record the attempt time before launching, so a failed call
 * also counts toward the 60-second check. Results are copied into the state. A 401 from those
 * refreshes goes to recoverFromUnauthorized, and other failures are logged and leave the state
 * unchanged.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.BottomNavDestination
import com.selbelia.spring.model.HomeFeedTab
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(
    application: Application,
    private val prefs: SpringPreferences,
    private val backendRepository: SpringBackendRepository
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(SpringUiState())

    /**
     * One job per refresh kind. While a job is active, later calls of the same kind return at
     * once, so at most one request of each kind is in flight.
     */
    private var castFeedRefreshJob: Job? = null
    private var talkFeedRefreshJob: Job? = null
    private var walletRefreshJob: Job? = null
    private var monthlyDjChoiceRefreshJob: Job? = null
    /**
     * Timestamps come from SystemClock.elapsedRealtime, which is monotonic, so wall-clock changes
     * don't affect throttling. Each stays null until its first attempt.
     */
    private var lastCastFeedRefreshAttemptAtMs: Long? = null
    private var lastTalkFeedRefreshAttemptAtMs: Long? = null
    private var lastWalletRefreshAttemptAtMs: Long? = null

    private fun refreshWalletIfStale() {
        if (backendRepository.session.accessToken.isNullOrBlank() || walletRefreshJob?.isActive == true) return
        val nowMs = SystemClock.elapsedRealtime()
        if (!isServerDataRefreshDue(lastWalletRefreshAttemptAtMs, nowMs, 60_000L)) return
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
                        availableBalance = availableBalance,
                        exchangeableBalance = exchangeableBalance
                    )
                }
                // Persisted only after a successful fetch, right after the in-memory update, so
                // stored and shown balances stay the same values.
                prefs.updateBalances(
                    availableBalance = availableBalance,
                    exchangeableBalance = exchangeableBalance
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
        if (!isServerDataRefreshDue(lastCastFeedRefreshAttemptAtMs, nowMs, 60_000L)) return
        lastCastFeedRefreshAttemptAtMs = nowMs
        castFeedRefreshJob = viewModelScope.launch {
            try {
                // mapNotNull drops entries the mapper rejects. The result replaces castItems
                // entirely, so an empty response clears the list.
                val items = backendRepository.feed(kind = "cast").items.mapNotNull(::mapCastFeedItem)
                _uiState.update { it.copy(castItems = items) }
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
        if (!isServerDataRefreshDue(lastTalkFeedRefreshAttemptAtMs, nowMs, 60_000L)) return
        lastTalkFeedRefreshAttemptAtMs = nowMs
        talkFeedRefreshJob = viewModelScope.launch {
            try {
                // The profile is read when the job runs, before the request, and its id and
                // nickname are handed to the mapper for every item.
                val profile = _uiState.value.myProfile
                val items = backendRepository.feed(kind = "talk")
                    .items
                    .mapNotNull { mapTalkFeedItem(it, profile.id, profile.nickname) }
                _uiState.update { it.copy(talkItems = items) }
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
}
