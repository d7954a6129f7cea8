/*
 * Keeps live rooms, the Sp balance and the transaction list in one MutableStateFlow and sends
 * gifts optimistically. A gift is checked against the session and the balance, applied to the
 * room, balance and transactions in one update, and saved through SpringPreferences. A coroutine
 * then calls the server: a confirmed reply marks the chat message as sent and adopts the server
 * balance, and any failure undoes the same three changes. All state changes go through update on
 * the flow, so the sync coroutine edits the latest state rather than an old snapshot.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiGiftRequest
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.SpTransaction
import com.selbelia.spring.model.SpringGift
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SpringPreferences(application)
    /**
     * The backend flag is read once when the view model is built, and the session token used by
     * gifting comes from this repository.
     */
    private val backendRepository = SpringBackendRepository(prefs.isBackendEnabled)
    
    private val _uiState = MutableStateFlow(SpringUiState())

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
            userName = senderName,
            message = "Sent ${gift.name} · Sp $giftFormatted to ${room.djName}!",
            avatarKey = avatarKey,
            spAmount = gift.spCost,
            giftName = gift.name,
            isTapLove = gift.isTapLove,
            giftAssetId = gift.id,
            sent = false,
            senderId = state.myProfile.id
        )

        val tx = SpTransaction(
            id = "tx_${System.currentTimeMillis()}",
            title = "${gift.name} for ${room.djName}",
            subtitle = room.title,
            amount = gift.spCost,
            isTopUp = false,
            timestampLabel = "Just now"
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
                            amount = gift.spCost,
                            idempotencyKey = "gift_$eventId",
                            giftId = gift.id,
                            clientEventId = eventId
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
                                        if (message.id == confirmedEventId) message.copy(sent = true)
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
}
