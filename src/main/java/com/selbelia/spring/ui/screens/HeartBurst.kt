/*
 * Identifies one heart burst by its Long id, private to this file.
 */
package com.selbelia.spring.ui.screens

private data class HeartBurst(val id: Long)
