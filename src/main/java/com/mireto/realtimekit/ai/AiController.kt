/*
 * Keeps an in-memory list of transcript entries for a room, fed from two sources: live protobuf
 * events pushed over the socket and, when transcription is enabled, a CSV of finished transcripts
 * fetched once from the API on start. Live events are decoded, checked and converted, then either
 * replace the speaker's pending partial entry or are appended, and listeners are notified either
 * way. Historical CSV rows are appended without notifying listeners. Call start to subscribe and
 * stop to unsubscribe the same listener object.
 */
package com.mireto.realtimekit.ai

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import socket.ai.MeetingTranscript
import socket.ai.TranscriptSpeaker

/**
 * Ai module controller, responsible for processing anything related to AI for this room (ex: transcripts etc)
 */
internal class AiController(
    private val socketService: SocketService,
    private val apiClient: IApiClient,
    private val scope: CoroutineScope,
    private val transcriptionEnabled: Boolean,
    private val eventEmitter: EventEmitter<RtkAiEventListener>,
) {
    /**
     * Holds historical and live entries in the order they were added; a live partial entry is
     * rewritten in place rather than appended again.
     */
    private val _transcripts = WriteHeavyMutableList<RtkTranscriptionData>()
    val transcripts: List<RtkTranscriptionData> get() = _transcripts.toSafeList()

    /**
     * Subscribes to the transcript socket event. If transcription is enabled for this room,
     * it also fetches previously completed transcriptions for the active meeting.
     */
    fun start() {
        socketService.subscribe(RoomSocketEvent.TRANSCRIPT.id, transcriptListener)

        if (transcriptionEnabled) {
            // The fetch runs in a coroutine so start returns without waiting on the network, which
            // means live entries may be added before the historical rows that follow them.
            scope.launch {
                fetchHistoricalTranscripts()
            }
        }
    }

    /**
     * Unsubscribes from the transcript socket event.
     */
    fun stop() {
        socketService.unsubscribe(RoomSocketEvent.TRANSCRIPT.id, transcriptListener)
    }

    /**
     * Listener for live transcription events from the socket.
     */
    private val transcriptListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Events without a payload are dropped silently, and decode failures are logged and
            // skipped, so one bad message does not stop later ones.
            if (payload == null) return
            val proto = try {
                MeetingTranscript.ADAPTER.decode(payload)
            } catch (e: Exception) {
                RtkLogger.error("AiController: failed to decode MeetingTranscript proto", e)
                return
            }
            handleTranscriptProto(proto)
        }
    }

    /**
     * Fetch previously completed transcriptions for this meeting.
     */
    private suspend fun fetchHistoricalTranscripts() {
        val csvResponse = try {
            // A thrown error and a null response both end the fetch with the list untouched.
            apiClient.getActiveTranscript()
        } catch (e: Exception) {
            RtkLogger.error("AiController: error fetching active transcript", e)
            return
        } ?: return

        // Parse CSV lines from the response
        _transcripts.addAll(
            csvResponse.lineSequence()
                .filter {
                    it.isNotBlank()
                }.mapNotNull {
                    // Rows from the API are always marked final, and any row that parseCsvLine
                    // rejects is dropped by mapNotNull.
                    parseCsvLine(it, isPartial = false)
                }.toList()
        )
    }

    /**
     * @param proto The live transcript event decoded from its protobuf representation.
     * @see [parseStructuredCue] for parsing the data
     */
    private fun handleTranscriptProto(proto: MeetingTranscript) {
        val sentence = proto.sentence
        // A blank sentence or a missing speaker is rejected before conversion, since both feed
        // fields of the resulting entry.
        if (sentence.isBlank()) {
            RtkLogger.warn("AiController: received transcript event without a sentence")
            return
        }

        val speaker = proto.speaker
        if (speaker == null) {
            RtkLogger.warn("AiController: received transcript event without a speaker")
            return
        }

        // Each conversion gets a fresh random id, which is thrown away when the entry replaces an
        // existing partial one.
        val transcriptionData = parseStructuredCue(proto, speaker)
        // Check if a partial entry exists, update it in place while keeping its id so that the UI can
        // keep the position stable and update the text in place. Otherwise add as a new entry.
        val existing = _transcripts.updateFirst(
            predicate = { it.peerId == transcriptionData.peerId && it.isPartialTranscript() },
            transform = { transcriptionData.copy(id = it.id) }
        )

        // Null means no partial entry exists for this peer. For example, partial, partial, final
        // from one peer give a single entry updated twice, and the next event from that peer is
        // appended because the final entry no longer matches.
        if (existing == null) {
            _transcripts.add(transcriptionData)
            eventEmitter.emitEvent { it.onTranscript(transcriptionData) }
        } else {
            eventEmitter.emitEvent { it.onTranscript(existing) }
        }
    }

    /**
     * Parses a MeetingTranscript protobuf into [RtkTranscriptionData].
     *
     * @param proto The live transcript event.
     * @param speaker The speaker information.
     * @return A [RtkTranscriptionData] instance with the transcript data.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun parseStructuredCue(proto: MeetingTranscript, speaker: TranscriptSpeaker): RtkTranscriptionData =
        RtkTranscriptionData(
            id = Uuid.random().toString(),
            peerId = speaker.peer_id,
            participantId = speaker.participant_id,
            customParticipantId = speaker.custom_participant_id,
            name = speaker.display_name,
            transcript = proto.sentence,
            isPartial = proto.is_partial,
            timestampMs = proto.started_at * 1000,
        )

    /**
     * parseCsvLine lives here so it needs no controller instance.
     */
    companion object {
        /**
         * Parses a CSV line from the transcript data.
         * Format: started_at,peer_id,participant_id,custom_participant_id,display_name,sentence
         * Note: the sentence field goes last so that any commas in the sentence text don't affect the parsing of the other fields.
         */
        @OptIn(ExperimentalUuidApi::class)
        internal fun parseCsvLine(line: String, isPartial: Boolean): RtkTranscriptionData? {
            // The limit of 6 keeps commas in the last field, so "12,p1,u1,c1,Ann,hi, there" yields
            // the sentence "hi, there".
            val parts = line.split(",", limit = 6)
            if (parts.size < 6) {
                RtkLogger.warn("AiController: malformed transcript CSV line (${parts.size} fields, expected 6)")
                return null
            }

            // The timestamp is in seconds and is scaled to milliseconds below, so "1700" becomes
            // 1700000; a value that is not a whole number rejects the row.
            val startedAt = parts[0].trim().removeSurrounding("\"").toLongOrNull() ?: run {
                RtkLogger.warn("AiController: non-numeric timestamp in CSV: ${parts[0]}")
                return null
            }

            // Each field is trimmed, then loses one pair of quotes only if they wrap the whole
            // value, so a sentence of "\"a, b\"" becomes a, b.
            return RtkTranscriptionData(
                id = Uuid.random().toString(),
                peerId = parts[1].trim().removeSurrounding("\""),
                participantId = parts[2].trim().removeSurrounding("\""),
                customParticipantId = parts[3].trim().removeSurrounding("\""),
                name = parts[4].trim().removeSurrounding("\""),
                transcript = parts[5].trim().removeSurrounding("\""),
                isPartial = isPartial,
                timestampMs = startedAt * 1000,
            )
        }
    }
}
