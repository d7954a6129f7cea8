/*
 * Exposes the meeting chat to app code as a thin layer over a BaseChatController. Reads of the
 * cached message lists block the caller while they run in the serial scope's context. Sends, pins
 * and fetches are launched on that scope, and their results are handed back to callbacks on the
 * main thread. Edits and deletes pass a callback to the controller and re-post its answer onto the
 * main thread. Listener registration comes from PublicAPIEmitter, with the controller as the
 * object behind it.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

/**
 * serialScope is where all controller work started by this class runs, so those calls share one
 * context instead of racing on arbitrary threads.
 */
class RtkChat(internal val chatController: BaseChatController, private val serialScope: CoroutineScope) : PublicAPIEmitter<RtkChatEventListener>() {
    /**
     * A MainScope runs on the main dispatcher, so every callback launched here reaches the app on
     * the main thread, whichever thread produced the result.
     */
    private val clientResultScope = MainScope()

    /**
     * Gives PublicAPIEmitter the controller as the object behind the listeners of type
     * RtkChatEventListener.
     */
    override val emitterSuperClass: BaseChatController = chatController

    /**
     * Returns list of chat messages received by you.
     */
    fun getMessages(): List<ChatMessage> = runBlocking(serialScope.coroutineContext) {
        // runBlocking with the serial scope's context makes the caller wait until this read has
        // run in that context, so it is ordered with the work this class launches there.
        chatController.messages
    }

    /**
     * Returns list of chat messages received via private channel.
     */
    fun getPrivateChatMessages(): List<ChatMessage> = runBlocking(serialScope.coroutineContext) {
        // Same blocking read as getMessages(), here for the private-channel list held by the
        // controller.
        chatController.privateChatMessages
    }

    /**
     * Returns specific list of chat messages received via private channel,
     * these messages can either be those sent by you to them,
     * or those sent by them to you.
     */
    fun getPrivateChatMessages(participant: RtkRemoteParticipant) = chatController.getPrivateChatMessages(participant)

    /**
     * Gets the chat character limit.
     * You can use this to show suitable errors to the user
     * when the send message fails due to validation.
     */
    fun getCharacterLimit(): Int = chatController.getCharacterLimit()

    /**
     * Gets the chat message rate limit.
     * You can use this to show suitable errors to the user
     * when the send message fails due to validation.
     */
    fun getMessageRateLimit(): MessageRateLimit = chatController.getMessageRateLimit()

    /**
     * Pin a message with given [messageId]
     */
    fun pin(messageId: String, onResult: (ChatPinError?) -> Unit) = setPinState(messageId, true, onResult)

    /**
     * Unpin a message with given [messageId]
     */
    fun unpin(messageId: String, onResult: (ChatPinError?) -> Unit) = setPinState(messageId, false, onResult)

    /**
     * Updates the text message defined with the [messageId] with a new message,
     */
    fun editTextMessage(messageId: String, newMessage: String, onResult: (ChatEditError?) -> Unit) {
        // The controller reports through a callback rather than a suspend result, so the answer is
        // re-launched on clientResultScope to guarantee onResult runs on the main thread; a null
        // argument means the edit succeeded.
        chatController.editTextMessage(messageId, newMessage) {
            clientResultScope.launch { onResult(it) }
        }
    }

    /**
     * Updates the image message defined with the [messageId] with a new image [imageUri].
     */
    fun editImageMessage(messageId: String, imageUri: RtkUri, onResult: (ChatEditError?) -> Unit) {
        // Same main-thread hand-off as editTextMessage, with an image RtkUri as the new content.
        chatController.editImageMessage(messageId, imageUri) {
            clientResultScope.launch { onResult(it) }
        }
    }

    /**
     * Updates the file message defined with the [messageId] with a new file [fileUri].
     */
    fun editFileMessage(messageId: String, fileUri: RtkUri, onResult: (ChatEditError?) -> Unit) {
        // Same main-thread hand-off as editTextMessage, with a file RtkUri as the new content.
        chatController.editFileMessage(messageId, fileUri) {
            clientResultScope.launch { onResult(it) }
        }
    }

    /**
     * Deletes a message defined with the [messageId]
     */
    fun deleteMessage(messageId: String, onResult: (ChatDeleteError?) -> Unit) {
        // A null ChatDeleteError passed to onResult means the delete succeeded; the hand-off
        // matches the edit methods.
        chatController.deleteMessage(messageId) {
            clientResultScope.launch { onResult(it) }
        }
    }


    /**
     * Loads public chat messages from the server paginated.
     *
     * @param timestamp this timestamp in milliseconds will be set as reference to fetch the messages,
     * whether before or after it depends on what [reversed] flag is set
     * @param limit the amount of messages to be fetched at most,
     * @param reversed this flag sets the order of messages, true by default
     */
    fun fetchPublicMessages(timestamp: Long = Clock.System.now().toEpochMilliseconds(), limit: Int,
                            reversed: Boolean = true, onResult: (Result<FetchMessagesResult, String>) -> Unit) {
        // The default timestamp is taken when the call is made, so omitting it pages from the
        // current epoch milliseconds. withContext keeps the serial coroutine suspended until
        // onResult returns on the main thread, unlike the send and pin paths, which launch the
        // callback separately and move on.
        serialScope.launch {
            val result = chatController.fetchPublicMessagesPaginated(timestamp, limit, reversed)
            withContext(Dispatchers.Main) { onResult(result) }
        }
    }

    /**
     * Loads private chat messages for the [userId] provided, from the server paginated,
     * @see fetchPublicMessages
     */
    fun fetchPrivateMessages(userId: String, timestamp: Long = Clock.System.now().toEpochMilliseconds(),
                             limit: Int, reversed: Boolean = true, onResult: (Result<FetchMessagesResult, String>) -> Unit) {
        serialScope.launch {
            // userId goes last to the controller, after the paging arguments, even though it comes
            // first in this method's signature.
            val result = chatController.fetchPrivateMessagesPaginated(timestamp, limit, reversed, userId)
            withContext(Dispatchers.Main) { onResult(result) }
        }
    }

    /**
     * Loads pinned messages from the server paginated,
     * @see fetchPublicMessages
     */
    fun fetchPinnedMessages(timestamp: Long = Clock.System.now().toEpochMilliseconds(),
                            limit: Int, reversed: Boolean = true, onResult: (Result<FetchMessagesResult, String>) -> Unit) {
        serialScope.launch {
            // Pinned messages use the same paging contract and main-thread delivery as
            // fetchPublicMessages.
            val result = chatController.fetchPinnedMessagesPaginated(timestamp, limit, reversed)
            withContext(Dispatchers.Main) { onResult(result) }
        }
    }

    /**
     * pin and unpin both route here, differing only in newState. A Result.Success becomes a null
     * error, and a Result.Failure passes its ChatPinError through. The callback is launched on
     * clientResultScope, so the serial coroutine finishes without waiting for the app's handler.
     */
    private fun setPinState(messageId: String, newState: Boolean, onResult: (ChatPinError?) -> Unit) {
        serialScope.launch {
            val result = chatController.pinMessage(messageId, newState)
            clientResultScope.launch {
                when (result) {
                    is Result.Success -> onResult(null)
                    is Result.Failure -> onResult(result.value)
                }
            }
        }
    }

    /**
     * Get a list of all messages sent by a specific participant
     *
     * @param userId id of remote participant whose message you're looking for.
     * @return a list containing all messages sent by remote participant and received by you. If there are no messages sent by participant, an empty list is returned.
     */
    fun getMessagesByUser(userId: String): List<ChatMessage> {
        // Unlike getMessages(), this is not wrapped in runBlocking, so the controller is queried
        // directly on the caller's thread.
        return chatController.getMessagesByUser(userId)
    }

    /**
     * Get a list of all messages of a specific type that you have received
     *
     * @param type [ChatMessageType] corresponding to the message type of the type of messages you want to parse.
     * @return a list containing all messages of that message type that you have sent and received. If there are no such type of messages , an empty list is returned.
     */
    fun getMessagesByType(type: ChatMessageType) = chatController.getMessagesByType(type)

    /**
     * Send a message to all other participants in the meeting room.
     */
    fun sendTextMessage(message: String): ChatTextError? {
        // An empty peer list is how this class asks for a message to everyone, as opposed to the
        // peer-targeted overload below. The controller's error, if any, is returned synchronously
        // rather than through a callback.
        return sendTextMessage(
            message,
            listOf(),
        )
    }

    /**
     * Send a message to a specific group of participants in the meeting room(send private message to peers).
     *
     * @param peerIds An array containing the peerIds of one or more peers. Only these peers will receive the message.
     */
    fun sendTextMessage(message: String, peerIds: List<String>): ChatTextError? =
        chatController.sendMessageToPeers(message, peerIds)

    /**
     * Send an image file to all other participants in the meeting room.
     *
     * @param imageUri an [RtkUri] pointing to an image file on device
     * @param onResult a callback notified with the error, if any
     */
    fun sendImageMessage(imageUri: RtkUri, onResult: (ChatFileError?) -> Unit) {
        // Broadcast form: it delegates with an empty peer list, and onResult still fires on the
        // main thread.
        sendImageMessage(imageUri, listOf(), onResult)
    }

    /**
     * Send an image file to a specific group of participants in the meeting room(send private message to peers).
     *
     * @param imageUri an [RtkUri] pointing to an image file on device
     * @param peerIds An array containing the peerIds of one or more peers. Only these peers will receive the message.
     * @param onResult a callback notified with the error, if any
     */
    fun sendImageMessage(imageUri: RtkUri, peerIds: List<String>, onResult: (ChatFileError?) -> Unit) {
        // The upload and send run on the serial scope. The outcome is flattened to a nullable
        // ChatFileError, so null means success, and that value is delivered on the main thread.
        serialScope.launch {
            val result = chatController.sendImageMessageToPeers(imageUri, peerIds)
            clientResultScope.launch {
                when (result) {
                    is Result.Success -> onResult(null)
                    is Result.Failure -> onResult(result.value)
                }
            }
        }
    }

    /**
     * Send a file to all other participants in the meeting room.
     *
     * @param fileUri an [RtkUri] pointing to a file on device
     * @param onResult a callback notified with the error, if any
     */

    fun sendFileMessage(fileUri: RtkUri, onResult: (ChatFileError?) -> Unit) {
        // Broadcast form of the file send: it delegates with an empty peer list.
        sendFileMessage(fileUri, listOf(), onResult)
    }

    /**
     * Send a file to a specific group of participants in the meeting room(send private message to peers).
     *
     * @param fileUri an [RtkUri] pointing to a file on device
     * @param peerIds An array containing the peerIds of one or more peers. Only these peers will receive the message.
     * @param onResult a callback notified with the error, if any
     */

    fun sendFileMessage(fileUri: RtkUri, peerIds: List<String>, onResult: (ChatFileError?) -> Unit) {
        // Mirrors sendImageMessage: the controller's Result becomes a nullable ChatFileError,
        // delivered on the main thread without holding the serial coroutine.
        serialScope.launch {
            val result = chatController.sendFileMessageToPeers(fileUri, peerIds)
            clientResultScope.launch {
                when (result) {
                    is Result.Success -> onResult(null)
                    is Result.Failure -> onResult(result.value)
                }
            }
        }
    }

    /**
     * Retrieve a list of messages up to a specified count.
     *
     * @param timestamp (epochMillis) at which you want to start searching for messages.
     *
     * @param size Maximum number of messages you wish to receive.
     *
     * @param offset The number of messages to skip before starting to collect the result set.
     *
     * @param reversed A boolean setting the order of the messages.
     *
     * @param onResult a callback set to be notified of different types of responses (either success or failure). If response success, you'll get a [GetMessagesResult] corresponding to the request. If failure, you'll receive an error message.
     */

    @Deprecated(
        "Use getMessages with a (Result<GetMessagesResult, String>) -> Unit callback instead.",
        ReplaceWith(
            "getMessages(timestamp, size, offset, reversed) { result ->\n" +
                "    when (result) {\n" +
                "        is Result.Success -> onResult(result.value, null)\n" +
                "        is Result.Failure -> onResult(null, result.value)\n" +
                "    }\n" +
                "}",
        ),
    )
    /**
     * offset defaults to 0, but reversed after it has no default, so callers who skip offset must
     * pass reversed and onResult by name or as a trailing lambda.
     */
    fun getMessages(
        timestamp: Long,
        size: Int,
        offset: Int = 0,
        reversed: Boolean,
        onResult: (GetMessagesResult?, String?) -> Unit,
    ) {
        // The lambda takes one parameter, so Kotlin resolves this call to the Result-based
        // overload below rather than back to this method. Each branch fills exactly one of the two
        // callback arguments: the result on success, or the error text on failure.
        getMessages(timestamp, size, offset, reversed) { result ->
            when (result) {
                is Result.Success -> onResult(result.value, null)
                is Result.Failure -> onResult(null, result.value)
            }
        }
    }

    /**
     * Result-based paging over the whole message history. size caps the page, and offset skips
     * that many messages from timestamp in the direction chosen by reversed.
     */
    fun getMessages(
        timestamp: Long,
        size: Int,
        offset: Int = 0,
        reversed: Boolean,
        onResult: (Result<GetMessagesResult, String>) -> Unit,
    ) {
        // The query runs on the serial scope, and withContext delivers the Result on the main
        // thread before the coroutine ends, as in the fetch methods.
        serialScope.launch {
            val result = chatController.getMessagesPaginated(timestamp, size, offset, reversed)
            withContext(Dispatchers.Main) { onResult(result) }
        }
    }

    /**
     * Set character limit for message.
     *
     * @param characterLimit Maximum number of characters you allow the in a message.
     */

    fun setCharacterLimit(characterLimit: Int) = chatController.setCharacterLimit(characterLimit)

    /**
     * Set message rate limit for participants.
     *
     * @param maxMessages Maximum Number of messages you allow the participant to send.
     * @param intervalInSeconds Timeframe in seconds in which this limit will be applied.
     */

    fun setMessageRateLimit(maxMessages: Int, intervalInSeconds: Long) = chatController.setRateLimit(maxMessages, intervalInSeconds)
}
