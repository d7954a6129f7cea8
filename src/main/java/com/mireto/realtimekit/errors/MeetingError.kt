/*
 * Errors reported by the meeting lifecycle calls.
 */
package com.mireto.realtimekit.errors

/**
 * message is nullable. Only UnknownError can carry null or a caller's own text, and the other two
 * errors use fixed text.
 */
sealed class MeetingError(val message: String?) {
    class UnknownError(msg: String? = null) : MeetingError(msg)
    class InvalidAuthToken : MeetingError("invalid auth token")
    class JoinRoomFailed : MeetingError("join room failed")

    /**
     * Example: InvalidAuthToken prints as InvalidAuthToken(invalid auth token).
     */
    override fun toString(): String = "${this::class.simpleName}($message)"
}
