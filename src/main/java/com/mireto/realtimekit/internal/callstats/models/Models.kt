/*
 * Results of the connectivity and throughput tests.
 */
package com.mireto.realtimekit.internal.callstats.models

enum class Environment { STAGING, PRODUCTION }

/**
 * ReflexiveConnectivityTest sets connectivity to whether a reflexive candidate was found.
 */
data class TestResult(val connectivity: Boolean)

/**
 * Only reflexive is nullable; host and relay always hold a value.
 */
data class IceConnectivity(val host: Boolean, val relay: Boolean, val reflexive: Boolean?)

data class ParsedIceCandidate(val type: String, val protocol: String, val address: String)

data class RttStats(val rtt: Long, val backendRtt: Long)

data class DataThroughputTestResults(val rtt: Long, val backendRtt: Long, val bitRate: Long)
