/*
 * Adapts a per-talk key function to the index-based key lookup a lazy grid uses.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkItem

class TalkFeedItemKey(
    private val key: (TalkItem) -> Any,
    private val items: List<TalkItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
