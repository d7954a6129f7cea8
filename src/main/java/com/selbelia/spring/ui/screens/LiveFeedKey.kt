/*
 * Maps a list position to the key for the feed entry at that position.
 */
package com.selbelia.spring.ui.screens

class LiveFeedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
