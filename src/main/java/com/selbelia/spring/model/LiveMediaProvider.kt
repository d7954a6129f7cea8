/*
 * Live media backend, chosen by its wire value.
 */
package com.selbelia.spring.model

enum class LiveMediaProvider(
    val wireValue: String,
) {
    ECHO("echo"),
    REALTIMEKIT("realtimekit");

    companion object {
        /**
         * Input is trimmed and lowercased, so " ECHO " gives ECHO; null or unknown values throw
         * IllegalStateException.
         */
        fun fromBackend(value: String?): LiveMediaProvider =
            entries.firstOrNull { it.wireValue == value?.trim()?.lowercase() }
                ?: error("Live response must explicitly select media_provider=echo or media_provider=realtimekit")
    }
}
