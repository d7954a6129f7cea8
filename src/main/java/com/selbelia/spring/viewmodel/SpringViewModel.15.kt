/*
 * Runs a listener's session in a live room. It joins through the backend repository, merges the
 * fetched chat and members into one immutable UI state flow, starts playback and keeps a live
 * socket open. Each socket callback carries the room id and generation captured when its
 * connection was set up. Every handler drops the call unless both still match the current fields,
 * so late work from an earlier connection cannot change a newer one's state. A socket failure
 * releases the listener session and schedules a reconnect with capped exponential backoff, and a
 * successful open resets that backoff.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.ApiLiveEvent
import com.selbelia.spring.data.LiveListenerPlaybackService
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.LiveChatMessage
import com.selbelia.spring.model.LiveMediaProvider
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.coalesceLiveLoveNotification
import com.selbelia.spring.model.reconcileLiveChatMessage
import com.selbelia.spring.model.shouldAnimateSharedLiveLove
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(
    application: Application,
    private val backendRepository: SpringBackendRepository,
) : AndroidViewModel(application) {

    /**
     * Single source of UI state; every change goes through update with copy, so observers always
     * receive a whole snapshot.
     */
    private val _uiState = MutableStateFlow(SpringUiState())
    /**
     * Heartbeat for the current listener session; replaced after each successful join and
     * cancelled when a join or the socket fails.
     */
    private var liveHeartbeatJob: Job? = null
    /**
     * Random id sent with join and heartbeat; null whenever no listener session is held.
     */
    private var liveListenerSessionId: String? = null
    /**
     * Room the socket belongs to. It is set before the join finishes, so the same-room check and
     * the stale guards already see the pending room. It is cleared on failure.
     */
    private var liveSocketRoomId: String? = null
    /**
     * Counts socket failures since the last successful open; it picks the reconnect delay.
     */
    private var liveSocketReconnectAttempt = 0
    private var liveSocketReconnectJob: Job? = null
    /**
     * Captured by each connection attempt and by its callbacks; work whose captured value differs
     * from this one is treated as stale and dropped.
     */
    private var liveSocketGeneration = 0L

    // Joins the room as a listener, loads its members and recent chat, then opens the live socket.
    private fun connectLiveRoom(roomId: String, resetReconnectAttempts: Boolean = false) {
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
                                            nickname = memberNickname ?: profile?.nickname ?: message.senderNickname ?: "Listener",
                                            message = message.text,
                                            senderRole = message.senderRole,
                                            time = "Just now",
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
                                        chatFrozen = members.chatFrozen,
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
                        startListenerPlayback(joinedRoom, sessionId, mediaProvider, join.mediaAuthToken)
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
            "chat_freeze_changed" -> updateRoom(roomId) { it.copy(chatFrozen = event.chatFrozen == true) }
            "live_love" -> {
                // A blank or missing name becomes "Listener".
                val nickname = event.text?.takeIf { it.isNotBlank() } ?: "Listener"
                updateRoomMessages(roomId) { room, state ->
                    val message = LiveChatMessage(
                        id = event.id,
                        nickname = nickname,
                        message = "$nickname loved the room",
                        isSystem = true,
                        time = "Just now",
                        systemKind = "live_love",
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
                                    kicked = removedSelf,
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
                                            nickname = event.text?.takeIf { it.isNotBlank() } ?: existing?.nickname ?: "Listener",
                                            message = if (joined) "joined the room" else "left the room",
                                            isSystem = true,
                                            time = "Just now",
                                            systemKind = if (joined) "listener_joined" else "listener_left",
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
                            nickname = nickname,
                            message = event.text,
                            avatarKey = avatarKey,
                            customAvatarUri = customAvatarUri,
                            isDefaultLogoAvatar = isDefaultLogoAvatar,
                            giftAmount = validGiftAmount?.toInt() ?: 0,
                            giftName = event.giftName,
                            isTapLoveX10 = event.giftId == "tap_love_x10",
                            time = "Just now",
                            giftId = event.giftId,
                            giftImageUrl = event.giftImageUrl,
                            senderRole = event.senderRole,
                            isRealtime = true,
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
            if (socketGeneration == liveSocketGeneration) connectLiveRoom(roomId)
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

}
