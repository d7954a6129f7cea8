/*
 * Maps a list position to the caller's key for the color stored there.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkBgColor

internal class TalkBgColorKey(
    private val key: (TalkBgColor) -> Any,
    private val items: List<TalkBgColor>,
) : (Int) -> Any {
    /**
     * Index must lie inside items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
