// Stand-in for the Spring backend server: live rooms, their members, chat, likes and moderation, the live socket and recordings.
package com.selbelia.spring.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Serves the live-room routes from the in-memory Store: rooms are created and ended, members join
 * with a session id, keep it alive with heartbeats and are pruned after two minutes without one,
 * and chat, likes, roles and kicks change the Room and go out through Store.broadcast. Each socket
 * client is registered before the WebSocket upgrade and drains its own outbox until closeSockets
 * closes it. Ending a room with recording on stores a Recording with no audio bytes, so its file
 * download is empty.
 */
private const val MEMBER_TIMEOUT_SECONDS = 120L
private const val SIGNAL_TTL_SECONDS = 3600L
private val SOCKET_CLIENT = AttributeKey<SocketClient>("SpringStandInSocketClient")

internal fun Store.liveRoutes(r: Route) {
    on(r, Post, "/v1/live/rooms") {
        val me = user
        val title = str("title").trim().takeIf { it.length in 1..60 } ?: bad("The title must have 1 to 60 characters")
        val protocol = optStr("publish_protocol") ?: "rtmp"
        if (protocol != "rtmp" && protocol != "srt") bad("publish_protocol must be rtmp or srt")
        val roomId = optStr("room_id")?.lowercase()?.also { if (!isUuid(it)) bad("room_id must be a UUID") } ?: newId()
        rooms[roomId]?.let { existing ->
            if (existing.hostId != me.id) conflict("This room id is taken")
            if (existing.endedAt != null) conflict("This room has already ended")
            return@on createdRoomJson(existing)
        }
        val room = Room(
            roomId, me.id, title, str("greeting"), str("keyword"), bool("fan_only", false),
            strList("invited_fan_ids"), bool("save_recording", true), protocol,
        )
        rooms[room.id] = room
        follows.filter { it.second == me.id }.forEach {
            notify(it.first, me, "live_started", "Live now", "${me.nickname} started a live: $title", "live", room.id)
        }
        createdRoomJson(room)
    }
    on(r, Post, "/v1/live/rooms/{roomId}/end") {
        val room = activeRoom(p("roomId"))
        if (room.hostId != user.id) forbidden("Only the host can end this room")
        room.endedAt = Instant.now()
        broadcast(room, "room_ended", user.id)
        closeSockets(room.id)
        room.members.clear()
        if (room.saveRecording && q("discard_recording") != "true") {
            recordings[room.id] = Recording(room.id, room.hostId, room.title, ByteArray(0))
        }
        obj("id" to room.id, "status" to "ended")
    }
    on(r, Put, "/v1/live/rooms/{roomId}/cover") {
        val room = activeRoom(p("roomId"))
        if (room.hostId != user.id) forbidden("Only the host can change the cover")
        room.coverUrl = imageUrl(this, storeImage(this, user))
        obj("cover_url" to room.coverUrl)
    }
    on(r, Put, "/v1/live/rooms/{roomId}/custom-gift-images") {
        val room = activeRoom(p("roomId"))
        val image = storeImage(this, user).also { room.giftImages[it.id] = it }
        obj("object_key" to image.id, "size_bytes" to image.bytes.size.toLong())
    }

    // Membership: POST joins, PUT is the heartbeat, DELETE leaves (and may be replayed).
    on(r, Post, "/v1/live/rooms/{roomId}/members") {
        val me = user
        val sessionId = str("session_id").lowercase().takeIf(::isUuid) ?: bad("session_id must be a UUID")
        val room = activeRoom(p("roomId"))
        pruneMembers(room)
        if (me.id in room.kicked) forbidden("You were removed from this room until it ends")
        if (isBlocked(me.id, room.hostId) || !mayEnter(room, me.id)) forbidden("This room is for fans only")
        val member = room.members[me.id]
        if (member == null) {
            room.members[me.id] = Member(me.id, sessionId, roomRole(room, me.id))
            broadcast(room, "listener_joined", me.id, newId(), "text" to me.nickname)
        } else {
            member.sessionId = sessionId
            member.lastSeen = Instant.now()
        }
        val signal = token().also { signalTokens[it] = Triple(room.id, me.id, Instant.now().plusSeconds(SIGNAL_TTL_SECONDS)) }
        obj(
            "room_id" to room.id, "session_id" to sessionId, "status" to "joined",
            "media_provider" to "realtimekit", "media_auth_token" to meetingToken(room, me),
            "room_signal_token" to signal, "room_signal_expires_in" to SIGNAL_TTL_SECONDS,
            "room_signal_url" to "${baseUrl.replaceFirst("http", "ws")}v1/live/rooms/${room.id}/socket",
        )
    }
    on(r, Put, "/v1/live/rooms/{roomId}/members") {
        val sessionId = str("session_id").lowercase()
        val member = activeRoom(p("roomId")).members[user.id]?.takeIf { it.sessionId == sessionId }
            ?: notFound("This session is not in the room")
        member.lastSeen = Instant.now()
        obj("id" to sessionId, "status" to "active")
    }
    on(r, Delete, "/v1/live/rooms/{roomId}/members") {
        val sessionId = str("session_id").lowercase()
        val room = rooms[p("roomId")]
        if (room != null && room.members[user.id]?.sessionId == sessionId) {
            room.members.remove(user.id)
            broadcast(room, "listener_left", user.id, newId(), "text" to user.nickname)
            closeSockets(room.id, user.id)
        }
        obj("id" to sessionId, "status" to "left")
    }
    on(r, Get, "/v1/live/rooms/{roomId}/members") {
        user
        val room = activeRoom(p("roomId"))
        pruneMembers(room)
        obj(
            "room_id" to room.id, "chat_frozen" to room.chatFrozen, "spoon_count" to room.spoonCount.coerceAtMost(Int.MAX_VALUE.toLong()),
            "items" to room.members.values.map { m ->
                val u = user(m.userId)
                obj(
                    "id" to u.id, "nickname" to u.nickname, "unique_id" to u.uniqueId, "country" to u.country,
                    "avatar_url" to u.avatarUrl, "created_at" to u.createdAt.toString(), "joined_at" to m.joinedAt.toString(),
                    "role" to roomRole(room, u.id),
                )
            },
        )
    }

    // Chat.
    on(r, Get, "/v1/live/rooms/{roomId}/messages") {
        user
        val room = rooms[p("roomId")] ?: notFound("Live room not found")
        obj("items" to room.messages.takeLast(100).asReversed().map { m ->
            obj(
                "id" to m.id, "room_id" to room.id, "sender_id" to m.senderId, "sender_role" to m.senderRole,
                "sender_nickname" to users[m.senderId]?.nickname, "kind" to m.kind, "text" to m.text, "created_at" to m.createdAt.toString(),
            )
        })
    }
    on(r, Post, "/v1/live/rooms/{roomId}/messages") {
        val room = activeRoom(p("roomId"))
        val text = str("text").trim()
        if (text.isEmpty() || text.codePointCount(0, text.length) > 100) bad("A message has 1 to 100 characters")
        if (user.id != room.hostId && user.id !in room.members) forbidden("Join the room first")
        if (room.chatFrozen && !canModerate(room, user.id)) forbidden("The chat is frozen")
        val message = LiveMessage(newId(), user.id, roomRole(room, user.id), "chat", text).also { room.messages += it }
        broadcast(room, "chat", user.id, message.id, "sender_role" to message.senderRole, "text" to text)
        obj("id" to message.id, "status" to "sent")
    }
    on(r, Put, "/v1/live/rooms/{roomId}/moderation/chat-freeze") {
        val room = activeRoom(p("roomId"))
        if (!canModerate(room, user.id)) forbidden("Only the host or a manager can freeze the chat")
        room.chatFrozen = bool("frozen", false).also { if (!has("frozen")) bad("frozen is required") }
        broadcast(room, "chat_freeze_changed", user.id, newId(), "chat_frozen" to room.chatFrozen)
        obj("id" to room.id, "status" to if (room.chatFrozen) "frozen" else "unfrozen")
    }

    // Likes.
    fun Ctx.likes(room: Room) = obj("liked" to (user.id in room.likes), "like_count" to room.likeCount)
    on(r, Post, "/v1/live/rooms/{roomId}/likes") {
        val room = activeRoom(p("roomId"))
        if (room.likes.add(user.id)) {
            broadcast(room, "live_love", user.id, newId(), "text" to user.nickname)
            broadcast(room, "live_like_count_changed", user.id)
        }
        likes(room)
    }
    on(r, Delete, "/v1/live/rooms/{roomId}/likes") {
        val room = activeRoom(p("roomId"))
        if (room.likes.remove(user.id)) broadcast(room, "live_like_count_changed", user.id)
        likes(room)
    }
    on(r, Get, "/v1/live/rooms/{roomId}/likes") { likes(rooms[p("roomId")] ?: notFound("Live room not found")) }

    // Moderation: the host names managers; the host and managers remove listeners.
    on(r, Put, "/v1/live/rooms/{roomId}/members/{userId}/role") {
        val room = activeRoom(p("roomId"))
        if (room.hostId != user.id) forbidden("Only the host can change roles")
        val target = user(p("userId"))
        if (target.id == room.hostId) bad("The host's role cannot change")
        val role = str("role")
        if (role == "manager") room.managers += target.id else room.managers -= target.id
        room.members[target.id]?.role = roomRole(room, target.id)
        broadcast(room, "member_role_changed", user.id, newId(), "target_id" to target.id, "member_role" to roomRole(room, target.id))
        obj("id" to target.id, "status" to roomRole(room, target.id))
    }
    on(r, Post, "/v1/live/rooms/{roomId}/members/{userId}/kick") {
        val room = activeRoom(p("roomId"))
        val target = user(p("userId"))
        if (!canModerate(room, user.id) || target.id == room.hostId || (target.id in room.managers && user.id != room.hostId)) {
            forbidden("You cannot remove this member")
        }
        room.kicked += target.id
        room.members.remove(target.id)
        room.managers -= target.id
        broadcast(room, "listener_kicked", user.id, newId(), "target_id" to target.id)
        closeSockets(room.id, target.id)
        obj("id" to target.id, "status" to "kicked")
    }

    // Recordings of ended rooms that asked to keep one.
    fun Ctx.recording(): Recording = recordings[p("roomId")]?.takeIf { it.ownerId == user.id } ?: notFound("Recording not found")
    fun Ctx.downloadUrl(rec: Recording) = "${baseUrl}v1/users/me/live-recordings/${rec.roomId}/file?token=${rec.downloadToken}"
    on(r, Get, "/v1/users/me/live-recordings") {
        obj("items" to recordings.values.filter { it.ownerId == user.id && it.expiresAt.isAfter(Instant.now()) }.asReversed().map { rec ->
            obj(
                "room_id" to rec.roomId, "title" to rec.title, "status" to "available", "created_at" to rec.createdAt.toString(),
                "expires_at" to rec.expiresAt.toString(), "download_url" to downloadUrl(rec),
            )
        })
    }
    on(r, Get, "/v1/users/me/live-recordings/{roomId}/download-url") { obj("download_url" to downloadUrl(recording()), "expires_in" to 3600L) }
    on(r, Delete, "/v1/users/me/live-recordings/{roomId}") {
        recordings.remove(recording().roomId)
        obj("id" to p("roomId"), "status" to "deleted")
    }
    r.get("/v1/users/me/live-recordings/{roomId}/file") {
        val rec = synchronized(this@liveRoutes) {
            recordings[call.parameters["roomId"]]?.takeIf { it.downloadToken == call.request.queryParameters["token"] }
        } ?: return@get call.respondText(errorJson("not_found", "Recording not found").toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"SpringLive_${rec.roomId}.m4a\"")
        call.respondRange(rec.bytes, "audio/mp4")
    }

    // The live socket: one JSON ApiLiveEvent per text frame; the join's signal token (query `token` or Bearer) opens it.
    r.route("/v1/live/rooms/{roomId}/socket") {
        (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
            // The client is registered before the upgrade, so no event sent meanwhile is lost.
            val client = synchronized(this@liveRoutes) {
                socketUser(call)?.let { SocketClient(call.parameters["roomId"]!!, it).also { sockets += it } }
            }
            if (client == null) {
                call.respondText(errorJson("unauthorized", "Unknown or expired room signal token").toString(), ContentType.Application.Json, HttpStatusCode.Unauthorized)
                finish()
            } else {
                call.attributes.put(SOCKET_CLIENT, client)
            }
        }
        webSocket {
            val client = call.attributes[SOCKET_CLIENT]
            val sender = launch {
                for (event in client.outbox) send(Frame.Text(event))
                close(CloseReason(CloseReason.Codes.NORMAL, "closed"))
            }
            try {
                for (frame in incoming) Unit
            } finally {
                sender.cancel()
                synchronized(this@liveRoutes) { sockets.remove(client) }
            }
        }
    }
}

/** Whom a socket request is for: a join's signal token for this room, or an access token of a member. */
private fun Store.socketUser(call: ApplicationCall): String? {
    val roomId = call.parameters["roomId"] ?: return null
    val presented = call.request.queryParameters["token"]
        ?: call.request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim() ?: return null
    val room = rooms[roomId]?.takeIf { it.endedAt == null } ?: return null
    val userId = signalTokens[presented]?.takeIf { it.first == roomId && it.third.isAfter(Instant.now()) }?.second
        ?: accessTokens[presented]?.takeIf { it.expiresAt.isAfter(Instant.now()) }?.userId
    return userId?.takeIf { it in room.members || it == room.hostId }
}

internal fun Store.mayEnter(room: Room, userId: String) =
    !room.fanOnly || userId == room.hostId || userId in room.invitedFanIds || (userId to room.hostId) in follows

/** Members that sent no heartbeat for a while have left. */
private fun Store.pruneMembers(room: Room) {
    val cutoff = Instant.now().minusSeconds(MEMBER_TIMEOUT_SECONDS)
    room.members.values.filter { it.lastSeen.isBefore(cutoff) }.forEach { gone ->
        room.members.remove(gone.userId)
        broadcast(room, "listener_left", gone.userId, newId(), "text" to users[gone.userId]?.nickname)
    }
}

/**
 * The media token for the meeting stand-in: a JWT-shaped unsigned token naming the meeting, the
 * participant, their preset (host or listener) and the meeting server's base URL.
 */
private fun Store.meetingToken(room: Room, user: User): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val now = Instant.now().epochSecond
    val payload = obj(
        "sub" to user.id, "orgId" to "spring-standin", "meetingId" to room.meetingId, "participantId" to user.id,
        "presetName" to if (user.id == room.hostId) "host" else "listener", "name" to user.nickname,
        "roomId" to room.id, "baseUrl" to settings.meetingBaseUrl, "iat" to now, "exp" to now + 6 * 3600,
    )
    return encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
        encoder.encodeToString(payload.toString().toByteArray()) + "."
}

internal fun Store.liveItem(room: Room) = user(room.hostId).let { host ->
    sparse(
        "id" to room.id, "host_id" to host.id, "host_nickname" to host.nickname, "host_username" to host.uniqueId,
        "host_avatar_url" to host.avatarUrl, "title" to room.title, "greeting" to room.greeting, "text" to room.greeting,
        "keyword" to room.keyword, "created_at" to room.createdAt.toString(), "cover_url" to room.coverUrl,
        "member_count" to room.members.size, "like_count" to room.likeCount, "host_is_dj_choice" to isDjChoice(host.id),
        "fan_only" to room.fanOnly, "spoon_count" to room.spoonCount,
    )
}

private fun Store.createdRoomJson(room: Room): JsonObject = JsonObject(
    liveItem(room) + sparse(
        "status" to "live", "media_provider" to "realtimekit", "media_meeting_id" to room.meetingId,
        "media_auth_token" to meetingToken(room, user(room.hostId)), "media_base_url" to settings.meetingBaseUrl,
        "join_token" to room.joinToken, "rtmp_name" to room.id, "agora_channel_name" to room.id,
        "publish_protocol" to room.publishProtocol, "save_recording" to room.saveRecording,
    )
)
