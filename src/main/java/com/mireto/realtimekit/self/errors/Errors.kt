/*
 * Why an audio, video or screen-share change of the local participant failed.
 */
package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.models.RtkMeetingType

/**
 * Reasons that carry no data are singleton objects. Only AudioOperationFailed carries data: an
 * optional message.
 */
sealed class AudioError {
    object PresetPermissionDenied : AudioError()
    object DevicePermissionDenied : AudioError()
    class AudioOperationFailed(val msg: String? = null) : AudioError()

    /**
     * Gives the case's simple class name, for example "PresetPermissionDenied"; the msg of
     * AudioOperationFailed does not appear in it.
     */
    override fun toString(): String = this::class.simpleName.orEmpty()
}

/**
 * All of these cases are plain classes, not objects, so two PresetPermissionDenied values are
 * different instances and are not equal under ==. Match them with `is`.
 */
sealed class VideoError {
    class UnsupportedForMeetingType(val meetingType: RtkMeetingType) : VideoError()
    class PresetPermissionDenied : VideoError()
    class DevicePermissionDenied : VideoError()
    class VideoOperationFailed(val msg: String? = null) : VideoError()
}

sealed class ScreenShareError {
    class UnsupportedForMeetingType(val meetingType: RtkMeetingType) : ScreenShareError()
    object PresetPermissionDenied : ScreenShareError()
    /**
     * maxCount is the limit on active screen shares that was reached.
     */
    class MaxActiveScreenSharesReached(val maxCount: Int) : ScreenShareError()
}
