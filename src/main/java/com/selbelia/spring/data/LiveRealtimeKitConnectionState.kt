/*
 * Lifecycle states of a RealtimeKit media connection, from connecting to ended.
 */
package com.selbelia.spring.data

enum class LiveRealtimeKitConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED,
    ENDED
}
