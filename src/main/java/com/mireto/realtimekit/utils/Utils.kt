/*
 * Small utilities: a two-sided result, the auth-token decoder, peer ids, a mutex that reports
 * re-entry, JSON helpers, thread-safe lists and meeting-type and text helpers.
 */
package com.mireto.realtimekit.utils

import com.mireto.realtimekit.models.RtkMeetingType
import java.text.BreakIterator
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import com.mireto.realtimekit.network.BaseApiService

/**
 * Both sides are covariant and use Nothing for the missing side, so Success(5) is a Result<Int,
 * Nothing> and can stand in for any Result<Int, F>.
 */
sealed class Result<out S, out F> {
    data class Success<out S>(val value: S) : Result<S, Nothing>()
    data class Failure<out F>(val value: F) : Result<Nothing, F>()
}

/** Reads the claims of a JWT-shaped token (header.payload.signature, base64url JSON payload). */
class AuthTokenDecoder {
    data class Payload(
        val orgId: String,
        val meetingId: String,
        val participantId: String,
        val meetingType: RtkMeetingType,
        val roomUuid: String?,
        val baseUrl: String?,
    )

    sealed class DecodeResult {
        class Success(val payload: Payload) : DecodeResult()
        class Failure(val message: String) : DecodeResult()
    }

    /**
     * Splits the token, base64url-decodes the middle part, parses it as JSON and reads the claims.
     * Every failure is returned as a Failure message rather than thrown.
     */
    fun decode(token: String): DecodeResult {
        val parts = token.split(".")
        // For example, "a.b" or a token with four dots returns Failure before any decoding.
        if (parts.size != 3) return DecodeResult.Failure("token is not made of three parts")
        return try {
            val claims = BaseApiService.json
                .parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('='))))
                .jsonObject
            // A claim that is JSON null reads as the text "null". A claim that is an object or
            // array throws, and the catch below turns that into a Failure.
            fun claim(name: String) = claims[name]?.jsonPrimitive?.content
            // meetingId and participantId are required. orgId falls back to "", and roomUuid and
            // baseUrl may be null.
            val meetingId = claim("meetingId") ?: return DecodeResult.Failure("meetingId missing")
            val participantId = claim("participantId") ?: return DecodeResult.Failure("participantId missing")
            DecodeResult.Success(
                Payload(
                    orgId = claim("orgId").orEmpty(),
                    meetingId = meetingId,
                    participantId = participantId,
                    meetingType = claim("meetingType")?.let { RtkMeetingType.valueOf(it) } ?: RtkMeetingType.GROUP_CALL,
                    roomUuid = claim("roomUuid"),
                    baseUrl = claim("baseUrl"),
                ),
            )
        } catch (e: Exception) {
            // Any exception, from bad base64, bad JSON or a bad meeting type, becomes a Failure
            // carrying its message.
            DecodeResult.Failure(e.message ?: "token could not be read")
        }
    }
}

class PeerIdGenerator {
    /**
     * Each call returns a fresh random UUID string.
     */
    fun generate(): String = UUID.randomUUID().toString()
}

/** A mutex whose withLock fails fast, instead of hanging, when the holder's coroutine takes it again. */
class DeadlockDetectingMutex {
    private val mutex = Mutex()

    /**
     * A context element that marks coroutines currently running under this mutex. The Key
     * companion lets coroutineContext[Holder] find it.
     */
    private class Holder(val mutex: DeadlockDetectingMutex) : CoroutineContext.Element {
        override val key: CoroutineContext.Key<*> = Key
        companion object Key : CoroutineContext.Key<Holder>
    }

    suspend fun <T> withLock(block: suspend () -> T): T {
        // Mutex is not reentrant, so a holder taking it again would suspend forever. Seeing its
        // own Holder in the context, it throws IllegalStateException instead. Coroutines started
        // inside block inherit that element, so their withLock throws too. An unrelated coroutine
        // still waits normally.
        check(coroutineContext[Holder]?.mutex !== this) { "DeadlockDetectingMutex taken again by its holder" }
        // The Holder is added only after the lock is acquired, so a coroutine that is merely
        // waiting does not carry it.
        return mutex.withLock { withContext(Holder(this)) { block() } }
    }
}

object JsonUtils {
    /**
     * Values that cannot be serialised become JSON null, so the map's keys are always kept.
     */
    fun toJsonObject(map: Map<String, Any>): JsonObject = JsonObject(map.mapValues { serializeAny(it.value) ?: JsonNull })

    /**
     * Returns JsonNull for a null input and Kotlin null only for unsupported types, which callers
     * replace with JsonNull. Map keys go through toString, so mapOf(1 to "a") becomes {"1":"a"}.
     */
    fun serializeAny(value: Any?): JsonElement? = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to (serializeAny(it.value) ?: JsonNull) })
        is Iterable<*> -> JsonArray(value.map { serializeAny(it) ?: JsonNull })
        is Array<*> -> JsonArray(value.map { serializeAny(it) ?: JsonNull })
        else -> null
    }

    /**
     * isString is checked first, so the quoted "true" stays a String. An unquoted 3 gives Long 3,
     * while 3.5 fails the Long test and gives Double 3.5.
     */
    fun deserialize(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { deserialize(it.value) }
        is JsonArray -> element.map { deserialize(it) }
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            element.longOrNull != null -> element.longOrNull
            else -> element.doubleOrNull
        }
    }
}

/** A list that is safe to share between threads; iteration walks a snapshot. */
open class SafeMutableList<T> internal constructor(private val items: MutableList<T>) : Iterable<T> {
    /**
     * Every read and write takes this one lock, whatever the backing list is.
     */
    private val lock = Any()

    val size: Int
        get() = synchronized(lock) { items.size }

    fun add(item: T) = synchronized(lock) { items.add(item) }
    fun addAll(newItems: Collection<T>) = synchronized(lock) { items.addAll(newItems) }
    fun clear() = synchronized(lock) { items.clear() }
    fun remove(item: T) = synchronized(lock) { items.remove(item) }
    fun removeAll(predicate: (T) -> Boolean): Boolean = synchronized(lock) { items.removeAll(predicate) }
    fun toSafeList(): List<T> = synchronized(lock) { items.toList() }
    fun isNotEmpty(): Boolean = size > 0
    /**
     * Iterates over a copy taken when iterator() is called, so later changes are not seen and
     * nothing can be removed through it.
     */
    override fun iterator(): Iterator<T> = toSafeList().iterator()

    /**
     * Swaps the first match for item. For example, on [1, 2, 2] replaceFirst({ it == 2 }, 9) gives
     * [1, 9, 2] and returns true.
     */
    fun replaceFirst(predicate: (T) -> Boolean, item: T): Boolean = synchronized(lock) {
        val index = items.indexOfFirst(predicate)
        if (index < 0) return false
        items[index] = item
        true
    }

    /**
     * Returns the removed item, or null when nothing matched.
     */
    fun removeFirst(predicate: (T) -> Boolean): T? = synchronized(lock) {
        val index = items.indexOfFirst(predicate)
        if (index < 0) null else items.removeAt(index)
    }

    /** Replaces the first match with its transform and returns the new item, or null when nothing matched. */
    fun updateFirst(predicate: (T) -> Boolean, transform: (T) -> T): T? = synchronized(lock) {
        val index = items.indexOfFirst(predicate)
        if (index < 0) return null
        // transform runs while the lock is held, so other threads wait until it returns.
        transform(items[index]).also { items[index] = it }
    }
}

/**
 * ArrayList keeps writes cheap, and each iteration pays for one copy.
 */
class WriteHeavyMutableList<T> : SafeMutableList<T>(ArrayList())

/**
 * CopyOnWriteArrayList copies the whole array on every write, while reads stay inside the lock.
 */
class ReadHeavyMutableList<T> : SafeMutableList<T>(CopyOnWriteArrayList())

object RtkUtils {
    /**
     * True only for GROUP_CALL, WEBINAR and LIVESTREAM; any other meeting type gives false.
     */
    fun getSupportsVideoProduction(meetingType: RtkMeetingType): Boolean =
        meetingType == RtkMeetingType.GROUP_CALL || meetingType == RtkMeetingType.WEBINAR ||
            meetingType == RtkMeetingType.LIVESTREAM

    /**
     * meetingType is ignored, so this is true for every meeting type.
     */
    fun getSupportsAudioProduction(meetingType: RtkMeetingType): Boolean = true
}

object TextUtils {
    /** Counts grapheme clusters, so an emoji made of several code points counts once. */
    fun getUserPerceivedLength(text: String): Int {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var count = 0
        // For example, "héllo" with é written as e plus a combining accent has String.length 6,
        // but counts as 5 here.
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }
}
