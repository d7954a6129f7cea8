/*
 * Lifecycle stages a live broadcast can report, from IDLE to FAILED.
 */
package com.selbelia.spring.data

enum class LiveBroadcastStatus {
    IDLE,
    PREPARING,
    STARTING,
    PUBLISHING,
    RECONNECTING,
    STOPPING,
    FAILED,
}
