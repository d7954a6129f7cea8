/*
 * Chat rate limits and the results of paged message fetches.
 */
package com.mireto.realtimekit.chat.models

import com.mireto.realtimekit.chat.ChatMessage

data class MessageRateLimit(val maxInvocations: Int, val periodInSeconds: Long) {
    val maxMessages: Int get() = maxInvocations
    val intervalInSeconds: Long get() = periodInSeconds
}

data class FetchMessagesResult(val messages: List<ChatMessage>, val next: Boolean)

data class GetMessagesResult(val messages: List<ChatMessage>, val next: Boolean)
