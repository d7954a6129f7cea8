/*
 * Measures data channel throughput between the two test connections, which gather only non-host
 * candidates. Once the first channel opens, sendingStep sends a 1024-character packet about once a
 * second for four seconds, skipping the send while 1024 or more bytes are still buffered. Each
 * message on the second channel adds to the received total and, at least a second after the last
 * sample, adds a kilobit-per-second sample. The result is reported only after sending has stopped
 * and the received bytes equal the sent bytes.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.models.DataThroughputTestResults
import com.mireto.realtimekit.internal.callstats.models.RttStats
import com.mireto.realtimekit.observability.IRtkLogger
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class DataThroughputTest(
  config: RtcConfiguration,
  done: (Any?) -> Unit,
  failed: (String) -> Unit,
  coroutineScope: CoroutineScope,
  private val logger: IRtkLogger,
) : CallTest(
  config,
  iceCandidateFilter = isNotHostCandidate,
  onTestDone = { done(it) },
  onTestFailed = { failed(it) },
  "DATA_THROUGHPUT_TEST",
  coroutineScope,
  logger,
) {
  private var stopSending: Boolean = false
  private var samplePacket: String = ""
  private var testDurationSeconds: Long = 5
  private var maxNumberOfPacketsToSend: Int = 1
  private var bytesToKeepBuffered: Int = 1024
  private var startTime: Instant? = null
  private var sentPayloadBytes: Int = 0
  private var receivedPayloadBytes: Int = 0
  // Set by the first sendingStep, so no message may be handled before sending starts.
  private lateinit var lastBitrateMeasureTime: Instant
  private var lastReceivedPayloadBytes: Int = 0
  private var finalBitrateSum = 0L
  private var bitRateSamples = 0

  private var testProgress: Long = 0

  // Builds the packet from 1024 ASCII characters, so its length in characters equals its size in
  // bytes. The duration is assigned twice, and the last value, 4, is the one that holds.
  init {
    samplePacket = ""
    testDurationSeconds = 5
    for (i in 0 until 1024) {
      samplePacket += "h"
    }
    maxNumberOfPacketsToSend = 1
    bytesToKeepBuffered = 1024
    testDurationSeconds = 4

  }
  override val onOpenDC1 = {
    logger.debug("DataThroughputTest: On Open: ${ch1.readyState}")
    logger.debug("State change open, calling sending step")
    sendingStep()
    Unit
  }


  // Bytes are decoded to a string, so the received count is in characters, which matches the sent
  // count only while packets stay ASCII.
  override val onMessageDC2: suspend (ByteArray) -> Unit = { msg ->
    coroutineScope.async {
      onMessageReceived(msg.decodeToString())
    }.await()
  }

  private suspend fun onMessageReceived(msg: String) {
    receivedPayloadBytes += msg.length
    val now = Clock.System.now()
    val diff = (now - lastBitrateMeasureTime).inWholeMilliseconds
    if (diff >= 1000) {
      val rxDataBytes = receivedPayloadBytes - lastReceivedPayloadBytes
      // For example, 1024 bytes over 1100 ms gives 1024 * 1000 * 8.0 / 1100 = 7447.3, and the next
      // line turns that into 7.
      val bitRate = rxDataBytes * 1000 * 8.0 / diff
      val roundedBitrate = bitRate.roundToLong() / 1000
      finalBitrateSum += roundedBitrate
      ++bitRateSamples
      lastReceivedPayloadBytes = receivedPayloadBytes
      lastBitrateMeasureTime = now
    }
    // Finish only after sending stopped and every sent byte has arrived
    if (stopSending && sentPayloadBytes == receivedPayloadBytes) {
      val rtt = getRoundTripTime()
      // The average is a Long division, so samples summing to 50 over 3 gives 16.
      val bitRate = finalBitrateSum / bitRateSamples
      val result =
        DataThroughputTestResults(
          rtt = rtt.rtt,
          backendRtt = rtt.backendRtt,
          bitRate = bitRate,
        )
      testComplete(result)
    }
  }


  private fun sendingStep() {
    logger.debug("Entered sendingStep, startTime: $startTime")
    val now = Clock.System.now()
    if (startTime == null) {
      startTime = now
      lastBitrateMeasureTime = now
    }
    for (i in 0 until maxNumberOfPacketsToSend) {
      // The check runs before every send, so at most one packet is queued per step.
      if (ch1.bufferedAmount >= bytesToKeepBuffered) break
      sentPayloadBytes += samplePacket.length
      logger.debug("Sending data from sendingStep")
      ch1.send(samplePacket.encodeToByteArray())
    }
    val duration = (now - startTime!!).inWholeMilliseconds
    logger.debug("sendingStep: Duration: $duration")
    if (duration >= testDurationSeconds * 1000) {
      stopSending = true
      testProgress = 100
    } else {
      // This is a percentage, for example 2000 ms / (4 * 10) = 50.
      testProgress = duration / (testDurationSeconds * 10)
      // Schedule the next sending step one second later
      GlobalScope.launch {
        delay(1000.milliseconds)
        sendingStep()
      }
    }
  }

  private suspend fun getRoundTripTime(): RttStats {
    // Both connections' stats are fetched only to be logged.
    val sendStats = pc1.getStats()
    val recvStats = pc2.getStats()
    logger.debug("Send Stats: $sendStats")
    logger.debug("Receive Stats: $recvStats")

    return RttStats(0, 0)
  }
}
