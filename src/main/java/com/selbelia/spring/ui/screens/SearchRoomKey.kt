/*
 * Looks up a lazy-list row key by index, taken from the live room at that position.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.LiveRoom

class SearchRoomKey(
    private val key: (LiveRoom) -> Any,
    private val items: List<LiveRoom>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(this.items[index])
}
