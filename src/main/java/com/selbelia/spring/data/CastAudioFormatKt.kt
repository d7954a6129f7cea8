/*
 * Sets the cast audio size limit: 100 MiB, which is 104,857,600 bytes.
 */
@file:JvmName("CastAudioFormatKt")

package com.selbelia.spring.data

const val MAX_CAST_AUDIO_BYTES = 100L * 1024L * 1024L
