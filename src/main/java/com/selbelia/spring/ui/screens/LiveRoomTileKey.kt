/*
 * Maps a list position to the key that the given key function yields for that room.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.LiveRoom

class LiveRoomTileKey(
    private val key: (LiveRoom) -> Any?,
    private val items: List<LiveRoom>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
