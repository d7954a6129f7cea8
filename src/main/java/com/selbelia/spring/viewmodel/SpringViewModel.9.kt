/*
 * Turns raw JSON feed entries, given as maps of key to element, into CastItem and TalkItem models.
 * Each field is read as a JsonPrimitive's content and parsed leniently, so wrong types, numbers
 * that don't parse and missing keys fall back to defaults instead of failing. Only a missing id,
 * or for casts a missing author id, rejects an entry. Cover URLs go through the shared backend
 * repository, the only state the mappers use, and creation times go through relativeTime.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.selbelia.spring.data.SpringBackendRepository
import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.CoverArtKey
import com.selbelia.spring.model.TalkBgColor
import com.selbelia.spring.model.TalkItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the Application context. Being internal lets other code in the module reuse the
     * same repository.
     */
    internal val backendRepository = SpringBackendRepository(application)

    // Maps a raw cast feed entry; entries without an id or author id are dropped.
    private fun mapCastFeedItem(item: Map<String, JsonElement>): CastItem? {
        // The as? cast treats a non-primitive value, such as a nested object or array, like an
        // absent key, so the entry is dropped in that case too.
        val id = (item["id"] as? JsonPrimitive)?.content ?: return null
        val authorId = (item["author_id"] as? JsonPrimitive)?.content ?: return null
        // A JSON null arrives as a JsonPrimitive whose content is the text "null", which is why
        // that text is checked explicitly. Booleans are true only for the exact content "true".
        // giftCount is read as a Long and capped, so "5000000000" gives 2147483647 rather than 0.
        // Tags ["", null] filter down to an empty list, which ifEmpty turns into null, so the
        // default ["Cast"] applies.
        return CastItem(
            id = id,
            title = (item["title"] as? JsonPrimitive)?.content ?: "Cast",
            authorId = authorId,
            authorName = (item["author_nickname"] as? JsonPrimitive)?.content ?: "Spring creator",
            avatarKey = CoverArtKey.ASMR_NIGHT,
            coverKey = CoverArtKey.ASMR_NIGHT,
            coverUrl = (item["cover_url"] as? JsonPrimitive)?.content
                ?.takeUnless { it == "null" || it.isBlank() }
                ?.let { backendRepository.resolveApiUrl(it) }
                ?.let { backendRepository.resolveApiUrl(it) },
            tags = (item["tags"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?.filter { value -> value != "null" && value.isNotBlank() }
                ?.ifEmpty { null }
                ?: listOf("Cast"),
            duration = (item["duration_seconds"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            visits = (item["play_count"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            likes = (item["like_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            giftCount = (item["gift_count"] as? JsonPrimitive)?.content
                ?.toLongOrNull()
                ?.coerceAtMost(Int.MAX_VALUE.toLong())
                ?.toInt()
                ?: 0,
            isLiked = (item["is_liked"] as? JsonPrimitive)?.content == "true",
            isCollected = (item["is_saved"] as? JsonPrimitive)?.content == "true",
            isDownloaded = false,
            createdAt = relativeTime((item["created_at"] as? JsonPrimitive)?.content),
            audioUrl = null,
            audioAssetId = (item["audio_asset_id"] as? JsonPrimitive)?.content
                ?.takeUnless { it == "null" }
        )
    }

    // Maps a raw talk feed entry, using the given author for missing author fields.
    private fun mapTalkFeedItem(
        item: Map<String, JsonElement>,
        fallbackAuthorId: String,
        fallbackAuthorName: String
    ): TalkItem? {
        // Only the id is required. Missing author fields take the caller's fallbacks, so the entry
        // is still kept.
        val id = (item["id"] as? JsonPrimitive)?.content ?: return null
        // backgroundColor must match an enum name exactly, so an unknown or differently cased name
        // gives BLUE. Text size is clamped: 40 becomes 28, 10 becomes 14, and unparsable text
        // gives 20. Text colour is kept only as a number in 0..0xFFFF_FFFF; otherwise it becomes
        // 0xFFFF_FFFF.
        return TalkItem(
            id = id,
            serverId = id,
            authorId = (item["author_id"] as? JsonPrimitive)?.content ?: fallbackAuthorId,
            authorName = (item["author_nickname"] as? JsonPrimitive)?.content ?: fallbackAuthorName,
            avatarKey = CoverArtKey.TALK_ABSTRACT,
            text = (item["text"] as? JsonPrimitive)?.content ?: "",
            title = (item["title"] as? JsonPrimitive)?.content?.takeUnless { it == "null" || it.isBlank() },
            isPrivate = (item["is_private"] as? JsonPrimitive)?.content == "true",
            coverUrl = (item["cover_url"] as? JsonPrimitive)?.content
                ?.takeUnless { it == "null" || it.isBlank() }
                ?.let { backendRepository.resolveApiUrl(it) },
            likes = (item["like_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            isLiked = (item["is_liked"] as? JsonPrimitive)?.content == "true",
            visits = (item["visit_count"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            backgroundColor = (item["background_color"] as? JsonPrimitive)?.content
                ?.let { name -> TalkBgColor.entries.firstOrNull { it.name == name } }
                ?: TalkBgColor.BLUE,
            textSizeSp = (item["text_size_sp"] as? JsonPrimitive)?.content?.toIntOrNull()
                ?.coerceIn(14, 28)
                ?: 20,
            textColorArgb = (item["text_color_hex"] as? JsonPrimitive)?.content
                ?.toLongOrNull()
                ?.takeIf { it in 0..0xFFFF_FFFFL }
                ?: 0xFFFF_FFFFL,
            createdAt = relativeTime((item["created_at"] as? JsonPrimitive)?.content)
        )
    }

}
