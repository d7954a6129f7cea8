/*
 * Live transcripts: their data and listener, and the public wrapper.
 */
package com.mireto.realtimekit.ai

/**
 * One transcript line. isPartial flags a partial transcript, and isPartialTranscript() returns the
 * same flag.
 */
data class RtkTranscriptionData(
    val id: String,
    val peerId: String,
    val participantId: String,
    val customParticipantId: String,
    val name: String,
    val transcript: String,
    val isPartial: Boolean,
    val timestampMs: Long,
) {
    fun isPartialTranscript(): Boolean = isPartial
}

interface RtkAiEventListener {
    fun onTranscript(transcript: RtkTranscriptionData) {}
}

/**
 * Read-only wrapper: transcripts is fetched from the controller on every access.
 */
class RtkAi internal constructor(private val controller: AiController) {
    val transcripts: List<RtkTranscriptionData>
        get() = controller.transcripts
}
