/*
 * Provides candidate filters and a parser that splits an ICE candidate string into fields; each
 * filter parses the candidate again.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.models.ParsedIceCandidate
import com.shepeliev.webrtckmp.IceCandidate

val noFilter: (IceCandidate) -> Boolean = { true }
val isHost: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "host" }
val isNotHostCandidate: (IceCandidate) -> Boolean = { parseIceCandidate(it).type != "host" }
val isRelay: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "relay" }
val isReflexive: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "srflx" }

fun parseIceCandidate(iceCandidate: IceCandidate): ParsedIceCandidate {
  val candidate = iceCandidate.candidate
  // Fields following "candidate:" are separated by single spaces
  val iceStrParts = candidate.substring(candidate.indexOf("candidate:") + 10).split(" ")
  // Fewer than eight fields makes this indexing throw.
  return ParsedIceCandidate(iceStrParts[7], iceStrParts[2], iceStrParts[4])
}
