/*
 * Computes no per-item key for live room tiles: every room maps to null.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.LiveRoom

object LiveRoomTileDefaultKey : Function1<LiveRoom, Nothing?> {
    override fun invoke(`it`: LiveRoom) = null
}
