/*
 * Maps a list position to the key for the keyword at that position.
 */
package com.selbelia.spring.ui.screens

class LiveKeywordKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
