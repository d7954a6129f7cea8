/*
 * Holds the screen state in a single state flow and lets a signed-in user spend Sp on a cast. A
 * gift is checked against the session token and the current balance, and is then applied to the
 * state. The new balance is saved to preferences before the backend repository is called in a
 * coroutine, so the screen does not wait for the network. The server's accepted reply replaces the
 * local balance; any other outcome restores the pre-gift snapshot.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiGiftRequest
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.SpTransaction
import com.selbelia.spring.model.SpringGift
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(
    application: Application
) : AndroidViewModel(application) {

    val prefs = SpringPreferences(application)
    /**
     * The session's access token decides whether gifts may be sent at all.
     */
    val backendRepository = SpringBackendRepository(
        socketClient = SpringRealtimeSocketClient(SPRING_BACKEND_BASE_URL),
        context = application
    )

    /**
     * All writes go through update, so the optimistic change and the later backend result can both
     * modify state without losing other fields.
     */
    val _uiState = MutableStateFlow(SpringUiState())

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
            desc = "${gift.name} for ${cast.djName}",
            perf = cast.title,
            sp = gift.spCost,
            isCasting = false,
            time = "Just now"
        )
        // The cast's gift count grows by the Sp cost, not by one, so a 30 Sp gift adds 30.
        _uiState.update { state ->
            state.copy(
                spBalance = nextBalance,
                casts = state.casts.map { item ->
                    if (item.id == castId) item.copy(giftCount = item.giftCount + gift.spCost) else item
                },
                transactions = listOf(tx) + state.transactions,
                message = "Sent Sp $formatted to ${cast.djName}!"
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
                            streamId = "cast",
                            recipientId = castId,
                            amountSp = gift.spCost,
                            clientMutationId = "cast_gift_$giftRequestId",
                            registeredGiftId = gift.id,
                            giftRequestId = giftRequestId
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
                            message = error.message ?: "Cast gift could not be sent."
                        )
                    }
                    prefs.updateBalances(failedBalance, current.exchangeableSp)
                }
            }
        }
        // True means the gift was applied locally, not that the backend accepted it.
        return true
    }

}
