/*
 * Holds the screen state in one MutableStateFlow of SpringUiState and changes it only through
 * update with copy, so each change replaces the whole state at once. giftMemeSpToLive checks a
 * custom gift locally, uploads its image, asks the backend to accept the gift, and then applies
 * the returned balance, chat message and transaction to the state while saving balances in the
 * background. toggleLikeCast flips a like locally first and then, only when a session token
 * exists, sends the change to the backend in a launched coroutine.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiGiftRequest
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.SpEconomy
import com.selbelia.spring.model.SpTransaction
import com.selbelia.spring.model.SpringGift
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SpringPreferences(application)
    private val backendRepository = SpringBackendRepository(application)
    private val _uiState = MutableStateFlow(SpringUiState())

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
                        roomType = "live",
                        targetId = liveId,
                        amount = gift.spCost,
                        idempotencyKey = "meme_gift_${UUID.randomUUID()}_$liveId",
                        giftId = "meme",
                        fileObjectKey = upload.objectKey,
                        fileSizeBytes = upload.sizeBytes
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
                    nickname = current.myProfile.nickname,
                    text = "Sent Custom gift · Sp ${formatSpAmount(gift.spCost)}!",
                    avatarKey = current.myProfile.avatarKey,
                    spAmount = gift.spCost,
                    giftName = "Custom gift",
                    attachmentMimeType = "meme",
                    imageUrl = imageUrl,
                    senderProfileId = current.myProfile.id
                )
                // The transaction is put at the front of the list, so the newest entry shows
                // first.
                val transaction = SpTransaction(
                    id = "tx_${UUID.randomUUID()}",
                    title = "Custom gift for ${room.djName}",
                    subtitle = room.title,
                    spAmount = gift.spCost,
                    isIncome = false,
                    date = "Just now"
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
}
