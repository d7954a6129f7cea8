/*
 * Persists pending listener leave requests in private shared preferences as a set of encoded
 * strings, so they outlive the process until completed. enqueue adds an entry, pending decodes all
 * entries and prunes those that fail to decode, and complete removes the matching entry. Every
 * write goes through updateEntries, which copies the stored set under a shared lock and commits
 * synchronously.
 */
package com.selbelia.spring.data

import android.content.Context
import android.util.Log

class LiveListenerLeaveQueue(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun enqueue(roomId: String, sessionId: String) {
        require(roomId.isNotBlank()) { "Live room ID is required" }
        require(sessionId.isNotBlank()) { "Live session ID is required" }
        // Entries live in a set, so enqueuing the same room and session twice keeps one entry.
        updateEntries { entries ->
            entries.add(
                encodePendingLiveListenerLeave(
                    PendingLiveListenerLeave(roomId = roomId, sessionId = sessionId),
                ),
            )
        }
    }

    fun pending(): List<PendingLiveListenerLeave> {
        // Only the read is locked; decoding and logging run outside the lock.
        val entries = synchronized(lock) {
            preferences.getStringSet(KEY_PENDING, emptySet())?.toList().orEmpty()
        }
        val requests = mutableListOf<PendingLiveListenerLeave>()
        val invalidEntries = mutableSetOf<String>()
        entries.forEach { entry ->
            try {
                requests += decodePendingLiveListenerLeave(entry)
            } catch (error: IllegalArgumentException) {
                Log.e(TAG, "Discarding malformed pending Live leave request", error)
                invalidEntries += entry
            }
        }
        // The removal re-reads the set under the lock, so entries enqueued meanwhile are kept.
        if (invalidEntries.isNotEmpty()) updateEntries { it.removeAll(invalidEntries) }
        return requests
    }

    fun complete(request: PendingLiveListenerLeave) {
        updateEntries { entries -> entries.remove(encodePendingLiveListenerLeave(request)) }
    }

    private fun updateEntries(update: (MutableSet<String>) -> Unit) {
        synchronized(lock) {
            // The set returned by getStringSet must not be modified, hence the copy.
            val entries = (preferences.getStringSet(KEY_PENDING, emptySet()) ?: emptySet()).toMutableSet()
            update(entries)
            // commit writes synchronously and returns false on failure, which becomes an
            // IllegalStateException here.
            check(preferences.edit().putStringSet(KEY_PENDING, entries).commit()) {
                "Could not persist pending Live leave requests"
            }
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "spring_pending_live_leaves"
        const val KEY_PENDING = "pending"
        const val TAG = "LiveListenerLeaveQueue"
        /**
         * The lock lives in the companion, so all instances in the process serialise their
         * read-modify-write cycles on the same file.
         */
        val lock = Any()
    }
}

/*
 * Encodes a pending leave as a length-prefixed string and parses it back, signalling malformed
 * input with IllegalArgumentException, which the queue treats as grounds to discard the entry.
 */
// Format: "<room ID length>:<room ID><session ID>".
fun encodePendingLiveListenerLeave(request: PendingLiveListenerLeave): String =
    "${request.roomId.length}:${request.roomId}${request.sessionId}"

/**
 * The length prefix, not a second separator, marks where the room ID ends, so either ID may
 * contain colons.
 */
fun decodePendingLiveListenerLeave(encoded: String): PendingLiveListenerLeave {
    val separator = encoded.indexOf(':')
    require(separator > 0) { "Missing room ID length" }

    val roomIdLength = encoded.substring(0, separator).toIntOrNull()
    require(roomIdLength != null && roomIdLength > 0) { "Invalid room ID length" }

    val roomIdStart = separator + 1
    // Strict less-than keeps at least one character for the session ID: "3:abcxy" has length 7,
    // start 2, and 3 < 5 gives room abc, session xy.
    require(roomIdLength < encoded.length - roomIdStart) { "Missing room or session ID" }

    val roomIdEnd = roomIdStart + roomIdLength
    val request = PendingLiveListenerLeave(
        roomId = encoded.substring(roomIdStart, roomIdEnd),
        sessionId = encoded.substring(roomIdEnd),
    )
    require(request.roomId.isNotBlank() && request.sessionId.isNotBlank()) {
        "Room and session IDs must not be blank"
    }
    return request
}
