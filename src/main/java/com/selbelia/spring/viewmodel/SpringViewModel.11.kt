/*
 * Holds screen state in one MutableStateFlow and loads data through SpringBackendRepository,
 * turning the backend's raw JSON maps and response objects into LiveRoom, UserProfile and
 * SpringNotification models. A live feed refresh needs a non-blank session access token and is
 * guarded by the isRefreshingLiveFeed flag. It runs on viewModelScope and merges fresh rooms with
 * locally tracked room state, then refreshes monthly DJ choices and posts a message. Cancellation
 * is rethrown, a 401 goes to unauthorized recovery, and any other failure is logged and shown as a
 * message.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiNotificationResponse
import com.selbelia.spring.data.ApiPublicUserResponse
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.SpringNotification
import com.selbelia.spring.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

class SpringViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * All writes go through update, which atomically swaps a copied state, so coroutines changing
     * different fields don't overwrite each other.
     */
    private val _uiState = MutableStateFlow(SpringUiState())
    private val backendRepository = SpringBackendRepository(application)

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
                val liveRooms = backendRepository.feed("live").items.mapNotNull { item ->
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
            coverUrl = coverUrl,
            keyword = keyword,
            tags = listOf(keyword, "Live"),
            memberCount = memberCount,
            likeCount = likeCount,
            spCount = 0,
            isDjChoice = isDjChoice,
            createdAtMillis = createdAtMillis,
        )
    }

    /**
     * Follower and following counts are narrowed with toInt(), and isFemale is derived only from a
     * missing avatar URL.
     */
    private fun mapPublicUser(apiUser: ApiPublicUserResponse): UserProfile {
        return UserProfile(
            id = apiUser.id,
            nickname = apiUser.nickname,
            uniqueId = apiUser.uniqueId,
            bio = apiUser.bio.orEmpty(),
            coverArt = CoverArtKey.ASMR_NIGHT,
            avatarUrl = apiUser.avatarUrl,
            isFemale = apiUser.avatarUrl.isNullOrBlank(),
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
            personalizedSenderId = apiNotification.actorId.orEmpty(),
            title = actor ?: apiNotification.title,
            coverArt = CoverArtKey.ASMR_NIGHT,
            avatarUrl = apiNotification.actorAvatarUrl,
            subtitle = body,
            createdAt = apiNotification.createdAt,
            isRead = apiNotification.isRead,
            targetType = apiNotification.targetType?.uppercase() ?: "",
            targetId = apiNotification.targetId ?: "",
        )
    }
}
