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

internal class CallStats(
    private val observer: CallStatsObserver,
    private val environment: Environment,
    private val apiClient: IApiClient,
    private val logger: IRtkLogger,
    private val coroutineScope: CoroutineScope,
) {
    internal val measurements = CallStatsMeasurements(logger, coroutineScope)
    private val events = mutableListOf<Pair<String, PeerMetaData>>()

    fun sendCallJoinEvent(peerMetaData: PeerMetaData) {
        coroutineScope.launch {
            events.add("callJoin" to peerMetaData)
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
