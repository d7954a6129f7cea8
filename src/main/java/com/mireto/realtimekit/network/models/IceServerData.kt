/*
 * An ICE server as the meeting server lists it.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServerData(val urls: List<String>, val username: String? = null, val credential: String? = null)
