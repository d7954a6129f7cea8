// Stand-in for the RealtimeKit meeting server (its REST calls and the binary websocket the SDK's Sockrates speaks), run in-process on loopback.
package com.selbelia.spring.stubs.meeting

import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.socket.socketservice.ChatSocketEvent
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okio.ByteString.Companion.toByteString
import kotlinx.serialization.json.JsonPrimitive
import socket.ai.MeetingTranscript
import socket.ai.TranscriptSpeaker
import socket.chat.ChatIdRequest
import socket.chat.ChatMessage
import socket.chat.ChatMessagesResponse
import socket.chat.EditChatMessageRequest
import socket.chat.GetPaginatedChatMessageRequest
import socket.chat.SendChatMessageRequest
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerFlags
import socket.room.PeerInfoResponse
import socket.room.PeerStatusUpdate
import socket.room.RoomPeersInfoResponse
import socket.room.StageType

/** A running meeting stand-in; point the SDK at [baseUrl] (system property realtimekit.baseDomain). */
class MeetingStandInServer private constructor(
    private val server: EmbeddedServer<*, *>,
    val port: Int,
    private val meetings: ConcurrentHashMap<String, Meeting>,
) {
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(100, 1_000)

    /** The call-stats events the meeting's peers reported, in arrival order. */
    fun callStatsEvents(meetingId: String): List<JsonObject> = meetings[meetingId]?.callStats?.toList() ?: emptyList()

    /** Peer ids that have joined the meeting's socket room. */
    fun joinedPeerIds(meetingId: String): Set<String> =
        meetings[meetingId]?.conns?.values?.filter { it.peer != null }?.map { it.peerId }?.toSet() ?: emptySet()

    /** Ends the meeting for everyone, as a host's "end for all" does. */
    fun endMeeting(meetingId: String) = runBlocking { meetings[meetingId]?.kickAll() }

    /** What the meeting's transcription service hears [peerId] say: pushed to the room, final sentences kept. */
    fun transcribe(meetingId: String, peerId: String, sentence: String, partial: Boolean) =
        runBlocking { meetings[meetingId]?.transcribe(peerId, sentence, partial) }

    /** Pins [peerId] for the meeting's peers, as a host's pin does; null unpins. */
    fun pinPeer(meetingId: String, peerId: String?) = runBlocking { meetings[meetingId]?.pin(peerId) }

    /** Moves a peer into another meeting, as a host's breakout move does: the peer gets that meeting's token. */
    fun moveToMeeting(meetingId: String, peerId: String, targetMeetingId: String) =
        runBlocking { meetings[meetingId]?.moveTo(peerId, targetMeetingId) }

    companion object {
        fun start(port: Int = 0, pingInterval: Duration = 10.seconds): MeetingStandInServer {
            val meetings = ConcurrentHashMap<String, Meeting>()
            val files = ConcurrentHashMap<String, Pair<ContentType, ByteArray>>()
            lateinit var self: MeetingStandInServer
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                install(WebSockets)
                routing {
                    get("/v2/participant/self") {
                        val claims = call.claims() ?: return@get call.unauthorized()
                        call.respondText(participantInfo(claims).toString(), ContentType.Application.Json)
                    }
                    get("/v2/iceservers") {
                        call.claims() ?: return@get call.unauthorized()
                        call.respondText("[]", ContentType.Application.Json)
                    }
                    get("/v2/transcript/active") {
                        val claims = call.claims() ?: return@get call.unauthorized()
                        val csv = meetings[claims.meetingId]?.transcriptCsv().orEmpty()
                        if (csv.isEmpty()) call.respondText("", status = HttpStatusCode.NoContent) else call.respondText(csv)
                    }
                    post("/v2/callstats") {
                        val claims = call.claims() ?: return@post call.unauthorized()
                        val event = Json.parseToJsonElement(call.receive<String>()).jsonObject
                        meetings.getOrPut(claims.meetingId) { Meeting() }.callStats.add(event)
                        call.respondText("{}", ContentType.Application.Json)
                    }
                    post("/v2/files") {
                        call.claims() ?: return@post call.unauthorized()
                        val id = UUID.randomUUID().toString()
                        val name = call.request.queryParameters["name"] ?: "file"
                        val type = call.request.headers["Content-Type"]?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream
                        files[id] = type to call.receive<ByteArray>()
                        call.respondText(buildJsonObject { put("url", "${self.baseUrl}/files/$id/$name") }.toString(), ContentType.Application.Json)
                    }
                    get("/files/{id}/{name}") {
                        val file = files[call.parameters["id"]] ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                        call.respondBytes(file.second, file.first)
                    }
                    webSocket("/ws") {
                        val claims = decodeClaims(call.request.queryParameters["authToken"])
                        val peerId = call.request.queryParameters["peerId"]
                        if (claims == null || peerId.isNullOrBlank()) {
                            close(CloseReason(4001, "invalid token"))
                            return@webSocket
                        }
                        val meeting = meetings.getOrPut(claims.meetingId) { Meeting() }
                        val conn = Conn(this, peerId, claims)
                        meeting.conns[peerId] = conn
                        val pinger = launch {
                            while (true) {
                                delay(pingInterval)
                                send(Frame.Text("2"))
                            }
                        }
                        try {
                            for (frame in incoming) {
                                when (frame) {
                                    is Frame.Text -> if (frame.readText() == "2") send(Frame.Text("3"))
                                    is Frame.Binary -> meeting.handle(conn, SocketMessage.ADAPTER.decode(frame.readBytes()))
                                    else -> {}
                                }
                            }
                        } finally {
                            pinger.cancel()
                            meeting.leave(conn)
                        }
                    }
                }
            }.start(wait = false)
            val boundPort = runBlocking { server.engine.resolvedConnectors().first().port }
            self = MeetingStandInServer(server, boundPort, meetings)
            return self
        }
    }
}

/** Starts the stand-in on the port given as the first argument or -Dspring.meeting.port (7443). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("spring.meeting.port")?.toIntOrNull() ?: 7443
    val server = MeetingStandInServer.start(port)
    println("Meeting stand-in listening on ${server.baseUrl}")
    Thread.currentThread().join()
}

internal class Claims(val meetingId: String, val participantId: String, val name: String, val preset: String, val json: JsonObject) {
    val isHost: Boolean get() = preset == "host"
    val canPublish: Boolean get() = preset != "listener"
    val waits: Boolean get() = preset == "guest"

    /** The same person's token for another meeting. */
    fun tokenFor(meetingId: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = JsonObject(json + ("meetingId" to JsonPrimitive(meetingId)))
        // The token has an empty JSON header with no "alg" parameter and an empty signature,
        // whereas a JWS must name its algorithm. Only a reader that ignores the header and
        // signature, as decodeClaims does, accepts it.
        return encoder.encodeToString("{}".toByteArray()) + "." + encoder.encodeToString(claims.toString().toByteArray()) + "."
    }
}

/** Reads the claims of the JWT-shaped token (header.payload.signature, base64url JSON payload). */
internal fun decodeClaims(token: String?): Claims? {
    val parts = token?.split(".") ?: return null
    if (parts.size != 3) return null
    return try {
        // The signature part is never checked. Any token with three dot-separated parts is
        // accepted if its base64url payload is a JSON object with meetingId and participantId. A
        // missing presetName makes the holder a host. This differs from a server that verifies
        // JWTs, which would reject a token whose signature does not match.
        val json = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).jsonObject
        fun claim(name: String) = json[name]?.jsonPrimitive?.content
        val participantId = claim("participantId") ?: return null
        Claims(claim("meetingId") ?: return null, participantId, claim("name") ?: participantId, claim("presetName") ?: "host", json)
    } catch (e: Exception) {
        null
    }
}

private fun ApplicationCall.claims(): Claims? =
    decodeClaims(request.headers["Authorization"]?.removePrefix("Bearer ")?.trim())

private suspend fun ApplicationCall.unauthorized() =
    respondText("""{"error":"invalid token"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)

/** A host may publish and moderate; a listener may only listen and chat. */
private fun participantInfo(claims: Claims): JsonObject = buildJsonObject {
    put("id", claims.participantId)
    put("name", claims.name)
    putJsonObject("presetInfo") {
        put("name", claims.preset)
        putJsonObject("gridInfo") { put("maxParticipantsPerPage", 6) }
        putJsonObject("permissions") {
            putJsonObject("host") {
                listOf("canMuteAudio", "canMuteVideo", "canKickParticipant", "canAcceptRequests", "canAcceptStageRequests")
                    .forEach { put(it, claims.isHost) }
            }
            putJsonObject("chat") { put("canPinMessage", claims.isHost) }
            putJsonObject("privateChat") {
                put("canSendText", claims.canPublish)
                put("canSendFiles", claims.canPublish)
            }
            putJsonObject("media") {
                put("canPublishAudio", claims.canPublish)
                put("canPublishVideo", claims.canPublish)
                put("screenshare", if (claims.canPublish) "ALLOWED" else "NOT_ALLOWED")
            }
            putJsonObject("miscellaneous") {
                put("stageAccess", if (claims.canPublish) "ALLOWED" else "CAN_REQUEST")
                put("transcriptionEnabled", true)
            }
            putJsonObject("connectedMeetings") { put("canSwitchConnectedMeetings", claims.isHost) }
            put("canRecordMeeting", claims.isHost)
        }
    }
}

internal class Conn(val session: DefaultWebSocketServerSession, val peerId: String, val claims: Claims) {
    @Volatile
    var peer: Peer? = null

    suspend fun send(event: Int, payload: ByteArray, id: String? = null) {
        try {
            session.send(Frame.Binary(true, SocketMessage(event, id, payload.toByteString()).encode()))
        } catch (e: Exception) {
            // The peer is gone; its leave is handled when its read loop ends.
        }
    }
}

/** One meeting's room: its peers, stage requests and chat, answered from what the peers send. */
internal class Meeting {
    val conns = ConcurrentHashMap<String, Conn>()
    val callStats = CopyOnWriteArrayList<JsonObject>()
    private val stageRequests = CopyOnWriteArrayList<String>()
    private val chat = CopyOnWriteArrayList<ChatMessage>()
    private val waitlist = ConcurrentHashMap<String, Peer>()
    private val transcript = CopyOnWriteArrayList<MeetingTranscript>()
    @Volatile
    private var pinned: String? = null

    private val joined: List<Conn> get() = conns.values.filter { it.peer != null }

    private suspend fun broadcast(event: Int, payload: ByteArray, except: Conn? = null) =
        joined.filter { it !== except }.forEach { it.send(event, payload) }

    private suspend fun setStage(peerId: String, stage: StageType) {
        val conn = conns[peerId] ?: return
        conn.peer = conn.peer?.copy(stage_type = stage)
        broadcast(RoomSocketEvent.PEER_STAGE_STATUS_UPDATE.id, PeerStatusUpdate(peerId, stage).encode())
    }

    private suspend fun toHosts(event: Int, payload: ByteArray) =
        joined.filter { it.claims.isHost }.forEach { it.send(event, payload) }

    private suspend fun pushStageRequests() =
        toHosts(RoomSocketEvent.GET_STAGE_REQUESTS.id, GetStageRequestsResponse(stageRequests.map { StageRequest(it) }).encode())

    suspend fun transcribe(peerId: String, sentence: String, partial: Boolean) {
        val conn = conns[peerId] ?: return
        val speaker = TranscriptSpeaker(peerId, conn.claims.participantId, conn.peer?.custom_participant_id.orEmpty(), conn.claims.name)
        val cue = MeetingTranscript(sentence, speaker, partial, System.currentTimeMillis() / 1000)
        if (!partial) transcript.add(cue)
        broadcast(RoomSocketEvent.TRANSCRIPT.id, cue.encode())
    }

    /** startedAt,peerId,participantId,customParticipantId,name,sentence per line. */
    fun transcriptCsv(): String = transcript.joinToString("\n") {
        val speaker = it.speaker!!
        listOf(it.started_at.toString(), speaker.peer_id, speaker.participant_id, speaker.custom_participant_id, speaker.display_name, it.sentence)
            .joinToString(",")
    }

    suspend fun moveTo(peerId: String, targetMeetingId: String) {
        val conn = conns[peerId] ?: return
        conn.send(RoomSocketEvent.SWITCH_MEETING.id, "$targetMeetingId ${conn.claims.tokenFor(targetMeetingId)}".toByteArray())
    }

    suspend fun pin(peerId: String?) {
        pinned = peerId
        broadcast(RoomSocketEvent.PIN_PEER.id, PeerStatusUpdate(peer_id = peerId.orEmpty()).encode())
    }

    suspend fun kickAll() {
        conns.values.forEach { it.send(RoomSocketEvent.KICK_ALL.id, ByteArray(0)) }
    }

    suspend fun leave(conn: Conn) {
        if (!conns.remove(conn.peerId, conn)) return
        if (waitlist.remove(conn.peerId) != null) {
            toHosts(RoomSocketEvent.WAITLIST_PEER_LEFT.id, PeerStatusUpdate(peer_id = conn.peerId).encode())
        }
        if (conn.peer != null) {
            stageRequests.remove(conn.peerId)
            if (pinned == conn.peerId) pinned = null
            broadcast(RoomSocketEvent.PEER_LEFT.id, PeerStatusUpdate(peer_id = conn.peerId).encode())
        }
    }

    private fun visibleTo(message: ChatMessage, userId: String) =
        message.target_user_ids.isEmpty() || message.user_id == userId || userId in message.target_user_ids

    suspend fun handle(conn: Conn, message: SocketMessage) {
        val payload = message.payload?.toByteArray() ?: ByteArray(0)
        suspend fun reply(bytes: ByteArray) = conn.send(message.event, bytes, message.id)
        val userId = conn.claims.participantId
        when (message.event) {
            RoomSocketEvent.JOIN_ROOM.id -> {
                val requested = JoinRoomRequest.ADAPTER.decode(payload).peer ?: Peer(peer_id = conn.peerId)
                val peer = requested.copy(
                    peer_id = conn.peerId,
                    user_id = userId,
                    stage_type = if (conn.claims.canPublish) StageType.STAGE_TYPE_ON_STAGE else StageType.STAGE_TYPE_UNSPECIFIED,
                    flags = PeerFlags(preset_name = conn.claims.preset),
                )
                if (conn.claims.waits) {
                    val waiting = peer.copy(waitlisted = true)
                    waitlist[conn.peerId] = waiting
                    reply(PeerInfoResponse(waiting).encode())
                    toHosts(RoomSocketEvent.WAITLIST_PEER_JOINED.id, RoomPeersInfoResponse(listOf(waiting)).encode())
                    return
                }
                conn.peer = peer
                reply(PeerInfoResponse(peer, pinned).encode())
                broadcast(RoomSocketEvent.PEER_JOINED.id, PeerInfoResponse(peer).encode(), except = conn)
            }
            RoomSocketEvent.GET_WAITLIST.id -> reply(RoomPeersInfoResponse(if (conn.claims.isHost) waitlist.values.toList() else emptyList()).encode())
            RoomSocketEvent.ACCEPT_WAITLIST.id, RoomSocketEvent.REJECT_WAITLIST.id -> if (conn.claims.isHost) {
                GrantStageAccessRequest.ADAPTER.decode(payload).peer_ids.forEach { id ->
                    val waiting = waitlist.remove(id) ?: return@forEach
                    val guest = conns[id] ?: return@forEach
                    guest.send(message.event, ByteArray(0))
                    if (message.event == RoomSocketEvent.ACCEPT_WAITLIST.id) {
                        guest.peer = waiting.copy(waitlisted = false)
                        broadcast(RoomSocketEvent.PEER_JOINED.id, PeerInfoResponse(guest.peer).encode(), except = guest)
                    }
                }
            }
            RoomSocketEvent.GET_ROOM_PEERS_INFO.id, RoomSocketEvent.GET_STAGE_PEERS.id ->
                reply(RoomPeersInfoResponse(joined.mapNotNull { it.peer }).encode())
            RoomSocketEvent.GET_STAGE_REQUESTS.id ->
                reply(GetStageRequestsResponse(stageRequests.map { StageRequest(it) }).encode())
            RoomSocketEvent.REQUEST_STAGE_ACCESS.id -> {
                stageRequests.addIfAbsent(conn.peerId)
                setStage(conn.peerId, StageType.STAGE_TYPE_REQUESTED_STAGE)
                pushStageRequests()
            }
            RoomSocketEvent.CANCEL_STAGE_REQUEST.id -> {
                stageRequests.remove(conn.peerId)
                setStage(conn.peerId, StageType.STAGE_TYPE_UNSPECIFIED)
                pushStageRequests()
            }
            RoomSocketEvent.GRANT_STAGE_REQUEST.id -> if (conn.claims.isHost) {
                GrantStageAccessRequest.ADAPTER.decode(payload).peer_ids.forEach { id ->
                    stageRequests.remove(id)
                    conns[id]?.send(RoomSocketEvent.GRANT_STAGE_REQUEST.id, ByteArray(0))
                    setStage(id, StageType.STAGE_TYPE_APPROVED_STAGE)
                }
                pushStageRequests()
            }
            RoomSocketEvent.DENY_STAGE_REQUEST.id -> if (conn.claims.isHost) {
                DenyStageAccessRequest.ADAPTER.decode(payload).peer_ids.forEach { id ->
                    stageRequests.remove(id)
                    conns[id]?.send(RoomSocketEvent.DENY_STAGE_REQUEST.id, ByteArray(0))
                    setStage(id, StageType.STAGE_TYPE_UNSPECIFIED)
                }
                pushStageRequests()
            }
            RoomSocketEvent.JOIN_STAGE.id -> setStage(conn.peerId, StageType.STAGE_TYPE_ON_STAGE)
            RoomSocketEvent.LEAVE_STAGE.id -> {
                val ids = LeaveStageRequest.ADAPTER.decode(payload).peer_ids
                val own = ids.all { it == conn.peerId }
                if (own || conn.claims.isHost) {
                    ids.mapNotNull { id -> conns[id] }.forEach { setStage(it.peerId, StageType.STAGE_TYPE_UNSPECIFIED) }
                }
            }
            RoomSocketEvent.KICK_PEER.id -> if (conn.claims.isHost) {
                conns[PeerStatusUpdate.ADAPTER.decode(payload).peer_id]?.send(RoomSocketEvent.KICK.id, ByteArray(0))
            }
            RoomSocketEvent.KICK_ALL.id -> if (conn.claims.isHost) kickAll()
            RoomSocketEvent.HOST_MUTE_AUDIO.id, RoomSocketEvent.HOST_MUTE_VIDEO.id -> if (conn.claims.isHost) {
                conns[PeerStatusUpdate.ADAPTER.decode(payload).peer_id]?.send(message.event, payload)
            }
            RoomSocketEvent.PEER_AUDIO_MUTED.id, RoomSocketEvent.PEER_AUDIO_UNMUTED.id,
            RoomSocketEvent.BROADCAST_MESSAGE.id, RoomSocketEvent.STORE_UPDATE.id ->
                broadcast(message.event, payload, except = conn)
            ChatSocketEvent.SEND.id -> {
                val request = SendChatMessageRequest.ADAPTER.decode(payload)
                val targets = request.peer_ids.mapNotNull { conns[it]?.claims?.participantId }
                val chatMessage = ChatMessage(
                    chat_id = UUID.randomUUID().toString(),
                    user_id = userId,
                    display_name = conn.claims.name,
                    payload_type = request.payload_type,
                    payload = request.payload,
                    target_user_ids = targets,
                    created_at = System.currentTimeMillis() / 1000,
                )
                chat.add(chatMessage)
                val push = ChatMessagesResponse(listOf(chatMessage)).encode()
                joined.filter { visibleTo(chatMessage, it.claims.participantId) }
                    .forEach { it.send(ChatSocketEvent.NEW_MESSAGE.id, push) }
            }
            ChatSocketEvent.GET_MESSAGES.id ->
                reply(ChatMessagesResponse(chat.filter { visibleTo(it, userId) }).encode())
            ChatSocketEvent.EDIT.id -> {
                val request = EditChatMessageRequest.ADAPTER.decode(payload)
                val edited = updateChat(request.chat_id, userId) { it.copy(payload_type = request.payload_type, payload = request.payload) }
                reply(ChatMessagesResponse(listOfNotNull(edited)).encode())
                if (edited != null) broadcast(ChatSocketEvent.EDIT.id, ChatMessagesResponse(listOf(edited)).encode(), except = conn)
            }
            ChatSocketEvent.PIN.id -> {
                val request = ChatIdRequest.ADAPTER.decode(payload)
                val pinned = updateChat(request.chat_id, null) { it.copy(pinned = request.pin) }
                reply(ChatMessagesResponse(listOfNotNull(pinned)).encode())
                if (pinned != null) broadcast(ChatSocketEvent.PIN.id, ChatMessagesResponse(listOf(pinned)).encode(), except = conn)
            }
            ChatSocketEvent.DELETE.id -> {
                val request = ChatIdRequest.ADAPTER.decode(payload)
                val deleted = chat.firstOrNull { it.chat_id == request.chat_id && it.user_id == userId }
                if (deleted != null) chat.remove(deleted)
                reply(ChatMessagesResponse(listOfNotNull(deleted)).encode())
                if (deleted != null) broadcast(ChatSocketEvent.DELETE.id, ChatMessagesResponse(listOf(deleted)).encode(), except = conn)
            }
            ChatSocketEvent.GET_PAGINATED.id -> {
                val request = GetPaginatedChatMessageRequest.ADAPTER.decode(payload)
                val seconds = request.time_stamp / 1000
                val matching = chat.filter { visibleTo(it, userId) }
                    .filter { request.filters?.userId?.let { other -> it.user_id == other || other in it.target_user_ids } ?: it.target_user_ids.isEmpty() }
                    .filter { request.filters?.pinned != true || it.pinned }
                    .filter { if (request.reversed) it.created_at <= seconds else it.created_at >= seconds }
                    .let { if (request.reversed) it.reversed() else it }
                val page = matching.drop(request.offset).take(request.size)
                reply(ChatMessagesResponse(page, next = matching.size > request.offset + page.size).encode())
            }
            else -> if (message.id != null) reply(ByteArray(0))
        }
    }

    private fun updateChat(chatId: String, senderId: String?, change: (ChatMessage) -> ChatMessage): ChatMessage? {
        val index = chat.indexOfFirst { it.chat_id == chatId && (senderId == null || it.user_id == senderId) }
        if (index < 0) return null
        return change(chat[index]).also { chat[index] = it }
    }
}
