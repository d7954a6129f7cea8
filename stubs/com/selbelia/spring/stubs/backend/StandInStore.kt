// Stand-in for the Spring backend server's storage: users, sessions and content kept in memory.
package com.selbelia.spring.stubs.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class User(val id: String, var nickname: String, var uniqueId: String, balance: Long) {
    val createdAt: Instant = Instant.now()
    var identifier: String? = null
    var passwordHash: String? = null
    var googleSub: String? = null
    var usernameSet = false
    var bio: String? = null
    var country = "ID"
    var gender: String? = null
    var birthday: String? = null
    var avatarUrl: String? = null
    var isAdmin = false
    var available = balance
    var exchangeable = 0L
    val fcmTokens = mutableSetOf<String>()
    var settings = mapOf<String, JsonObject>()
    var voiceAssetId: String? = null
    var voiceUpdatedAt: Instant? = null
    val voiceVotes = linkedMapOf<String, String>()
}

internal class Session(val id: String, val userId: String, var refreshToken: String, var refreshExpiresAt: Instant)
internal class AccessToken(val sessionId: String, val userId: String, val expiresAt: Instant)

internal class Cast(
    val id: String, val authorId: String, val title: String, val audioAssetId: String,
    val durationSeconds: Int, val coverUrl: String?, val tags: List<String>,
) {
    val createdAt: Instant = Instant.now()
    val likes = mutableSetOf<String>()
    val saves = mutableSetOf<String>()
    var playCount = 0L
    var giftCount = 0L
    val replies = mutableListOf<Reply>()
}

internal class Reply(val id: String, val parentId: String, val authorId: String, val text: String) {
    val createdAt: Instant = Instant.now()
}

internal class Talk(val id: String, val authorId: String) {
    val createdAt: Instant = Instant.now()
    var title: String? = null
    var text = ""
    var isPrivate = false
    var coverUrl: String? = null
    var backgroundColor: String? = null
    var textSizeSp: Int? = null
    var textColorHex: Long? = null
    val likes = mutableSetOf<String>()
    var visitCount = 0L
    val comments = mutableListOf<Reply>()
    val voiceReplies = mutableListOf<VoiceReply>()
}

internal class VoiceReply(val id: String, val talkId: String, val authorId: String, val audioAssetId: String, val caption: String?) {
    val createdAt: Instant = Instant.now()
}

internal class FanPost(val id: String, val ownerId: String, val authorId: String, val text: String, val mentionLabel: String?, val isPrivate: Boolean) {
    val createdAt: Instant = Instant.now()
}

internal class AudioAsset(val id: String, val ownerId: String, val purpose: String, val sizeBytes: Long, val contentType: String) {
    val uploadToken = token()
    var bytes: ByteArray? = null
    var ready = false
}

internal class Image(val id: String, val ownerId: String, val contentType: String, val bytes: ByteArray)

internal class Notification(
    val id: String, val userId: String, val kind: String, val title: String, val body: String,
    val actorId: String?, val targetType: String?, val targetId: String?,
) {
    val createdAt: Instant = Instant.now()
    var isRead = false
}

internal class Member(val userId: String, var sessionId: String, var role: String) {
    val joinedAt: Instant = Instant.now()
    var lastSeen: Instant = Instant.now()
}

internal class LiveMessage(val id: String, val senderId: String, val senderRole: String, val kind: String, val text: String) {
    val createdAt: Instant = Instant.now()
}

internal class Room(
    val id: String, val hostId: String, val title: String, val greeting: String, val keyword: String,
    val fanOnly: Boolean, val invitedFanIds: List<String>, val saveRecording: Boolean, val publishProtocol: String,
) {
    val createdAt: Instant = Instant.now()
    var endedAt: Instant? = null
    var coverUrl: String? = null
    var chatFrozen = false
    val likes = mutableSetOf<String>()
    var bonusLikes = 0
    var spoonCount = 0L
    val members = linkedMapOf<String, Member>()
    val managers = mutableSetOf<String>()
    val kicked = mutableSetOf<String>()
    val messages = mutableListOf<LiveMessage>()
    val giftImages = mutableMapOf<String, Image>()
    val meetingId: String = UUID.randomUUID().toString()
    val joinToken = token()
    val likeCount get() = likes.size + bonusLikes
}

internal class Recording(val roomId: String, val ownerId: String, val title: String, val bytes: ByteArray) {
    val createdAt: Instant = Instant.now()
    val expiresAt: Instant = createdAt.plus(1, ChronoUnit.HOURS)
    val downloadToken = token()
}

internal class Announcement(val id: String, var fields: JsonObject) {
    val createdAt: Instant = Instant.now()
    var updatedAt: Instant = createdAt
}

/** A gift or a play, kept with its time for the weekly rankings and the monthly DJ choice. */
internal class Ledger(val kind: String, val actorId: String, val receiverId: String, val subjectId: String, val amount: Long) {
    val at: Instant = Instant.now()
}

/** A live socket connection: the events queued for it, and whom it belongs to. */
internal class SocketClient(val roomId: String, val userId: String) {
    val outbox = Channel<String>(Channel.UNLIMITED)
}

private val random = SecureRandom()
internal fun token(): String = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
internal fun newId(): String = UUID.randomUUID().toString()
internal fun isUuid(value: String) = runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Everything the stand-in knows; every handler runs while holding this object's lock. */
internal class Store(val settings: SpringStandInBackend.Settings) {
    val users = linkedMapOf<String, User>()
    val sessions = mutableMapOf<String, Session>()
    val accessTokens = mutableMapOf<String, AccessToken>()
    val refreshTokens = mutableMapOf<String, String>()
    val follows = mutableSetOf<Pair<String, String>>()
    val blocks = mutableSetOf<Pair<String, String>>()
    val casts = linkedMapOf<String, Cast>()
    val talks = linkedMapOf<String, Talk>()
    val fanBoards = mutableMapOf<String, MutableList<FanPost>>()
    val audio = mutableMapOf<String, AudioAsset>()
    val playbackTokens = mutableMapOf<String, Pair<String, Instant>>()
    val images = mutableMapOf<String, Image>()
    val notifications = mutableListOf<Notification>()
    val rooms = linkedMapOf<String, Room>()
    val signalTokens = mutableMapOf<String, Triple<String, String, Instant>>()
    val sockets = mutableListOf<SocketClient>()
    val recordings = linkedMapOf<String, Recording>()
    val announcements = linkedMapOf<String, Announcement>()
    val ledger = mutableListOf<Ledger>()
    val idempotent = mutableMapOf<String, JsonElement>()

    fun authenticate(header: String?): User {
        val bearer = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: unauthorized("Sign-in required")
        val access = accessTokens[bearer] ?: unauthorized("Unknown access token")
        if (access.expiresAt.isBefore(Instant.now())) {
            accessTokens.remove(bearer)
            unauthorized("Access token expired")
        }
        return users[access.userId] ?: unauthorized("Unknown user")
    }

    /** Opens a session or rotates its refresh token, and answers as ApiAuthResponse. */
    fun issueTokens(user: User, existing: Session? = null): JsonObject {
        val session = existing ?: Session(newId(), user.id, "", Instant.now()).also { sessions[it.id] = it }
        refreshTokens.remove(session.refreshToken)
        session.refreshToken = token()
        session.refreshExpiresAt = Instant.now().plusSeconds(settings.refreshTokenTtlSeconds)
        refreshTokens[session.refreshToken] = session.id
        val access = token()
        accessTokens[access] = AccessToken(session.id, user.id, Instant.now().plusSeconds(settings.accessTokenTtlSeconds))
        return obj(
            "access_token" to access,
            "refresh_token" to session.refreshToken,
            "token_type" to "Bearer",
            "expires_in" to settings.accessTokenTtlSeconds,
            "user" to userJson(user),
        )
    }

    fun newUser(nickname: String, identifier: String?): User {
        var uniqueId: String
        do uniqueId = "user" + (10_000_000 + random.nextInt(90_000_000)) while (users.values.any { it.uniqueId == uniqueId })
        return User(newId(), nickname, uniqueId, settings.startingBalance).also {
            it.identifier = identifier
            it.isAdmin = identifier != null && identifier in settings.adminIdentifiers
            users[it.id] = it
        }
    }

    fun user(id: String): User = users[id] ?: notFound("User not found")
    fun isBlocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
    fun followerCount(id: String) = follows.count { it.second == id }.toLong()
    fun followingCount(id: String) = follows.count { it.first == id }.toLong()

    fun userJson(u: User) = obj(
        "id" to u.id, "nickname" to u.nickname, "bio" to u.bio, "unique_id" to u.uniqueId,
        "username_set" to u.usernameSet, "country" to u.country,
        u.gender?.let { "gender" to it }, u.birthday?.let { "birthday" to it },
        "avatar_url" to u.avatarUrl, "is_admin" to u.isAdmin, "is_dj_choice" to isDjChoice(u.id),
        "follower_count" to followerCount(u.id), "following_count" to followingCount(u.id),
    )

    fun publicUserJson(u: User, viewerId: String) = obj(
        "id" to u.id, "nickname" to u.nickname, "unique_id" to u.uniqueId, "bio" to u.bio, "country" to u.country,
        "avatar_url" to u.avatarUrl, "is_dj_choice" to isDjChoice(u.id), "created_at" to u.createdAt.toString(),
        "follower_count" to followerCount(u.id), "following_count" to followingCount(u.id),
        "is_following" to ((viewerId to u.id) in follows),
    )

    fun notify(userId: String, actor: User?, kind: String, title: String, body: String, targetType: String?, targetId: String?) {
        if (actor?.id == userId || (actor != null && isBlocked(actor.id, userId))) return
        notifications += Notification(newId(), userId, kind, title, body, actor?.id, targetType, targetId)
    }

    fun notificationJson(n: Notification) = users[n.actorId].let { actor ->
        obj(
            "id" to n.id, "kind" to n.kind, "title" to n.title, "body" to n.body,
            "actor_id" to n.actorId, "actor_name" to actor?.nickname, "actor_avatar_url" to actor?.avatarUrl,
            "created_at" to n.createdAt.toString(), "is_read" to n.isRead,
            "target_type" to n.targetType, "target_id" to n.targetId,
        )
    }

    /** Replays the first answer given for an idempotency key, so a retried call changes nothing twice. */
    fun once(userId: String, scope: String, key: String, action: () -> JsonElement): JsonElement =
        idempotent["$userId|$scope|$key"] ?: action().also { idempotent["$userId|$scope|$key"] = it }

    fun storeImage(ctx: Ctx, owner: User): Image {
        val type = ctx.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        if (!type.startsWith("image/")) bad("An image body is required")
        if (ctx.body.isEmpty() || ctx.body.size > 10 * 1024 * 1024) bad("The image must hold 1 byte to 10 MiB")
        return Image(newId(), owner.id, type, ctx.body).also { images[it.id] = it }
    }

    fun imageUrl(ctx: Ctx, image: Image) = "${ctx.baseUrl}v1/media/images/${image.id}"

    fun readyAudio(owner: User, assetId: String): AudioAsset =
        audio[assetId]?.takeIf { it.ownerId == owner.id && it.ready } ?: bad("audio_asset_id is not a completed upload of yours")

    /** The month's DJ choice is the host who received the most live gifts that month. */
    fun djChoices(): List<Pair<String, String>> = ledger.filter { it.kind == "live_gift" }
        .groupBy { it.at.toString().take(7) }.toSortedMap(reverseOrder())
        .map { (month, gifts) -> month to gifts.groupBy { it.receiverId }.maxBy { (_, g) -> g.sumOf { it.amount } }.key }

    fun isDjChoice(userId: String) = djChoices().firstOrNull()?.let { it.first == Instant.now().toString().take(7) && it.second == userId } == true

    fun activeRoom(id: String): Room = rooms[id]?.takeIf { it.endedAt == null } ?: notFound("Live room not found or ended")

    fun roomRole(room: Room, userId: String) = when (userId) {
        room.hostId -> "host"
        in room.managers -> "manager"
        else -> "listener"
    }

    fun canModerate(room: Room, userId: String) = userId == room.hostId || userId in room.managers

    /** Queues one ApiLiveEvent for every socket in the room. */
    fun broadcast(room: Room, kind: String, senderId: String, id: String = newId(), vararg extra: Pair<String, Any?>) {
        val event = obj("id" to id, "kind" to kind, "sender_id" to senderId, *extra).toString()
        sockets.filter { it.roomId == room.id }.forEach { it.outbox.trySend(event) }
    }

    fun closeSockets(roomId: String, userId: String? = null) {
        sockets.filter { it.roomId == roomId && (userId == null || it.userId == userId) }.forEach { it.outbox.close() }
    }
}
