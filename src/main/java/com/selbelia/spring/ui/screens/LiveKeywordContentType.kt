/*
 * Maps a list position to the content type of the keyword stored there.
 */
package com.selbelia.spring.ui.screens

class LiveKeywordContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
