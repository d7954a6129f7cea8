/*
 * Runs the gift callback with sendingMemeGift set true, resetting it in finally even when the
 * callback throws or is cancelled.
 */
package com.selbelia.spring.ui.components

import androidx.compose.runtime.MutableState
import com.selbelia.spring.model.SpringGift

suspend fun sendMemeGift(
    onMemeGift: suspend (SpringGift) -> Boolean,
    memeGift: SpringGift,
    sendingMemeGift: MutableState<Boolean>,
) {
    sendingMemeGift.value = true
    try {
        onMemeGift(memeGift)
    } finally {
        sendingMemeGift.value = false
    }
}
