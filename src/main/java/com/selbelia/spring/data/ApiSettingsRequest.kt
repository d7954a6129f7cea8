/*
 * Request body carrying optional, untyped JSON objects for alarm and playback settings.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Both fields default to null, so either can be set alone.
 */
@Serializable
data class ApiSettingsRequest(
    @SerialName("alarm_settings") val alarmSettings: JsonObject? = null,
    @SerialName("playback_settings") val playbackSettings: JsonObject? = null,
)
