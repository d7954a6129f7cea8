/*
 * Chat: messages and their errors, the rate limiters, file uploads, the controller contract and
 * the socket chat controller that the factory builds.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.info.PrivateChatPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.IRtkPlatformUtils
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.PlatformFile
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.socketservice.ChatSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.Result
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import socket.chat.ChatIdRequest
import socket.chat.ChatMessagesResponse
import socket.chat.EditChatMessageRequest
import socket.chat.GetPaginatedChatMessageFilters
import socket.chat.GetPaginatedChatMessageRequest
import socket.chat.SendChatMessageRequest

/**
 * Incoming payload types other than image and file are read as TEXT.
 */
enum class ChatMessageType { TEXT, IMAGE, FILE }

/**
 * For FILE messages, message holds the url, name and size on three lines, as SocketChatController
 * writes them. time is whatever parseTime returns for the server's created_at.
 */
data class ChatMessage(
    val id: String,
    val userId: String,
    val displayName: String,
    val type: ChatMessageType,
    val message: String,
    val targetUserIds: List<String>?,
    val pinned: Boolean,
    val time: String,
)

/**
 * Every callback has an empty default body, so a listener overrides only the callbacks it needs.
 */
interface RtkChatEventListener {
    fun onChatUpdates(messages: List<ChatMessage>) {}
    fun onNewChatMessage(message: ChatMessage) {}
    fun onMessageEdited(message: ChatMessage) {}
    fun onMessageDeleted(messageId: String) {}
    fun onMessageRateLimitReset() {}
}

class ChatPinError(val message: String)
class ChatConfigError(val message: String)

sealed class ChatDeleteError {
    class PermissionDenied(val message: String) : ChatDeleteError()
}

sealed class ChatEditError {
    class PermissionDenied(val message: String) : ChatEditError()
    class MessageIsBlank : ChatEditError()
    class CharacterLimitExceeded(val limit: Int) : ChatEditError()
    class ReadFailed(val message: String) : ChatEditError()
    class FileFormatNotAllowed(val message: String) : ChatEditError()
    class UploadFailed : ChatEditError()
}

sealed class ChatTextError {
    class PermissionDenied(val message: String) : ChatTextError()
    /**
     * The limits in force at the breach, plus the wait from MessageRateLimiter, which is always at
     * least one second.
     */
    class RateLimitBreached(val limits: MessageRateLimit, val secondsUntilReset: Long) : ChatTextError()
    class MessageIsBlank : ChatTextError()
    class CharacterLimitExceeded(val limit: Int) : ChatTextError()
}

sealed class ChatFileError {
    class PermissionDenied(val message: String) : ChatFileError()
    class RateLimitBreached(val limits: MessageRateLimit, val secondsUntilReset: Long) : ChatFileError()
    class ReadFailed(val message: String) : ChatFileError()
    class FileFormatNotAllowed(val message: String) : ChatFileError()
    class UploadFailed : ChatFileError()
}

/** At most maxInvocations calls within periodInSeconds; a breach says how long until the window frees up. */
class MessageRateLimiter(rateLimits: MessageRateLimit, private val currentTime: () -> Instant) {
    /**
     * Only updateLimits replaces this value. The private setter stops callers from changing the
     * limit without also clearing the window.
     */
    var limits: MessageRateLimit = rateLimits
        private set
    /**
     * Instants of the allowed calls still inside the sliding window, oldest first. checkRateLimit
     * trims expired entries from the front.
     */
    private val calls = ArrayDeque<Instant>()
    /**
     * The extra buffer of 8 lets emit return without suspending while collectors lag. When nothing
     * is collecting, emitted resets are dropped.
     */
    private val resetEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    /**
     * At most one pending reset timer exists, because checkRateLimit starts a new one only when
     * this one is not active.
     */
    private var resetJob: Job? = null

    val rateLimitResetEvent: Flow<Unit>
        get() = resetEvents

    sealed class RateLimitCheckResult {
        object Allowed : RateLimitCheckResult()
        class LimitBreached(val secondsUntilReset: Long) : RateLimitCheckResult()
    }

    /**
     * Both checks run before any state changes, so bad input throws IllegalArgumentException and
     * keeps the old limits. Clearing calls starts the new limit from an empty window. Any pending
     * timer is cancelled, and a reset is emitted at once on the given scope.
     */
    @Synchronized
    fun updateLimits(maxInvocations: Int, periodInSeconds: Long, scope: CoroutineScope) {
        require(maxInvocations > 0) { "maxInvocations must be positive" }
        require(periodInSeconds > 0) { "periodInSeconds must be positive" }
        limits = MessageRateLimit(maxInvocations, periodInSeconds)
        calls.clear()
        resetJob?.cancel()
        scope.launch { resetEvents.emit(Unit) }
    }

    /** Counts the call when allowed; on a breach, a given scope hears the reset when the window frees up. */
    @Synchronized
    fun checkRateLimit(scope: CoroutineScope? = null): RateLimitCheckResult {
        // Example with 5 calls per 1 second: at 10.300 s the window starts at 9.300 s, and every
        // call at or before 9.300 s is discarded.
        val now = currentTime()
        val windowStart = now - limits.periodInSeconds.seconds
        // A call exactly at windowStart is dropped, so each entry ages out after exactly
        // periodInSeconds.
        while (calls.isNotEmpty() && calls.first() <= windowStart) calls.removeFirst()
        // Only allowed calls are recorded, so a refused attempt never extends the window.
        if (calls.size < limits.maxInvocations) {
            calls.addLast(now)
            return RateLimitCheckResult.Allowed
        }
        // This is how long until the oldest counted call leaves the window. Example: oldest call
        // at 10.000 s, period 1 s, now 10.300 s gives 700 ms.
        val untilReset = calls.first() + limits.periodInSeconds.seconds - now
        // Adding 999 and dividing by 1000 rounds up to whole seconds, so 700 ms becomes 1 and 1001
        // ms becomes 2. maxOf stops the reported wait from ever being 0.
        val seconds = maxOf(1L, untilReset.inWholeMilliseconds.let { (it + 999) / 1000 })
        // Without a scope, the breach is only reported and no timer starts. The isActive check
        // keeps repeated breaches from stacking timers. The timer waits untilReset and then emits
        // one reset.
        if (scope != null && resetJob?.isActive != true) {
            resetJob = scope.launch {
                delay(untilReset)
                resetEvents.emit(Unit)
            }
        }
        return RateLimitCheckResult.LimitBreached(seconds)
    }
}

/**
 * Four independent limiters, each with its own window, so text sends never use up the fetch
 * budget.
 */
class ChatMessageRateLimiters(
    val text: MessageRateLimiter,
    val file: MessageRateLimiter,
    val image: MessageRateLimiter,
    val fetch: MessageRateLimiter,
)

/**
 * Any Exception thrown by the upload becomes UploadFailed, carrying its message or a fixed
 * fallback text, so callers get a value instead of a throw. On success the result carries the
 * location string returned by the API client.
 */
class ChatFileUploader(private val apiClient: IApiClient) {
    sealed class UploadFileResult {
        class Uploaded(val location: String) : UploadFileResult()
        class UploadFailed(val reason: String) : UploadFileResult()
    }

    suspend fun uploadFile(file: PlatformFile): UploadFileResult = try {
        UploadFileResult.Uploaded(apiClient.uploadFile(file))
    } catch (e: Exception) {
        UploadFileResult.UploadFailed(e.message ?: "upload failed")
    }
}

interface IChatController {
    val characterLimit: Int
    val messageRateLimit: MessageRateLimit
    val messages: List<ChatMessage>
    val privateChatMessages: List<ChatMessage>
    suspend fun loadChatMessages()
    suspend fun pinMessage(messageId: String, pinned: Boolean): Result<Unit, ChatPinError>
    fun setRateLimit(maxMessages: Int, intervalInSeconds: Long, cooldownInSeconds: Long): ChatConfigError?
    fun setRateLimit(maxMessages: Int, intervalInSeconds: Long): ChatConfigError?
    fun sendMessageToPeers(message: String, peerIds: List<String>): ChatTextError?
    fun setCharacterLimit(characterLimit: Int): ChatConfigError?
    suspend fun sendFileMessageToPeers(fileUri: RtkUri, peerIds: List<String>): Result<Unit, ChatFileError>
    suspend fun sendImageMessageToPeers(imageUri: RtkUri, peerIds: List<String>): Result<Unit, ChatFileError>
    fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage>
    fun getMessagesByUser(userId: String): List<ChatMessage>
    fun getMessagesByType(type: ChatMessageType): List<ChatMessage>
    /**
     * The paginated fetches report failure as a plain message string, not as a typed error.
     */
    suspend fun fetchPublicMessagesPaginated(timestamp: Long, size: Int, reversed: Boolean): Result<FetchMessagesResult, String>
    suspend fun fetchPrivateMessagesPaginated(timestamp: Long, size: Int, reversed: Boolean, userId: String): Result<FetchMessagesResult, String>
    suspend fun fetchPinnedMessagesPaginated(timestamp: Long, size: Int, reversed: Boolean): Result<FetchMessagesResult, String>
    suspend fun getMessagesPaginated(timestamp: Long, size: Int, offset: Int, reversed: Boolean): Result<GetMessagesResult, String>
    suspend fun editTextMessageSocket(messageId: String, newMessage: String): Result<Unit, ChatEditError>
    suspend fun editImageMessageSocket(messageId: String, imageUrl: String): Result<Unit, ChatEditError>
    suspend fun editFileMessageSocket(messageId: String, fileUrl: String, fileName: String, fileSize: Long): Result<Unit, ChatEditError>
    suspend fun deleteMessageSocket(messageId: String): Result<Unit, ChatDeleteError>
}

/** Read as functions by RtkChat; the controller keeps them as properties. */
internal fun BaseChatController.getCharacterLimit(): Int = characterLimit
internal fun BaseChatController.getMessageRateLimit(): MessageRateLimit = messageRateLimit
internal fun IRtkPlatformUtilsProvider.getPlatformUtils(): IRtkPlatformUtils = platformUtils

/**
 * Each create builds a fresh scope, four limiters sharing the system clock, and a
 * SocketChatController. RtkChat gets the same scope that the controller uses.
 */
class RtkChatFactory internal constructor(
    private val selfParticipant: RtkSelfParticipant,
    private val privateChatPermissions: PrivateChatPermissions,
    private val socketService: SocketService,
    private val apiClient: IApiClient,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val meetingId: String,
) {
    fun create(): RtkChat {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val now = { Clock.System.now() }
        // Default limits: text, file and image each allow 5 messages per 1 second, and fetch
        // allows 1 request per 2 seconds. updateLimits can change them later.
        val limiters = ChatMessageRateLimiters(
            text = MessageRateLimiter(MessageRateLimit(5, 1), now),
            file = MessageRateLimiter(MessageRateLimit(5, 1), now),
            image = MessageRateLimiter(MessageRateLimit(5, 1), now),
            fetch = MessageRateLimiter(MessageRateLimit(1, 2), now),
        )
        val controller = SocketChatController(
            platformUtilsProvider,
            selfParticipant,
            privateChatPermissions,
            ChatFileUploader(apiClient),
            limiters,
            scope,
            socketService,
        )
        return RtkChat(controller, scope)
    }
}

/**
 * Wire names of the payload types. toChatMessage reads any other incoming name as TEXT.
 */
private const val TYPE_TEXT = "text"
private const val TYPE_IMAGE = "image"
private const val TYPE_FILE = "file"

/** Chat over the meeting socket; a file message's payload is its url, name and size on three lines. */
internal class SocketChatController(
    platformUtilsProvider: IRtkPlatformUtilsProvider,
    selfParticipant: RtkSelfParticipant,
    privateChatPermissions: PrivateChatPermissions,
    chatFileUploader: ChatFileUploader,
    messageRateLimiters: ChatMessageRateLimiters,
    scope: CoroutineScope,
    private val socketService: SocketService,
) : BaseChatController(
    platformUtilsProvider,
    selfParticipant,
    privateChatPermissions.canSendText,
    privateChatPermissions.canSendFiles,
    chatFileUploader,
    messageRateLimiters,
    scope,
) {
    private val listener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Frames with no payload or with an eventId are skipped, so only frames with a payload
            // and no eventId reach the handlers.
            if (payload == null || eventId != null) return
            // All four subscribed events decode as a ChatMessagesResponse. Each message in the
            // batch is handled in order, so one frame can trigger several handler calls.
            val messages = ChatMessagesResponse.ADAPTER.decode(payload).chat_messages.map { it.toChatMessage() }
            when (event) {
                ChatSocketEvent.NEW_MESSAGE.id -> messages.forEach { handleMessage(it) }
                ChatSocketEvent.EDIT.id -> messages.forEach { handleMessageEdited(it) }
                ChatSocketEvent.PIN.id -> messages.forEach { handlePinUpdate(it) }
                ChatSocketEvent.DELETE.id -> messages.forEach { handleMessageDeleted(it.id) }
            }
        }
    }

    /**
     * Subscribing in init makes the listener live as soon as the controller is constructed. The
     * one listener object serves all four events and tells them apart by id.
     */
    init {
        listOf(ChatSocketEvent.NEW_MESSAGE, ChatSocketEvent.EDIT, ChatSocketEvent.PIN, ChatSocketEvent.DELETE)
            .forEach { socketService.subscribe(it.id, listener) }
    }

    private fun socket.chat.ChatMessage.toChatMessage() = ChatMessage(
        id = chat_id,
        userId = user_id,
        displayName = display_name,
        type = when (payload_type) {
            TYPE_IMAGE -> ChatMessageType.IMAGE
            TYPE_FILE -> ChatMessageType.FILE
            else -> ChatMessageType.TEXT
        },
        message = payload,
        targetUserIds = target_user_ids,
        pinned = pinned,
        time = parseTime(created_at),
    )

    /**
     * A null reply is decoded as an empty byte array, which yields a response with empty
     * chat_messages instead of a throw. On such a reply, pin reports not found and fetches return
     * an empty page.
     */
    private suspend fun requestMessages(event: ChatSocketEvent, body: ByteArray): ChatMessagesResponse =
        ChatMessagesResponse.ADAPTER.decode(socketService.request(event.id, body) ?: ByteArray(0))

    /**
     * The send does not wait for a reply. The text, file and image senders return Success once
     * this returns, and a throw from the socket propagates to their caller.
     */
    private suspend fun send(type: String, payload: String, peerIds: List<String>) =
        socketService.send(ChatSocketEvent.SEND.id, SendChatMessageRequest(type, payload, peerIds).encode())

    override suspend fun getChatMessages(): List<ChatMessage> =
        requestMessages(ChatSocketEvent.GET_MESSAGES, ByteArray(0)).chat_messages.map { it.toChatMessage() }

    /**
     * The first message in the reply is taken as the pinned message. An empty reply or any
     * exception becomes a Failure carrying a message string.
     */
    override suspend fun pinMessageSocket(chatId: String, pinned: Boolean): Result<ChatMessage, String> = try {
        val message = requestMessages(ChatSocketEvent.PIN, ChatIdRequest(chatId, pinned).encode()).chat_messages.firstOrNull()
        if (message == null) Result.Failure("message $chatId not found") else Result.Success(message.toChatMessage())
    } catch (e: Exception) {
        Result.Failure(e.message ?: "pin failed")
    }

    override suspend fun sendTextMessageSocket(message: String, peerIds: List<String>): Result<Unit, ChatTextError> {
        send(TYPE_TEXT, message, peerIds)
        return Result.Success(Unit)
    }

    override suspend fun sendFileMessageSocket(fileUrl: String, fileName: String, fileSize: Long, peerIds: List<String>): Result<Unit, ChatFileError> {
        // Example: url u, name a.pdf and size 2048 give the payload "u\na.pdf\n2048".
        send(TYPE_FILE, "$fileUrl\n$fileName\n$fileSize", peerIds)
        return Result.Success(Unit)
    }

    /**
     * Without peer ids, the target list is empty.
     */
    override suspend fun sendFileMessageSocket(fileUrl: String, fileName: String, fileSize: Long): Result<Unit, ChatFileError> =
        sendFileMessageSocket(fileUrl, fileName, fileSize, emptyList())

    override suspend fun sendImageMessageSocket(path: String, peerIds: List<String>): Result<Unit, ChatFileError> {
        send(TYPE_IMAGE, path, peerIds)
        return Result.Success(Unit)
    }

    /**
     * Edited messages returned by the server are applied locally straight away. Any exception,
     * whatever its cause, is reported as UploadFailed.
     */
    private suspend fun edit(messageId: String, type: String, payload: String): Result<Unit, ChatEditError> = try {
        requestMessages(ChatSocketEvent.EDIT, EditChatMessageRequest(messageId, type, payload).encode())
            .chat_messages.forEach { handleMessageEdited(it.toChatMessage()) }
        Result.Success(Unit)
    } catch (e: Exception) {
        Result.Failure(ChatEditError.UploadFailed())
    }

    override suspend fun editTextMessageSocket(messageId: String, newMessage: String) = edit(messageId, TYPE_TEXT, newMessage)

    override suspend fun editImageMessageSocket(messageId: String, imageUrl: String) = edit(messageId, TYPE_IMAGE, imageUrl)

    override suspend fun editFileMessageSocket(messageId: String, fileUrl: String, fileName: String, fileSize: Long) =
        edit(messageId, TYPE_FILE, "$fileUrl\n$fileName\n$fileSize")

    /**
     * The reply body is discarded. The local delete runs only if the request returns without
     * throwing, and any exception is reported as PermissionDenied with its message.
     */
    override suspend fun deleteMessageSocket(messageId: String): Result<Unit, ChatDeleteError> = try {
        requestMessages(ChatSocketEvent.DELETE, ChatIdRequest(chat_id = messageId).encode())
        handleMessageDeleted(messageId)
        Result.Success(Unit)
    } catch (e: Exception) {
        Result.Failure(ChatDeleteError.PermissionDenied(e.message ?: "delete failed"))
    }

    private suspend fun paginated(timestamp: Long, size: Int, offset: Int, reversed: Boolean, filters: GetPaginatedChatMessageFilters?) =
        requestMessages(
            ChatSocketEvent.GET_PAGINATED,
            GetPaginatedChatMessageRequest(timestamp, size, offset, reversed, filters).encode(),
        )

    /**
     * This fetch always starts at offset 0, and next is copied straight from the server's
     * response.
     */
    override suspend fun fetchMessagesPaginatedSocket(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        filters: GetPaginatedChatMessageFilters?,
    ): Result<FetchMessagesResult, String> = try {
        val response = paginated(timestamp, size, 0, reversed, filters)
        Result.Success(FetchMessagesResult(response.chat_messages.map { it.toChatMessage() }, response.next))
    } catch (e: Exception) {
        Result.Failure(e.message ?: "fetch failed")
    }

    /**
     * Unlike the fetch variant, this passes the caller's offset and no filters.
     */
    override suspend fun getMessagesPaginated(timestamp: Long, size: Int, offset: Int, reversed: Boolean): Result<GetMessagesResult, String> = try {
        val response = paginated(timestamp, size, offset, reversed, null)
        Result.Success(GetMessagesResult(response.chat_messages.map { it.toChatMessage() }, response.next))
    } catch (e: Exception) {
        Result.Failure(e.message ?: "fetch failed")
    }
}
