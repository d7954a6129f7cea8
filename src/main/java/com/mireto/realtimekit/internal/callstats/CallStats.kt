/*
 * Call telemetry: records the call-join event with the peer's metadata and keeps what the
 * connectivity tests share (logger and scope).
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.callstats.events.PeerMetaData
import com.mireto.realtimekit.internal.callstats.models.Environment
import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.IRtkLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class CallStats(
    private val observer: CallStatsObserver,
    private val environment: Environment,
    private val apiClient: IApiClient,
    private val logger: IRtkLogger,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Built once with this object's logger and scope, so whatever uses measurements shares them.
     */
    internal val measurements = CallStatsMeasurements(logger, coroutineScope)
    /**
     * Every call-join is appended here inside the launched coroutine, before the send, so the
     * entry stays even when sending fails; nothing here removes entries.
     */
    private val events = mutableListOf<Pair<String, PeerMetaData>>()

    /**
     * Returns as soon as the coroutine is launched, so the caller learns nothing of whether the
     * event reached the server.
     */
    fun sendCallJoinEvent(peerMetaData: PeerMetaData) {
        coroutineScope.launch {
            events.add("callJoin" to peerMetaData)
            try {
                apiClient.sendCallStatsEvent(
                    buildJsonObject {
                        put("event", "callJoin")
                        put("peerId", peerMetaData.peerId)
                        put("userId", peerMetaData.userId)
                        put("roomUuid", peerMetaData.roomUuid)
                        put("meetingType", peerMetaData.meetingType)
                        put("sdkName", peerMetaData.sdkName)
                        put("sdkVersion", peerMetaData.sdkVersion)
                        put("osName", peerMetaData.deviceInfo.osName)
                    },
                )
            } catch (e: Exception) {
                // Any exception from the send is only logged as a warning, so the info log below
                // still runs.
                logger.warn("CallStats::callJoin not sent: ${e.message}")
            }
            // Logged whether or not the send worked; it adds the environment name, STAGING or
            // PRODUCTION, which the sent event does not carry.
            logger.info(
                "CallStats::callJoin",
                mapOf(
                    "environment" to environment.name,
                    "peerId" to peerMetaData.peerId,
                    "meetingType" to peerMetaData.meetingType,
                    "sdkVersion" to peerMetaData.sdkVersion,
                ),
            )
        }
    }
}

internal class CallStatsMeasurements(
    val logger: IRtkLogger,
    val coroutineScope: CoroutineScope,
)
