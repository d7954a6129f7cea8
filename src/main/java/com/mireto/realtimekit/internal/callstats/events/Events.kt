/*
 * Payloads of call-stats events.
 */
package com.mireto.realtimekit.internal.callstats.events

/**
 * memory is typed Any?, so it may hold any value or null; CallStats reads only osName from this
 * class.
 */
data class DeviceInfo(
    val isMobile: Boolean,
    val osName: String,
    val osVersion: String,
    val cpus: Int,
    val memory: Any?,
)

/**
 * CallStats sends peerId, userId, roomUuid, meetingType, sdkName and sdkVersion from here, plus
 * osName from deviceInfo.
 */
data class PeerMetaData(
    val metaData: Map<String, Any?>,
    val deviceInfo: DeviceInfo,
    val displayName: String?,
    val peerId: String,
    val userId: String,
    val roomUuid: String,
    val permissions: Map<String, Any?>,
    val participantRole: String?,
    val meetingType: String,
    val sdkName: String,
    val sdkVersion: String,
)
