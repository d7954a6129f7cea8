// Stand-in for the Spring backend server: feeds, casts, talks and fan boards.
package com.selbelia.spring.stubs.backend

import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonElement

private val TALK_COLORS = setOf("GRAY", "YELLOW", "GREEN", "BLUE", "PURPLE")

internal fun Store.contentRoutes(r: Route) {
    on(r, Get, "/v1/feed/{kind}") {
        val me = user
        val items: List<JsonElement> = when (p("kind")) {
            "live" -> rooms.values.filter { it.endedAt == null && !isBlocked(me.id, it.hostId) && mayEnter(it, me.id) }
                .reversed().map { liveItem(it) }
            "cast" -> casts.values.filter { !isBlocked(me.id, it.authorId) }.reversed().map { castItem(it, me.id) }
            "talk" -> talks.values.filter { !isBlocked(me.id, it.authorId) && (!it.isPrivate || it.authorId == me.id) }
                .reversed().map { talkItem(it, me.id) }
            else -> notFound("Unknown feed")
        }
        obj("items" to items, "next_cursor" to null)
    }

    // Casts.
    fun Ctx.cast(): Cast = casts[p("castId")]?.takeIf { !isBlocked(user.id, it.authorId) } ?: notFound("Cast not found")
    fun Ctx.coverUrl(): String? = optStr("cover_asset_id")?.let { id ->
        images[id]?.takeIf { it.ownerId == user.id }?.let { imageUrl(this, it) } ?: bad("cover_asset_id is not an image you uploaded")
    } ?: optStr("cover_url")?.also { if (!it.startsWith("http://") && !it.startsWith("https://")) bad("cover_url must be an http(s) URL") }
    on(r, Post, "/v1/casts") {
        val title = str("title").trim().takeIf { it.length in 3..20 } ?: bad("The title must have 3 to 20 characters")
        val duration = optInt("duration_seconds")?.takeIf { it in 30..300 } ?: bad("duration_seconds must be 30 to 300")
        val asset = readyAudio(user, str("audio_asset_id"))
        val tags = strList("tags").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val cast = Cast(newId(), user.id, title, asset.id, duration, coverUrl(), tags).also { casts[it.id] = it }
        follows.filter { it.second == user.id }.forEach {
            notify(it.first, user, "new_cast", "New cast", "${user.nickname} posted a cast: $title", "cast", cast.id)
        }
        obj("id" to cast.id, "status" to "created")
    }
    on(r, Delete, "/v1/casts/{castId}") {
        val cast = cast()
        if (cast.authorId != user.id) forbidden("Only the author can delete this cast")
        casts.remove(cast.id)
        obj("id" to cast.id, "status" to "deleted")
    }
    on(r, Post, "/v1/casts/covers") { obj("cover_asset_id" to storeImage(this, user).id) }
    on(r, Post, "/v1/casts/{castId}/likes") {
        val cast = cast()
        once(user.id, "cast_like:${cast.id}", idempotencyKey()) {
            if (cast.likes.add(user.id)) notify(cast.authorId, user, "cast_like", "New like", "${user.nickname} liked your cast", "cast", cast.id)
            obj("id" to cast.id, "status" to "liked")
        }
    }
    on(r, Delete, "/v1/casts/{castId}/likes") {
        val cast = cast()
        once(user.id, "cast_unlike:${cast.id}", idempotencyKey()) {
            cast.likes.remove(user.id)
            obj("id" to cast.id, "status" to "unliked")
        }
    }
    on(r, Post, "/v1/casts/{castId}/saves") { cast().saves.add(user.id); obj("id" to p("castId"), "status" to "saved") }
    on(r, Delete, "/v1/casts/{castId}/saves") { cast().saves.remove(user.id); obj("id" to p("castId"), "status" to "unsaved") }
    on(r, Post, "/v1/casts/{castId}/replies") {
        val cast = cast()
        val text = str("text").trim().takeIf { it.length in 1..500 } ?: bad("A reply has 1 to 500 characters")
        val reply = Reply(newId(), cast.id, user.id, text).also { cast.replies += it }
        notify(cast.authorId, user, "cast_reply", "New reply", "${user.nickname} replied: $text", "cast", cast.id)
        obj("id" to reply.id, "status" to "created")
    }
    on(r, Get, "/v1/casts/{castId}/replies") {
        val limit = (q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 100)
        val cast = cast()
        obj("items" to cast.replies.takeLast(limit).map { replyJson(it, "cast_id") })
    }
    on(r, Post, "/v1/casts/{castId}/plays") {
        val cast = cast()
        once(user.id, "cast_play:${cast.id}", idempotencyKey()) {
            cast.playCount++
            ledger += Ledger("cast_play", user.id, cast.authorId, cast.id, 1)
            obj("cast_id" to cast.id, "play_count" to cast.playCount)
        }
    }

    // Talks.
    fun Ctx.talk(): Talk = talks[p("talkId")]
        ?.takeIf { !isBlocked(user.id, it.authorId) && (!it.isPrivate || it.authorId == user.id) } ?: notFound("Talk not found")
    fun Ctx.applyTalk(talk: Talk) {
        listOfNotNull(
            update(has("text"), { str("text").takeIf { it.isNotBlank() && it.length <= 2000 } ?: bad("The text must have 1 to 2000 characters") }) { talk.text = it },
            update(has("title"), { optStr("title")?.also { if (it.length > 100) bad("The title is too long") } }) { talk.title = it },
            update(has("is_private"), { bool("is_private", false) }) { talk.isPrivate = it },
            update(has("cover_asset_id") || has("cover_url"), { coverUrl() }) { talk.coverUrl = it },
            update(has("background_color"), { optStr("background_color")?.also { if (it !in TALK_COLORS) bad("Unknown background_color") } }) { talk.backgroundColor = it },
            update(has("text_size_sp"), { optInt("text_size_sp") }) { talk.textSizeSp = it },
            update(has("text_color_hex"), { optLong("text_color_hex")?.also { if (it !in 0..0xFFFFFFFFL) bad("text_color_hex is out of range") } }) { talk.textColorHex = it },
        ).forEach { it() }
    }
    on(r, Post, "/v1/talks") {
        str("text")
        val talk = Talk(newId(), user.id).also { applyTalk(it) }
        talks[talk.id] = talk
        obj("id" to talk.id, "status" to "created")
    }
    on(r, Patch, "/v1/talks/{talkId}") {
        val talk = talk()
        if (talk.authorId != user.id) forbidden("Only the author can edit this talk")
        applyTalk(talk)
        obj("id" to talk.id, "status" to "updated")
    }
    on(r, Delete, "/v1/talks/{talkId}") {
        val talk = talk()
        if (talk.authorId != user.id) forbidden("Only the author can delete this talk")
        talks.remove(talk.id)
        obj("id" to talk.id, "status" to "deleted")
    }
    on(r, Post, "/v1/talks/covers") { obj("cover_asset_id" to storeImage(this, user).id) }
    on(r, Post, "/v1/talks/{talkId}/likes") {
        val talk = talk()
        once(user.id, "talk_like:${talk.id}", idempotencyKey()) {
            if (talk.likes.add(user.id)) notify(talk.authorId, user, "talk_like", "New like", "${user.nickname} liked your talk", "talk", talk.id)
            obj("id" to talk.id, "status" to "liked")
        }
    }
    on(r, Delete, "/v1/talks/{talkId}/likes") {
        val talk = talk()
        once(user.id, "talk_unlike:${talk.id}", idempotencyKey()) {
            talk.likes.remove(user.id)
            obj("id" to talk.id, "status" to "unliked")
        }
    }
    on(r, Get, "/v1/talks/{talkId}/comments") { page(talk().comments, 50) { replyJson(it, null) } }
    on(r, Post, "/v1/talks/{talkId}/comments") {
        val talk = talk()
        val text = str("text").trim().takeIf { it.length in 1..500 } ?: bad("A comment has 1 to 500 characters")
        val comment = Reply(newId(), talk.id, user.id, text).also { talk.comments += it }
        notify(talk.authorId, user, "talk_reply", "New comment", "${user.nickname} commented: $text", "talk", talk.id)
        replyJson(comment, null)
    }
    on(r, Delete, "/v1/talks/{talkId}/comments/{commentId}") {
        val talk = talk()
        val comment = talk.comments.firstOrNull { it.id == p("commentId") } ?: notFound("Comment not found")
        if (comment.authorId != user.id && talk.authorId != user.id) forbidden("You cannot delete this comment")
        talk.comments.remove(comment)
        obj("id" to comment.id, "status" to "deleted")
    }
    on(r, Post, "/v1/talks/{talkId}/visits") {
        val talk = talk()
        once(user.id, "talk_visit:${talk.id}", idempotencyKey()) {
            talk.visitCount++
            obj("talk_id" to talk.id, "visit_count" to talk.visitCount)
        }
    }
    fun voiceReplyJson(v: VoiceReply) = obj(
        "id" to v.id, "talk_id" to v.talkId, "author_id" to v.authorId, "author_nickname" to user(v.authorId).nickname,
        "audio_asset_id" to v.audioAssetId, "caption" to v.caption, "created_at" to v.createdAt.toString(),
    )
    on(r, Get, "/v1/talks/{talkId}/voice-replies") {
        val limit = (q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        obj("items" to talk().voiceReplies.takeLast(limit).map { voiceReplyJson(it) })
    }
    on(r, Post, "/v1/talks/{talkId}/voice-replies") {
        val talk = talk()
        val asset = readyAudio(user, str("audio_asset_id"))
        val reply = VoiceReply(newId(), talk.id, user.id, asset.id, optStr("caption")?.take(200)).also { talk.voiceReplies += it }
        notify(talk.authorId, user, "talk_voice_reply", "New voice reply", "${user.nickname} sent a voice reply", "talk", talk.id)
        voiceReplyJson(reply)
    }

    // Fan boards: a private post is seen only by the board's owner and its author.
    fun postJson(post: FanPost) = obj(
        "id" to post.id, "author_id" to post.authorId, "author_nickname" to user(post.authorId).nickname, "text" to post.text,
        "mention_label" to post.mentionLabel, "is_private" to post.isPrivate, "created_at" to post.createdAt.toString(),
    )
    on(r, Get, "/v1/fanboard/{ownerId}") {
        val owner = user(p("ownerId"))
        json(fanBoards[owner.id].orEmpty().filter { !it.isPrivate || user.id == owner.id || user.id == it.authorId }
            .filter { !isBlocked(user.id, it.authorId) }.asReversed().map { postJson(it) })
    }
    on(r, Post, "/v1/fanboard/{ownerId}") {
        val owner = user(p("ownerId"))
        if (isBlocked(user.id, owner.id)) forbidden("This user is blocked")
        val text = str("text").trim().takeIf { it.length in 1..100 } ?: bad("A post has 1 to 100 characters")
        val post = FanPost(newId(), owner.id, user.id, text, optStr("mention_label"), bool("is_private", false))
        fanBoards.getOrPut(owner.id) { mutableListOf() } += post
        notify(owner.id, user, "fan_board", "Fan board", "${user.nickname} wrote on your fan board", "fanboard", owner.id)
        postJson(post)
    }
    on(r, Delete, "/v1/fanboard/{ownerId}/posts/{postId}") {
        val posts = fanBoards[p("ownerId")] ?: notFound("Post not found")
        val post = posts.firstOrNull { it.id == p("postId") } ?: notFound("Post not found")
        if (user.id != post.authorId && user.id != post.ownerId) forbidden("You cannot delete this post")
        posts.remove(post)
        obj("id" to post.id, "status" to "deleted")
    }
}

internal fun Store.replyJson(reply: Reply, parentKey: String?) = obj(
    "id" to reply.id, parentKey?.let { it to reply.parentId }, "author_id" to reply.authorId,
    "author_nickname" to user(reply.authorId).nickname, "text" to reply.text, "created_at" to reply.createdAt.toString(),
)

private fun Store.castItem(c: Cast, viewerId: String) = user(c.authorId).let { author ->
    sparse(
        "id" to c.id, "author_id" to c.authorId, "author_nickname" to author.nickname, "author_avatar_url" to author.avatarUrl,
        "title" to c.title, "cover_url" to c.coverUrl, "tags" to c.tags, "duration_seconds" to c.durationSeconds,
        "play_count" to c.playCount, "like_count" to c.likes.size, "gift_count" to c.giftCount,
        "is_liked" to (viewerId in c.likes), "is_saved" to (viewerId in c.saves),
        "created_at" to c.createdAt.toString(), "audio_asset_id" to c.audioAssetId,
    )
}

private fun Store.talkItem(t: Talk, viewerId: String) = sparse(
    "id" to t.id, "author_id" to t.authorId, "author_nickname" to user(t.authorId).nickname, "text" to t.text,
    "title" to t.title, "is_private" to t.isPrivate, "cover_url" to t.coverUrl, "like_count" to t.likes.size,
    "is_liked" to (viewerId in t.likes), "visit_count" to t.visitCount, "background_color" to t.backgroundColor,
    "text_size_sp" to t.textSizeSp, "text_color_hex" to t.textColorHex, "created_at" to t.createdAt.toString(),
)
