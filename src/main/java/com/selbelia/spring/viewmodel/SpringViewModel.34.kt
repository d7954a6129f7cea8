/*
 * Keeps the app's screen state in a single MutableStateFlow and changes it in response to follow
 * and voice-vote actions. A follow toggle is applied to every user list in the state straight
 * away. It is then sent to SpringBackendRepository only when the session holds a non-blank access
 * token. A voice vote works the other way round: state changes only after the backend returns a
 * summary, which is then merged in. Both paths report failures through showMessage.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiVoiceCharacterVoteSummaryResponse
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository(application.applicationContext)
    /**
     * Every change goes through update, so each edit is built from the latest state snapshot.
     */
    private val _uiState = MutableStateFlow(SpringUiState())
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

}
