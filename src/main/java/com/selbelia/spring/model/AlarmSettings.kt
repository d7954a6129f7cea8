/*
 * Immutable bundle of eight independent notification toggles, copied rather than mutated.
 */
package com.selbelia.spring.model

/**
 * Defaults turn on every alert and live push, leaving marketing and doNotDisturb off.
 */
data class AlarmSettings(
    val newFanAlert: Boolean = true,
    val likeAlert: Boolean = true,
    val marketingAlert: Boolean = false,
    val doNotDisturb: Boolean = false,
    val castReplyAlert: Boolean = true,
    val talkReplyAlert: Boolean = true,
    val fanBoardAlert: Boolean = true,
    val livePushEnabled: Boolean = true,
)
