/*
 * Keeps the room's chat messages in one in-memory list, offers filtered views of it, checks and
 * sends outgoing text, file and image messages, and tells registered listeners about changes.
 * Public and private messages share this list and are told apart only by whether targetUserIds is
 * empty or not. A message with null targetUserIds appears in neither view, but it stays in the
 * list and in the per-user and per-type queries. Every send or edit checks permission first, then
 * a per-kind limiter from messageRateLimiters, then the content, and only then uploads through
 * chatFileUploader and calls an abstract Socket method. Incoming changes arrive through the handle
 * methods, which update the list and emit events. A full reload runs when onRoomJoined fires.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.PlatformFile
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.TextUtils
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import socket.chat.GetPaginatedChatMessageFilters

/**
 * The [BaseChatController] provides access to the room chat config and public messages.
 *
 */
abstract class BaseChatController(
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val selfParticipant: RtkSelfParticipant,
    private val canSendPrivateChatText: Boolean,
    private val canSendPrivateChatFile: Boolean,
    private val chatFileUploader: ChatFileUploader,
    private val messageRateLimiters: ChatMessageRateLimiters,
    protected val scope: CoroutineScope,
) : EventEmitter<RtkChatEventListener>(), IChatController, InternalEvents {

    companion object {
        /**
         * This is the upper bound of the character limit. setCharacterLimit(-1) also maps back to
         * it, so the stored limit always stays within 1..2000.
         */
        private const val DEFAULT_CHARACTER_LIMIT = 2_000

        /**
         * PlatformFile.mimeType is compared exactly against these two strings. Only they pass the
         * image checks in sendImageMessageInternal and editImageMessage, and any other type,
         * including a null mimeType, is rejected.
         */
        private val ACCEPTED_IMAGE_TYPES = listOf("image/jpeg", "image/png")

        private const val ERR_MSG_IMG_FORMAT_NOT_ALLOWED = "Only JPEG and PNG images are allowed."
        private const val ERR_MSG_IMG_READ_FAILED = "Unable to read image file from storage."
        private const val ERR_MSG_PERMISSION_DENIED_SEND_FILE = "User does not have permission to send files in public chat."
        private const val ERR_MSG_PERMISSION_DENIED_SEND_FILE_PRIVATE = "User does not have permission to send files in private chat."
        private const val ERR_MSG_PERMISSION_DENIED_SEND_TEXT = "User does not have permission to send text messages."
        private const val ERR_MSG_PERMISSION_DENIED_SEND_PRIVATE_TEXT = "User does not have permission to send private text messages."
        private const val ERR_MSG_INVALID_CHAR_LIMIT_INPUT = "Must be between 1 and 2000, or -1 for the maximum limit."
        private const val ERR_MSG_FETCH_RATE_LIMIT_EXCEEDED = "Fetching messages is limited to once every 2 seconds."
        private const val ERR_MSG_CANNOT_PIN_PRIVATE_MESSAGE = "Private messages cannot be pinned."
    }

    /**
     * @suppress
     */
    private val _messages = WriteHeavyMutableList<ChatMessage>()

    /**
     * Only setCharacterLimit writes this value. The text send and text edit length checks read it
     * through characterLimit.
     */
    private var _characterLimit: Int = DEFAULT_CHARACTER_LIMIT

    /**
     * Returns the maximum number of characters allowed in a single chat message.
     */
    override val characterLimit: Int
        get() = _characterLimit

    /**
     * Returns the current rate limits applied to text messages.
     */
    override val messageRateLimit: MessageRateLimit
        get() = messageRateLimiters.text.limits

    /**
     * Returns a list of all user messages in the room.
     */
    override val messages: List<ChatMessage>
        get() = _messages.filter { it.targetUserIds?.isEmpty() == true }

    /**
     * Returns a list of all private messages in the room.
     */
    override val privateChatMessages: List<ChatMessage>
        get() = _messages.filter { it.targetUserIds?.isNotEmpty() == true }

    /**
     * Fetches all chat messages from the room.
     */
    override suspend fun loadChatMessages() {
        // If getChatMessages throws, the exception is logged and swallowed before
        // handleMultipleMessages runs. The stored list then keeps its earlier content and the
        // caller returns normally.
        try {
            val chatMessages = getChatMessages()
            handleMultipleMessages(chatMessages)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitChat::loadChatMessages::error", e)
        }
    }

    /**
     * Replaces the stored messages with the given list and notifies listeners.
     */
    protected fun handleMultipleMessages(newMessages: List<ChatMessage>) {
        // The list is cleared before adding, so afterward it holds exactly newMessages. Duplicates
        // inside newMessages are kept as given.
        _messages.clear()
        _messages.addAll(newMessages)

        // No event fires when newMessages is empty, so listeners are not told that an earlier list
        // was cleared. The event carries only the public view, not private messages.
        if (this._messages.isNotEmpty()) {
            emitEvent { it.onChatUpdates(this.messages) }
        }
    }

    /**
     * @suppress
     */
    protected fun handleMessage(newMessage: ChatMessage) {
        // The message is appended without checking for an existing id, so a message delivered
        // twice appears twice. Listeners first get the single new message, then the full public
        // list.
        _messages.add(newMessage)
        emitEvent {
            it.onNewChatMessage(newMessage)
            it.onChatUpdates(this.messages)
        }
    }

    /**
     * @suppress
     */
    protected fun handlePinUpdate(updatedMessage: ChatMessage) {
        // The first message with the same id is replaced, and an event is emitted only if one was
        // found. A pin update for a message not held locally is dropped without notice.
        if (_messages.replaceFirst({ it.id == updatedMessage.id }, updatedMessage)) {
            emitEvent { it.onChatUpdates(this.messages) }
        }
    }

    /**
     * @suppress
     */
    internal fun handleMessageEdited(updatedMessage: ChatMessage) {
        // There are two separate emits: the edited message first, then the refreshed public list.
        // Nothing happens when no stored message has that id.
        if (_messages.replaceFirst({ it.id == updatedMessage.id }, updatedMessage)) {
            emitEvent { it.onMessageEdited(updatedMessage) }
            emitEvent { it.onChatUpdates(messages) }
        }
    }

    /**
     * @suppress
     */
    internal fun handleMessageDeleted(messageId: String) {
        // removeFirst yields the removed message or null. Only a real removal produces
        // onMessageDeleted, followed by onChatUpdates.
        val deletedMessage = _messages.removeFirst { it.id == messageId }
        if (deletedMessage != null) {
            emitEvent { it.onMessageDeleted(messageId) }
            emitEvent { it.onChatUpdates(messages) }
        }
    }

    /**
     * @suppress
     */
    protected abstract suspend fun pinMessageSocket(
        chatId: String,
        pinned: Boolean,
    ): Result<ChatMessage, String>

    /**
     * Pins or unpins a chat message.
     */
    override suspend fun pinMessage(
        messageId: String,
        pinned: Boolean,
    ): Result<Unit, ChatPinError> {
        // Skip private messages.
        val isPrivateMessage = _messages.any { it.id == messageId && it.targetUserIds?.isNotEmpty() == true }
        // This check sees only messages held locally. An id that is not in the list counts as
        // public and is passed on to pinMessageSocket.
        if (isPrivateMessage) {
            return Result.Failure(ChatPinError(ERR_MSG_CANNOT_PIN_PRIVATE_MESSAGE))
        }

        // On success, the message returned by the socket replaces the local copy through
        // handlePinUpdate, which is how listeners see the new pin state. On failure, the error
        // string is wrapped in ChatPinError.
        val result = pinMessageSocket(messageId, pinned)
        return when (result) {
            is Result.Success -> {
                handlePinUpdate(result.value)
                Result.Success(Unit)
            }

            is Result.Failure -> {
                Result.Failure(ChatPinError(result.value))
            }
        }
    }

    /**
     * Edits a text message that was sent by the local user.
     */
    fun editTextMessage(
        messageId: String,
        newMessage: String,
        onResult: (ChatEditError?) -> Unit,
    ) {
        // The message id must exist locally and its userId must equal the local user's, otherwise
        // the result is PermissionDenied. The ownership, blank and length checks call onResult at
        // once on the caller's thread, while the socket result arrives later from a coroutine in
        // scope.
        if (_messages.none { it.id == messageId && it.userId == selfParticipant.userId }) {
            onResult(ChatEditError.PermissionDenied("Only the sender can edit a message."))
            return
        }
        if (newMessage.isBlank()) {
            onResult(ChatEditError.MessageIsBlank())
            return
        }
        // Length is measured by TextUtils.getUserPerceivedLength and compared with the current
        // characterLimit. Example: with a limit of 2000, a length of 2001 yields
        // CharacterLimitExceeded(2000), while exactly 2000 is accepted.
        if (TextUtils.getUserPerceivedLength(newMessage) > characterLimit) {
            onResult(ChatEditError.CharacterLimitExceeded(characterLimit))
            return
        }

        // This method does not change the stored message. The stored copy is replaced only when
        // handleMessageEdited runs.
        scope.launch {
            val result = editTextMessageSocket(messageId, newMessage)
            when (result) {
                is Result.Success -> onResult(null)
                is Result.Failure -> onResult(result.value)
            }
        }
    }

    /**
     * Edits an image message that was sent by the local user.
     */
    fun editImageMessage(
        messageId: String,
        imageUri: RtkUri,
        onResult: (ChatEditError?) -> Unit,
    ) {
        if (_messages.none { it.id == messageId && it.userId == selfParticipant.userId }) {
            onResult(ChatEditError.PermissionDenied("Only the sender can edit a message."))
            return
        }

        scope.launch {
            // Resolving the file, checking its type and uploading all run inside the coroutine, so
            // every outcome after the ownership check reaches onResult asynchronously. A null file
            // means the URI could not be read.
            val file = platformUtilsProvider.getPlatformUtils().getPlatformFile(imageUri)
            if (file == null) {
                onResult(ChatEditError.ReadFailed(ERR_MSG_IMG_READ_FAILED))
                return@launch
            }

            // The same JPEG/PNG rule as for sending applies here. It runs before any upload, so a
            // rejected type costs no network call.
            if (!ACCEPTED_IMAGE_TYPES.contains(file.mimeType)) {
                onResult(ChatEditError.FileFormatNotAllowed(ERR_MSG_IMG_FORMAT_NOT_ALLOWED))
                return@launch
            }

            // An exception from uploadFile and an UploadFailed result both end as
            // ChatEditError.UploadFailed. Only a successful upload reaches the socket, which
            // receives the uploaded location rather than the local file.
            val uploadResult = try {
                chatFileUploader.uploadFile(file)
            } catch (_: Exception) {
                onResult(ChatEditError.UploadFailed())
                return@launch
            }

            when (uploadResult) {
                is ChatFileUploader.UploadFileResult.Uploaded -> {
                    val result = editImageMessageSocket(messageId, uploadResult.location)
                    when (result) {
                        is Result.Success -> onResult(null)
                        is Result.Failure -> onResult(result.value)
                    }
                }

                is ChatFileUploader.UploadFileResult.UploadFailed -> {
                    onResult(ChatEditError.UploadFailed())
                }
            }
        }
    }

    /**
     * Edits a file message that was sent by the local user.
     */
    fun editFileMessage(
        messageId: String,
        fileUri: RtkUri,
        onResult: (ChatEditError?) -> Unit,
    ) {
        if (_messages.none { it.id == messageId && it.userId == selfParticipant.userId }) {
            onResult(ChatEditError.PermissionDenied("Only the sender can edit a message."))
            return
        }

        scope.launch {
            val file = platformUtilsProvider.getPlatformUtils().getPlatformFile(fileUri)
            if (file == null) {
                onResult(ChatEditError.ReadFailed("Unable to read file from storage."))
                return@launch
            }

            // Unlike editImageMessage, there is no MIME type check here, so any readable file is
            // uploaded.
            val uploadResult = try {
                chatFileUploader.uploadFile(file)
            } catch (_: Exception) {
                onResult(ChatEditError.UploadFailed())
                return@launch
            }

            when (uploadResult) {
                is ChatFileUploader.UploadFileResult.Uploaded -> {
                    // The URL is the uploaded location, while the name and size come from the
                    // local PlatformFile.
                    val result = editFileMessageSocket(
                        messageId,
                        uploadResult.location,
                        file.name,
                        file.size,
                    )
                    when (result) {
                        is Result.Success -> onResult(null)
                        is Result.Failure -> onResult(result.value)
                    }
                }

                is ChatFileUploader.UploadFileResult.UploadFailed -> {
                    onResult(ChatEditError.UploadFailed())
                }
            }
        }
    }

    /**
     * Deletes a message that was sent by the local user.
     */
    fun deleteMessage(
        messageId: String,
        onResult: (ChatDeleteError?) -> Unit,
    ) {
        // Deleting needs only ownership. The local list stays as it is until handleMessageDeleted
        // runs.
        if (_messages.none { it.id == messageId && it.userId == selfParticipant.userId }) {
            onResult(ChatDeleteError.PermissionDenied("Only the sender can delete a message."))
            return
        }

        scope.launch {
            val result = deleteMessageSocket(messageId)
            when (result) {
                is Result.Success -> onResult(null)
                is Result.Failure -> onResult(result.value)
            }
        }
    }

    /**
     * Sets a rate limit for sending messages.
     */
    override fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long,
    ): ChatConfigError? {
        // An IllegalArgumentException from updateLimits becomes a ChatConfigError with its
        // message, or a fixed text when that message is null. Any other exception propagates. A
        // null return means the call completed.
        return try {
            messageRateLimiters.text.updateLimits(maxMessages, intervalInSeconds, scope)
            null
        } catch (e: IllegalArgumentException) {
            ChatConfigError(e.message ?: "Invalid rate limit argument!")
        }
    }

    /**
     * Sets a rate limit for sending messages.
     */
    override fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
    ): ChatConfigError? {
        // As with the three-argument overload, only the text limiter is updated. The file, image
        // and fetch limiters keep their limits.
        return try {
            messageRateLimiters.text.updateLimits(maxMessages, intervalInSeconds, scope)
            null
        } catch (e: IllegalArgumentException) {
            ChatConfigError(e.message ?: "Invalid rate limit argument!")
        }
    }

    /**
     * @suppress
     */
    protected abstract suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>,
    ): Result<Unit, ChatTextError>

    /**
     * Sends a text message to peers.
     */
    override fun sendMessageToPeers(
        message: String,
        peerIds: List<String>,
    ): ChatTextError? {
        RtkLogger.debug("RealtimeKitChat::sendTextMessage")

        // Check permission
        val isPrivateMessage = peerIds.isNotEmpty()
        // A non-empty peerIds marks the message as private. Private sends are then gated by the
        // constructor flag canSendPrivateChatText, and public sends by the participant's current
        // chat permissions.
        val hasPermission = if (isPrivateMessage) {
            canSendPrivateChatText
        } else {
            selfParticipant.permissions.chat.canSendText
        }

        if (!hasPermission) {
            val tag = if (isPrivateMessage) "private_chat_permission_denied" else "public_chat_permission_denied"
            RtkLogger.debug("RealtimeKitChat::sendMessageToPeers::$tag")
            return ChatTextError.PermissionDenied(
                if (isPrivateMessage) ERR_MSG_PERMISSION_DENIED_SEND_PRIVATE_TEXT else ERR_MSG_PERMISSION_DENIED_SEND_TEXT,
            )
        }

        // Check rate limit
        val rateLimitResult = messageRateLimiters.text.checkRateLimit(scope)
        // The rate-limit check runs before the blank and length checks, so it is reached by every
        // permitted call, even one later rejected for its content. On a breach, the error carries
        // the limits and the seconds until reset reported by the limiter.
        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val limits = messageRateLimiters.text.limits
            RtkLogger.warn(
                "RealtimeKitChat::sendTextMessage::rate limit reached",
                mapOf("MaxMessages" to "${limits.maxMessages}", "Interval" to "${limits.intervalInSeconds}"),
            )
            return ChatTextError.RateLimitBreached(limits, rateLimitResult.secondsUntilReset)
        }

        // Check message content
        if (message.isBlank()) {
            return ChatTextError.MessageIsBlank()
        }

        // Example: after setCharacterLimit(500), a text of length 600 returns
        // CharacterLimitExceeded(500) and nothing is sent.
        if (TextUtils.getUserPerceivedLength(message) > characterLimit) {
            return ChatTextError.CharacterLimitExceeded(characterLimit)
        }

        // Send via socket in the background; failures are only logged
        scope.launch {
            try {
                sendTextMessageSocket(message, peerIds)
            } catch (e: Exception) {
                RtkLogger.error("BaseChatController: Failed to send text message via socket", e)
            }
        }

        // Null is returned before the socket call completes, so it means only that every check
        // passed.
        return null
    }

    /**
     * Updates the character limit for the chat.
     */
    override fun setCharacterLimit(characterLimit: Int): ChatConfigError? {
        // Only -1 and 1..2000 are accepted. Examples: 0, -5 and 2001 return ChatConfigError and
        // leave the limit unchanged, 500 sets 500, and -1 sets 2000.
        if (characterLimit < -1 || characterLimit == 0 || characterLimit > DEFAULT_CHARACTER_LIMIT) {
            return ChatConfigError(ERR_MSG_INVALID_CHAR_LIMIT_INPUT)
        }

        _characterLimit = if (characterLimit == -1) DEFAULT_CHARACTER_LIMIT else characterLimit
        return null
    }

    /**
     * @suppress
     */
    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    /**
     * @suppress
     */
    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
    ): Result<Unit, ChatFileError>

    /**
     * @suppress
     */
    protected abstract suspend fun sendImageMessageSocket(
        path: String,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    /**
     * Sends a file message to peers.
     */
    override suspend fun sendFileMessageToPeers(
        fileUri: RtkUri,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError> {
        RtkLogger.debug("RealtimeKitChat::sendFileMessage")

        // Check permission
        val isPrivateMessage = peerIds.isNotEmpty()
        // File sends are gated like text: the canSendPrivateChatFile flag when peerIds is
        // non-empty, otherwise the participant's canSendFiles permission. Image sends use the same
        // two flags.
        val hasPermission = if (isPrivateMessage) {
            canSendPrivateChatFile
        } else {
            selfParticipant.permissions.chat.canSendFiles
        }

        if (!hasPermission) {
            val tag = if (isPrivateMessage) "private_chat_permission_denied" else "chat_permission_denied"
            RtkLogger.debug("RealtimeKitChat::sendFileMessageToPeers::$tag")
            val errorMessage = if (isPrivateMessage) ERR_MSG_PERMISSION_DENIED_SEND_FILE_PRIVATE else ERR_MSG_PERMISSION_DENIED_SEND_FILE
            return Result.Failure(ChatFileError.PermissionDenied(errorMessage))
        }

        // Check rate limit
        val rateLimitResult = messageRateLimiters.file.checkRateLimit()
        // Files have their own limiter, separate from text and image. It is checked before the
        // file is read, so a breach returns without touching storage.
        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val limits = messageRateLimiters.file.limits
            RtkLogger.warn(
                "RealtimeKitChat::sendFileMessage::rate limit reached",
                mapOf("MaxMessages" to "${limits.maxMessages}", "Interval" to "${limits.intervalInSeconds}"),
            )
            return Result.Failure(ChatFileError.RateLimitBreached(limits, rateLimitResult.secondsUntilReset))
        }

        // A null PlatformFile means the URI could not be opened. The call then ends with
        // ReadFailed before any upload.
        val file = platformUtilsProvider.getPlatformUtils().getPlatformFile(fileUri)
        if (file == null) {
            RtkLogger.error("RealtimeKitChat::sendFileMessageToPeers::chat_read_file_failed")
            return Result.Failure(ChatFileError.ReadFailed(ERR_MSG_IMG_READ_FAILED))
        }

        // Only the upload and the socket send remain. Generic files get no type check.
        return sendFileMessageInternal(file, peerIds)
    }

    /**
     * Sends an image message to peers.
     */
    override suspend fun sendImageMessageToPeers(
        imageUri: RtkUri,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError> {
        RtkLogger.debug("RealtimeKitChat::sendImageMessage")

        // Check permission
        val isPrivateMessage = peerIds.isNotEmpty()
        val hasPermission = if (isPrivateMessage) {
            canSendPrivateChatFile
        } else {
            selfParticipant.permissions.chat.canSendFiles
        }

        if (!hasPermission) {
            RtkLogger.warn("RealtimeKitChat::sendImageMessageToPeers::permission_denied")
            val errorMessage = if (isPrivateMessage) ERR_MSG_PERMISSION_DENIED_SEND_FILE_PRIVATE else ERR_MSG_PERMISSION_DENIED_SEND_FILE
            return Result.Failure(ChatFileError.PermissionDenied(errorMessage))
        }

        // Check rate limit
        val rateLimitResult = messageRateLimiters.image.checkRateLimit()
        // This uses the image limiter, so image sends and file sends are counted independently.
        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val limits = messageRateLimiters.image.limits
            RtkLogger.warn(
                "RealtimeKitChat::sendImageMessage::rate limit reached",
                mapOf("MaxMessages" to "${limits.maxMessages}", "Interval" to "${limits.intervalInSeconds}"),
            )
            return Result.Failure(ChatFileError.RateLimitBreached(limits, rateLimitResult.secondsUntilReset))
        }

        // Get file
        val file = platformUtilsProvider.getPlatformUtils().getPlatformFile(imageUri)
        if (file == null) {
            RtkLogger.error("RealtimeKitChat::sendImageMessage::cannot read file")
            return Result.Failure(ChatFileError.ReadFailed(ERR_MSG_IMG_READ_FAILED))
        }

        // The type check is left to sendImageMessageInternal, so it happens after the rate-limit
        // check and after the file is read.
        return sendImageMessageInternal(file, peerIds)
    }

    /**
     * This is the shared tail of image sending: type check, upload, then the socket call with the
     * uploaded location. Success here means the upload succeeded and the socket call reported
     * success.
     */
    private suspend fun sendImageMessageInternal(
        file: PlatformFile,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError> {
        // Check image type
        if (!ACCEPTED_IMAGE_TYPES.contains(file.mimeType)) {
            RtkLogger.error("sendImageMessage::image type ${file.mimeType} not supported")
            return Result.Failure(ChatFileError.FileFormatNotAllowed(ERR_MSG_IMG_FORMAT_NOT_ALLOWED))
        }

        // An exception from uploadFile is turned into UploadFailed without logging. An
        // UploadFailed result logs its reason first.
        val uploadResult = try {
            chatFileUploader.uploadFile(file)
        } catch (_: Exception) {
            return Result.Failure(ChatFileError.UploadFailed())
        }

        return when (uploadResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                sendImageMessageSocket(uploadResult.location, peerIds)
            }

            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                RtkLogger.error("RealtimeKitChat::sendImageMessage::${uploadResult.reason}")
                Result.Failure(ChatFileError.UploadFailed())
            }
        }
    }

    /**
     * This follows the same upload-then-send flow as images, without a type check. The uploaded
     * location, the local file name and size, and peerIds go to the sendFileMessageSocket overload
     * that takes peerIds.
     */
    private suspend fun sendFileMessageInternal(
        file: PlatformFile,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError> {
        val uploadResult = try {
            chatFileUploader.uploadFile(file)
        } catch (e: Exception) {
            return Result.Failure(ChatFileError.UploadFailed())
        }

        return when (uploadResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                sendFileMessageSocket(uploadResult.location, file.name, file.size, peerIds)
            }

            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                RtkLogger.error("RealtimeKitChat::sendFileMessage::failure_upload_file")
                Result.Failure(ChatFileError.UploadFailed())
            }
        }
    }

    /**
     * Converts a message time in seconds into a user-displayable time string.
     */
    protected fun parseTime(t: Long?): String {
        val platformUtils = platformUtilsProvider.getPlatformUtils()
        // t is in seconds and is multiplied by 1000 before formatting, so 1 becomes 1000
        // milliseconds. A null t throws IllegalStateException through error, so callers must pass
        // a time.
        return platformUtils.getUserDisplayableTime((t ?: error("Message time is null")) * 1000)
    }

    /**
     * This is set up while the base constructor runs, so collecting the text limiter's reset
     * events in scope starts as soon as the controller exists. The jobs are kept only so that
     * stopRateLimitResetEventCollection can cancel them.
     */
    private val rateLimitResetEventJobs: List<Job> =
        listOf(messageRateLimiters.text).map {
            it.rateLimitResetEvent.onEach {
                // A reset is passed on to listeners only while the local participant has joined
                // the socket. Resets that happen before joining are dropped, not queued.
                if (selfParticipant.socketJoined) emitEvent { listener -> listener.onMessageRateLimitReset() }
            }.launchIn(scope)
        }

    /**
     * Stops observing rate-limit reset events for the controller.
     */
    internal fun stopRateLimitResetEventCollection() {
        // Cancelling stops only the collection; the limiters keep their own state. Nothing in this
        // class restarts the jobs afterward.
        rateLimitResetEventJobs.forEach { it.cancel() }
    }

    /**
     * Loads chat messages upon joining a room.
     */
    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus,
    ) {
        // The join payload is not used. Joining only triggers a full reload, which replaces the
        // whole list and throws nothing back here, because loadChatMessages catches exceptions.
        scope.launch { loadChatMessages() }
    }

    /**
     * @suppress
     */
    override fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage> {
        // Only messages whose targets include both the given participant and the local user are
        // selected. A message aimed at the participant without the local user, or one with null or
        // empty targets, is left out.
        return _messages.filter {
            val targetUserIds = it.targetUserIds ?: emptyList()
            targetUserIds.contains(participant.userId) && targetUserIds.contains(selfParticipant.userId)
        }
    }

    /**
     * Returns all messages sent by a specific user, including private messages.
     */
    override fun getMessagesByUser(userId: String): List<ChatMessage> {
        // The id must match exactly, and an unknown id yields an empty list.
        return _messages.filter { it.userId == userId }
    }

    /**
     * Returns all messages that match a specified type.
     */
    override fun getMessagesByType(type: ChatMessageType): List<ChatMessage> {
        // This filters the full store, so private messages of that type are included as well.
        return _messages.filter { it.type == type }
    }

    /**
     * Fetches chat messages that were sent in the room.
     */
    override suspend fun fetchPublicMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
    ): Result<FetchMessagesResult, String> = fetchMessagesPaginated(timestamp, size, reversed, null)

    /**
     * This takes the same path as the public fetch and differs only in the filter passed on:
     * userId here, pinned = true for pinned messages, and null for public messages.
     */
    override suspend fun fetchPrivateMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        userId: String,
    ) = fetchMessagesPaginated(timestamp, size, reversed, GetPaginatedChatMessageFilters(userId = userId))

    override suspend fun fetchPinnedMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
    ) = fetchMessagesPaginated(timestamp, size, reversed, GetPaginatedChatMessageFilters(pinned = true))

    /**
     * All three paginated fetches share the fetch limiter, so calls of any kind count against one
     * budget. A breach returns a plain string failure before the socket is contacted.
     */
    private suspend fun fetchMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        filters: GetPaginatedChatMessageFilters?,
    ): Result<FetchMessagesResult, String> {
        val rateLimitResult = messageRateLimiters.fetch.checkRateLimit(scope)
        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            RtkLogger.warn("RealtimeKitChat::fetchMessagesPaginated::rate limit reached")
            return Result.Failure(ERR_MSG_FETCH_RATE_LIMIT_EXCEEDED)
        }

        return fetchMessagesPaginatedSocket(timestamp, size, reversed, filters)
    }

    /**
     * This is declared to throw IOException. loadChatMessages catches any Exception around this
     * call, so such failures are logged there and not passed to its caller.
     */
    @Throws(IOException::class)
    protected abstract suspend fun getChatMessages(): List<ChatMessage>

    /**
     * @suppress
     */
    protected abstract suspend fun fetchMessagesPaginatedSocket(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        filters: GetPaginatedChatMessageFilters?,
    ): Result<FetchMessagesResult, String>
}
