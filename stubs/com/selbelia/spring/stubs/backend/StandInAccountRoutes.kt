// Stand-in for the Spring backend server: accounts, people, notifications, wallet, rankings, admin and media endpoints.
package com.selbelia.spring.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

private val USERNAME = Regex("[A-Za-z0-9._]{3,15}")
private const val MAX_AUDIO_BYTES = 100L * 1024 * 1024

internal fun Store.accountRoutes(r: Route) {
    on(r, Get, "/health") { obj("status" to "ok", "service" to "spring-backend", "timestamp" to Instant.now().toString()) }

    // Sign-in: each way answers with a fresh session; refresh tokens rotate on every use.
    on(r, Post, "/v1/auth/register") {
        val identifier = str("identifier").trim().lowercase().ifEmpty { bad("identifier is required") }
        val password = str("password")
        val nickname = str("nickname").trim()
        if (password.length < 6) bad("The password must have at least 6 characters")
        if (nickname.isEmpty() || nickname.length > 30) bad("The nickname must have 1 to 30 characters")
        if (!bool("terms_accepted", false)) bad("The terms must be accepted")
        if (users.values.any { it.identifier == identifier }) conflict("This account already exists")
        val user = newUser(nickname, identifier).also { it.passwordHash = sha256("${it.id}:$password") }
        issueTokens(user)
    }
    on(r, Post, "/v1/auth/login") {
        val identifier = str("identifier").trim().lowercase()
        val password = str("password")
        val user = users.values.firstOrNull { it.identifier == identifier || it.uniqueId.equals(identifier, true) && it.usernameSet }
        if (user?.passwordHash == null || user.passwordHash != sha256("${user.id}:$password")) {
            throw ApiError(HttpStatusCode.Unauthorized, "invalid_credentials", "Wrong identifier or password")
        }
        issueTokens(user)
    }
    on(r, Post, "/v1/auth/google") {
        // This stub only splits the token on dots and Base64-decodes the middle part as JSON
        // claims, without checking the signature against Google's public keys or the "iss" issuer
        // claim, unlike Google's ID token verification, which rejects tokens that fail either
        // check; here "aud" is compared only when a client id is configured, while Google's
        // verification always requires the audience to match.
        val claims = runCatching {
            val parts = str("id_token").split('.')
            require(parts.size == 3)
            standInJson.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        }.getOrElse { throw ApiError(HttpStatusCode.Unauthorized, "invalid_token", "The Google ID token is malformed") }
        fun claim(name: String) = (claims[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val sub = claim("sub") ?: unauthorized("The Google ID token has no subject")
        val email = claim("email")?.lowercase() ?: unauthorized("The Google ID token has no e-mail")
        if ((claims["exp"] as? JsonPrimitive)?.longOrNull?.let { it < Instant.now().epochSecond } == true) unauthorized("The Google ID token expired")
        settings.googleClientId?.let { if (claim("aud") != it) unauthorized("The Google ID token is for another client") }
        val user = users.values.firstOrNull { it.googleSub == sub }
            ?: users.values.firstOrNull { it.identifier == email }?.also { it.googleSub = sub }
            ?: newUser(claim("name") ?: email.substringBefore('@'), email).also { it.googleSub = sub }
        issueTokens(user)
    }
    on(r, Post, "/v1/auth/refresh") {
        val refresh = str("refresh_token")
        val session = refreshTokens[refresh]?.let(sessions::get)
            ?.takeIf { it.refreshExpiresAt.isAfter(Instant.now()) } ?: unauthorized("Unknown or expired refresh token")
        issueTokens(user(session.userId), session)
    }
    on(r, Post, "/v1/auth/sessions/revoke") {
        user
        val session = sessions.remove(accessTokens.getValue(header("Authorization")!!.substring(7).trim()).sessionId)
        if (session != null) {
            refreshTokens.remove(session.refreshToken)
            accessTokens.values.removeAll { it.sessionId == session.id }
        }
        obj("id" to session?.id, "status" to "revoked")
    }

    // Profiles.
    on(r, Get, "/v1/users/me") { userJson(user) }
    on(r, Put, "/v1/users/me/username") {
        val username = str("username").trim()
        if (!USERNAME.matches(username)) bad("A username has 3 to 15 letters, digits, '.' or '_'")
        if (user.usernameSet) conflict("The username is already set")
        if (users.values.any { it.uniqueId.equals(username, ignoreCase = true) }) conflict("This username is taken")
        user.uniqueId = username
        user.usernameSet = true
        userJson(user)
    }
    on(r, Patch, "/v1/users/me") {
        val me = user
        listOfNotNull(
            update(has("nickname"), { optStr("nickname")?.trim()?.takeIf { it.length in 1..30 } ?: bad("The nickname must have 1 to 30 characters") }) { me.nickname = it },
            update(has("bio"), { optStr("bio")?.also { if (it.length > 300) bad("The bio is too long") } }) { me.bio = it },
            update(has("country"), { optStr("country")?.takeIf { it.isNotBlank() } ?: bad("country must not be empty") }) { me.country = it },
            update(has("gender"), { optStr("gender") }) { me.gender = it },
            update(has("birthday"), { optStr("birthday") }) { me.birthday = it },
            update(has("avatar_url"), {
                optStr("avatar_url")?.also { if (!it.startsWith("https://") && !it.startsWith("http://")) bad("avatar_url must be an http(s) URL") }
            }) { me.avatarUrl = it },
        ).forEach { it() }
        userJson(me)
    }
    on(r, Put, "/v1/users/me/avatar") {
        user.avatarUrl = imageUrl(this, storeImage(this, user))
        userJson(user)
    }
    on(r, Get, "/v1/users/search") {
        val query = q("q").orEmpty().trim().lowercase()
        if (query.length < 2) bad("The query must have at least 2 characters")
        val me = user
        val found = users.values.filter {
            it.id != me.id && !isBlocked(me.id, it.id) &&
                (it.nickname.lowercase().contains(query) || it.uniqueId.lowercase().contains(query))
        }
        page(found, 50) { publicUserJson(it, me.id) }
    }
    on(r, Get, "/v1/users/{userId}/followers") {
        val target = user(p("userId"))
        page(follows.filter { it.second == target.id }.map { user(it.first) }, 50) { publicUserJson(it, user.id) }
    }
    on(r, Get, "/v1/users/{userId}/following") {
        val target = user(p("userId"))
        page(follows.filter { it.first == target.id }.map { user(it.second) }, 50) { publicUserJson(it, user.id) }
    }
    on(r, Get, "/v1/users/{userId}") {
        val target = user(p("userId"))
        if (isBlocked(user.id, target.id)) notFound("User not found")
        publicUserJson(target, user.id)
    }
    on(r, Get, "/v1/users/{userId}/voice-profile") {
        user
        val target = user(p("userId"))
        val assetId = target.voiceAssetId ?: notFound("No voice profile")
        obj("user_id" to target.id, "audio_asset_id" to assetId, "updated_at" to target.voiceUpdatedAt.toString())
    }
    on(r, Put, "/v1/users/me/voice-profile") {
        val asset = readyAudio(user, str("audio_asset_id"))
        user.voiceAssetId = asset.id
        user.voiceUpdatedAt = Instant.now()
        obj("user_id" to user.id, "audio_asset_id" to asset.id, "updated_at" to user.voiceUpdatedAt.toString())
    }
    fun Ctx.voteSummary(target: User) = obj(
        "user_id" to target.id, "total_votes" to target.voiceVotes.size.toLong(), "my_vote" to target.voiceVotes[user.id],
        "characters" to target.voiceVotes.values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { obj("character" to it.key, "votes" to it.value.toLong()) },
    )
    on(r, Get, "/v1/users/{userId}/voice-character-votes") { voteSummary(user(p("userId")).also { user }) }
    on(r, Put, "/v1/users/{userId}/voice-character-votes") {
        val target = user(p("userId"))
        val character = str("character").trim().takeIf { it.length in 1..40 } ?: bad("character must have 1 to 40 characters")
        target.voiceVotes[user.id] = character
        voteSummary(target)
    }

    // Follows and blocks.
    on(r, Post, "/v1/social/follows/{userId}") {
        val target = user(p("userId"))
        if (target.id == user.id) bad("You cannot follow yourself")
        if (isBlocked(user.id, target.id)) forbidden("This user is blocked")
        if (follows.add(user.id to target.id)) {
            notify(target.id, user, "new_follower", "New follower", "${user.nickname} followed you", "profile", user.id)
        }
        obj("id" to target.id, "status" to "following")
    }
    on(r, Delete, "/v1/social/follows/{userId}") {
        follows.remove(user.id to user(p("userId")).id)
        obj("id" to p("userId"), "status" to "not_following")
    }
    on(r, Post, "/v1/social/blocks/{userId}") {
        val target = user(p("userId"))
        if (target.id == user.id) bad("You cannot block yourself")
        blocks.add(user.id to target.id)
        follows.remove(user.id to target.id)
        follows.remove(target.id to user.id)
        obj("id" to target.id, "status" to "blocked")
    }
    on(r, Delete, "/v1/social/blocks/{userId}") {
        blocks.remove(user.id to user(p("userId")).id)
        obj("id" to p("userId"), "status" to "unblocked")
    }

    // Notifications and push tokens.
    fun Ctx.mine() = notifications.filter { it.userId == user.id }.asReversed()
    on(r, Get, "/v1/notifications") { page(mine(), 100) { notificationJson(it) } }
    on(r, Get, "/v1/notifications/unread-count") { obj("unread_count" to mine().count { !it.isRead }.toLong()) }
    on(r, Put, "/v1/notifications/read-all") {
        val unread = mine().filter { !it.isRead }.onEach { it.isRead = true }
        obj("status" to "ok", "updated_count" to unread.size.toLong())
    }
    on(r, Put, "/v1/notifications/{notificationId}/read") {
        val n = mine().firstOrNull { it.id == p("notificationId") } ?: notFound("Notification not found")
        obj("status" to "ok", "updated_count" to (if (n.isRead) 0L else 1L).also { n.isRead = true })
    }
    on(r, Put, "/v1/notifications/fcm-token") {
        val token = str("token").takeIf { it.isNotBlank() } ?: bad("token is required")
        users.values.forEach { it.fcmTokens.remove(token) }
        user.fcmTokens += token
        obj("status" to "registered")
    }
    on(r, Delete, "/v1/notifications/fcm-token") {
        obj("status" to if (user.fcmTokens.remove(str("token"))) "removed" else "not_found")
    }
    on(r, Post, "/v1/settings") {
        val alarm = optObj("alarm_settings")
        val playback = optObj("playback_settings")
        if (alarm == null && playback == null) bad("alarm_settings or playback_settings is required")
        user.settings = user.settings + listOfNotNull(alarm?.let { "alarm_settings" to it }, playback?.let { "playback_settings" to it })
        obj("id" to user.id, "status" to "saved")
    }

    // Wallet, gifts, rankings.
    on(r, Get, "/v1/wallet") {
        obj("available_balance" to user.available, "exchangeable_balance" to user.exchangeable, "currency" to "SP")
    }
    on(r, Post, "/v1/wallet/gifts") {
        val me = user
        once(me.id, "gift", str("idempotency_key")) { sendGift(this, me) }
    }
    on(r, Get, "/v1/ranking/weekly") {
        user
        val week = ledger.filter { it.at.isAfter(Instant.now().minusSeconds(7L * 24 * 3600)) }
        fun people(kind: String, by: (Ledger) -> String, unit: String) = week.filter { it.kind.endsWith(kind) }.groupBy(by)
            .map { (id, rows) -> user(id) to rows.sumOf { it.amount } }.sortedByDescending { it.second }.take(10)
            .map { (u, score) -> obj("user_id" to u.id, "name" to u.nickname, "subtitle" to "@${u.uniqueId}", "image_url" to u.avatarUrl, "score" to score, "score_unit" to unit) }
        val topCasts = week.filter { it.kind == "cast_play" && it.subjectId in casts }.groupBy { it.subjectId }
            .map { (id, rows) -> casts.getValue(id) to rows.sumOf { it.amount } }.sortedByDescending { it.second }.take(10)
            .map { (c, score) -> obj("user_id" to c.authorId, "name" to c.title, "subtitle" to user(c.authorId).nickname, "image_url" to c.coverUrl, "score" to score, "score_unit" to "plays") }
        obj(
            "period_days" to 7,
            "top_djs" to people("live_gift", Ledger::receiverId, "SP"),
            "top_casts" to topCasts,
            "top_spenders" to people("gift", Ledger::actorId, "SP"),
        )
    }
    on(r, Get, "/v1/dj-choice/months") {
        user
        val currentMonth = Instant.now().toString().take(7)
        obj("items" to djChoices().map { (month, userId) ->
            val dj = user(userId)
            obj(
                "month_start" to "$month-01", "user_id" to dj.id, "nickname" to dj.nickname, "unique_id" to dj.uniqueId,
                "avatar_url" to dj.avatarUrl, "intro" to (dj.bio ?: ""), "is_current" to (month == currentMonth),
                "live_room_id" to rooms.values.firstOrNull { it.hostId == dj.id && it.endedAt == null }?.id,
            )
        })
    }

    // Home announcements: admins write them, everyone reads the published ones in their time window.
    fun Ctx.announcementJson(a: Announcement) = JsonObject(
        mapOf("id" to json(a.id)) + a.fields + mapOf(
            "cover_url" to json(images[a.fields["cover_key"].let { (it as? JsonPrimitive)?.contentOrNull }]?.let { imageUrl(this, it) }),
            "created_at" to json(a.createdAt.toString()), "updated_at" to json(a.updatedAt.toString()),
        )
    )
    fun Ctx.admin(): User = user.takeIf { it.isAdmin } ?: forbidden("Administrators only")
    fun Ctx.announcementFields(): JsonObject {
        listOf("eyebrow_en", "eyebrow_id", "title_en", "title_id", "body_en", "body_id", "cover_key").forEach { str(it) }
        listOf("starts_at", "ends_at").forEach { key -> optStr(key)?.let { runCatching { Instant.parse(it) }.getOrElse { bad("$key must be an ISO-8601 instant") } } }
        bool("is_published", false)
        if (!has("is_published")) bad("is_published is required")
        val keys = listOf("eyebrow_en", "eyebrow_id", "title_en", "title_id", "body_en", "body_id", "cover_key", "link_url", "starts_at", "ends_at", "is_published")
        return JsonObject(keys.associateWith { json[it] ?: json(null) })
    }
    on(r, Get, "/v1/admin/announcements") { admin(); json(announcements.values.reversed().map { announcementJson(it) }) }
    on(r, Post, "/v1/admin/announcements") {
        admin()
        announcementJson(Announcement(newId(), announcementFields()).also { announcements[it.id] = it })
    }
    on(r, Put, "/v1/admin/announcements/{announcementId}") {
        admin()
        val a = announcements[p("announcementId")] ?: notFound("Announcement not found")
        a.fields = announcementFields()
        a.updatedAt = Instant.now()
        announcementJson(a)
    }
    on(r, Delete, "/v1/admin/announcements/{announcementId}") {
        admin()
        announcements.remove(p("announcementId")) ?: notFound("Announcement not found")
        obj("id" to p("announcementId"), "status" to "deleted")
    }
    on(r, Get, "/v1/announcements") {
        val now = Instant.now()
        fun time(a: Announcement, key: String) = (a.fields[key] as? JsonPrimitive)?.contentOrNull?.let(Instant::parse)
        json(announcements.values.reversed().filter { a ->
            (a.fields["is_published"] as? JsonPrimitive)?.content == "true" &&
                time(a, "starts_at")?.isAfter(now) != true && time(a, "ends_at")?.isBefore(now) != true
        }.map { announcementJson(it) })
    }

    // Audio: reserve, PUT the bytes to upload_url, complete, then play by a signed anonymous URL.
    on(r, Post, "/v1/media/audio/uploads") {
        val purpose = str("purpose").takeIf { it.isNotBlank() } ?: bad("purpose is required")
        val size = long("size_bytes")
        if (size !in 1..MAX_AUDIO_BYTES) throw ApiError(HttpStatusCode.PayloadTooLarge, "too_large", "An audio file holds 1 byte to 100 MiB")
        val type = (optStr("content_type") ?: "audio/mp4").lowercase()
        if (!type.startsWith("audio/")) bad("content_type must be an audio type")
        val asset = AudioAsset(newId(), user.id, purpose, size, type).also { audio[it.id] = it }
        obj(
            "asset_id" to asset.id, "upload_url" to "${baseUrl}v1/media/audio/${asset.id}/upload?token=${asset.uploadToken}",
            "content_type" to type, "expires_in" to 3600L,
        )
    }
    on(r, Post, "/v1/media/audio/{assetId}/complete") {
        val asset = audio[p("assetId")]?.takeIf { it.ownerId == user.id } ?: notFound("Audio asset not found")
        if (asset.bytes == null) conflict("The audio bytes have not been uploaded")
        asset.ready = true
        obj("asset_id" to asset.id, "status" to "ready", "content_type" to asset.contentType, "size_bytes" to asset.sizeBytes)
    }
    on(r, Get, "/v1/media/audio/{assetId}/playback") {
        user
        val asset = audio[p("assetId")] ?: notFound("Audio asset not found")
        if (!asset.ready) conflict("The audio upload is not complete")
        val signed = token().also { playbackTokens[it] = asset.id to Instant.now().plusSeconds(3600) }
        obj("playback_url" to "${baseUrl}media/audio/${asset.id}?token=$signed", "expires_in" to 3600L)
    }
    r.put("/v1/media/audio/{assetId}/upload") {
        val bytes = call.receive<ByteArray>()
        val error = synchronized(this@accountRoutes) {
            val asset = audio[call.parameters["assetId"]]?.takeIf { it.uploadToken == call.request.queryParameters["token"] }
            val type = call.request.headers["Content-Type"]?.substringBefore(';')?.trim()?.lowercase()
            when {
                asset == null -> HttpStatusCode.NotFound to "Unknown upload"
                asset.ready -> HttpStatusCode.Conflict to "conflict: The upload is already complete"
                type != null && type != asset.contentType -> HttpStatusCode.BadRequest to "Content-Type must be ${asset.contentType}"
                bytes.size.toLong() != asset.sizeBytes -> HttpStatusCode.BadRequest to "Expected ${asset.sizeBytes} bytes, got ${bytes.size}"
                else -> null.also { asset.bytes = bytes }
            }
        }
        if (error == null) call.respondText("{}", ContentType.Application.Json)
        else call.respondText(errorJson(if (error.first == HttpStatusCode.Conflict) "conflict" else "bad_request", error.second).toString(), ContentType.Application.Json, error.first)
    }
    r.get("/media/audio/{assetId}") {
        val asset = synchronized(this@accountRoutes) {
            playbackTokens[call.request.queryParameters["token"]]
                ?.takeIf { it.first == call.parameters["assetId"] && it.second.isAfter(Instant.now()) }
                ?.let { audio[it.first] }
        }
        val bytes = asset?.bytes ?: return@get call.respondText(errorJson("not_found", "Unknown or expired playback URL").toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
        call.respondRange(bytes, asset.contentType)
    }
    r.get("/v1/media/images/{imageId}") {
        val image = synchronized(this@accountRoutes) { images[call.parameters["imageId"]] }
            ?: return@get call.respondText(errorJson("not_found", "Image not found").toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
        call.respondBytes(image.bytes, ContentType.parse(image.contentType))
    }
}

/** Answers with the whole file, or with the one byte range the Range header asks for. */
internal suspend fun ApplicationCall.respondRange(bytes: ByteArray, contentType: String) {
    response.header(HttpHeaders.AcceptRanges, "bytes")
    val range = request.headers[HttpHeaders.Range]?.removePrefix("bytes=")?.split('-')
    val start = range?.getOrNull(0)?.toLongOrNull()
    if (range == null || start == null || start >= bytes.size) return respondBytes(bytes, ContentType.parse(contentType))
    val end = (range.getOrNull(1)?.toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
    response.header(HttpHeaders.ContentRange, "bytes $start-$end/${bytes.size}")
    respondBytes(bytes.copyOfRange(start.toInt(), end.toInt() + 1), ContentType.parse(contentType), HttpStatusCode.PartialContent)
}

/** Moves the amount from the sender's available balance to the receiver's exchangeable one. */
private fun Store.sendGift(ctx: Ctx, me: User): JsonObject = with(ctx) {
    val amount = long("amount").takeIf { it in 1..Int.MAX_VALUE } ?: bad("amount must be positive")
    val targetId = str("target_id")
    val giftId = optStr("gift_id")
    val eventId = optStr("event_id") ?: newId()
    val (receiverId, room) = when (str("target_type")) {
        "live" -> activeRoom(targetId).let { it.hostId to it }
        "cast" -> (casts[targetId] ?: notFound("Cast not found")).let { it.authorId to null }
        else -> bad("target_type must be live or cast")
    }
    if (receiverId == me.id) bad("You cannot send a gift to yourself")
    if (isBlocked(me.id, receiverId)) forbidden("This user is blocked")
    val image = optStr("gift_image_key")?.let { key ->
        room?.giftImages?.get(key)?.takeIf { it.ownerId == me.id } ?: bad("gift_image_key is not an image uploaded for this room")
    }
    optLong("gift_image_size_bytes")?.let { if (image == null || it != image.bytes.size.toLong()) bad("gift_image_size_bytes does not match the image") }
    if (me.available < amount) throw ApiError(HttpStatusCode.Conflict, "insufficient_balance", "Not enough balance for this gift")
    me.available -= amount
    user(receiverId).exchangeable += amount
    val imageUrl = image?.let { imageUrl(this, it) }
    if (room != null) {
        room.spoonCount += amount
        if (giftId == "tap_love_x10") room.bonusLikes += 10
        ledger += Ledger("live_gift", me.id, receiverId, room.id, amount)
        room.messages += LiveMessage(eventId, me.id, roomRole(room, me.id), "gift", giftId ?: "gift")
        broadcast(
            room, "gift", me.id, eventId, "sender_role" to roomRole(room, me.id), "text" to me.nickname,
            "gift_amount" to amount, "gift_id" to giftId, "gift_name" to giftId, "gift_image_url" to imageUrl,
        )
    } else {
        casts.getValue(targetId).giftCount += amount
        ledger += Ledger("cast_gift", me.id, receiverId, targetId, amount)
    }
    notify(receiverId, me, "gift", "Gift received", "${me.nickname} sent you $amount SP", if (room != null) "live" else "cast", targetId)
    obj("status" to "accepted", "event_id" to eventId, "remaining_balance" to me.available, "image_url" to imageUrl)
}
