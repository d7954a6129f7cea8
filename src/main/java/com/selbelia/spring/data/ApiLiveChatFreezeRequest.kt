/*
 * Serializable request body with a single Boolean, encoded under the property name frozen.
 */
package com.selbelia.spring.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiLiveChatFreezeRequest(val frozen: Boolean)
