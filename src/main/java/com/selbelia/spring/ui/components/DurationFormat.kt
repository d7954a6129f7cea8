/*
 * Formats a length in seconds as minutes and two-digit seconds, for example 75 as "1:15".
 */
package com.selbelia.spring.ui.components

fun formatDuration(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
