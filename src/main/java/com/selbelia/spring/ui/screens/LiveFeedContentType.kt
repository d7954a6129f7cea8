/*
 * Maps a list position to the content type of the feed entry stored there.
 */
package com.selbelia.spring.ui.screens

class LiveFeedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
