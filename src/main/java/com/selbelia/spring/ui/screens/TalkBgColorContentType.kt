/*
 * Maps a list position to the caller's content type for that color.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkBgColor

internal class TalkBgColorContentType(
    private val contentType: (TalkBgColor) -> Any?,
    private val items: List<TalkBgColor>,
) : (Int) -> Any? {
    /**
     * A null from contentType passes through unchanged; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
