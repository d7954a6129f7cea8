/*
 * Maps a list position to the content type that contentType returns for the room there.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.LiveRoom

class LiveRoomTileContentType(
    private val contentType: (LiveRoom) -> Any?,
    private val items: List<LiveRoom>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
