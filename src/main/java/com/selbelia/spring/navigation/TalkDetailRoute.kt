/*
 * Serializable key that holds one talkId string, which decides its equality and hash code.
 */
package com.selbelia.spring.navigation

import kotlinx.serialization.Serializable

@Serializable
data class TalkDetailRoute(val talkId: String)
