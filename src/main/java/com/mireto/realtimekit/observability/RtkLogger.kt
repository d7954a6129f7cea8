/*
 * The SDK's logger: keeps recent lines in memory with the org and meeting they belong to, prints
 * them when the realtimekit.log system property is set, and drops them on drain.
 */
package com.mireto.realtimekit.observability

import java.util.concurrent.ConcurrentLinkedDeque

interface IRtkLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun info(message: String, data: Map<String, String?>)
    fun error(message: String, error: Throwable?)
}

/**
 * A single process-wide logger; every instance of the SDK writes into the same buffer and shares
 * one context prefix.
 */
object RtkLogger : IRtkLogger {
    /**
     * Upper bound on buffered lines; older lines are dropped first.
     */
    private const val MAX_LINES = 500
    private val lines = ConcurrentLinkedDeque<String>()
    /**
     * Prefix added to every line; empty until setPostInitInfo runs, so earlier lines carry no org
     * or meeting.
     */
    private var context: String = ""

    /**
     * A copy, so callers can iterate while other threads keep logging.
     */
    val recentLines: List<String>
        get() = lines.toList()

    /**
     * After setPostInitInfo("o", "m"), info("joined", mapOf("k" to "v")) stores "I [o/m] joined
     * {k=v}", and an error adds " :: " plus the throwable's text.
     */
    private fun log(level: String, message: String, data: Map<String, String?>? = null, error: Throwable? = null) {
        val line = buildString {
            append(level).append(' ').append(context).append(message)
            if (!data.isNullOrEmpty()) append(' ').append(data)
            if (error != null) append(" :: ").append(error)
        }
        lines.addLast(line)
        // Trims from the head until no more than MAX_LINES remain.
        while (lines.size > MAX_LINES) lines.pollFirst()
        // The property only has to exist; its value is ignored.
        if (System.getProperty("realtimekit.log") != null) println(line)
    }

    override fun debug(message: String) = log("D", message)
    override fun info(message: String) = log("I", message)
    override fun info(message: String, data: Map<String, String?>) = log("I", message, data)
    override fun warn(message: String) = log("W", message)
    fun warn(message: String, error: Throwable) = log("W", message, error = error)
    fun warn(message: String, data: Map<String, String?>) = log("W", message, data)
    override fun error(message: String) = log("E", message)
    override fun error(message: String, error: Throwable?) = log("E", message, error = error)
    fun error(message: String, data: Map<String, String?>) = log("E", message, data)
    fun error(message: String, data: Map<String, String?>, error: Throwable) = log("E", message, data, error)

    fun setPostInitInfo(orgId: String, meetingId: String) {
        context = "[$orgId/$meetingId] "
    }

    /**
     * Discards the buffer without returning it; read recentLines first to keep the lines.
     */
    fun drain() {
        lines.clear()
    }
}
