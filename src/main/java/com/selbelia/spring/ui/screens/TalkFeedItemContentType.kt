/*
 * Maps each talk index to a null content type for a lazy grid, ignoring the item itself.
 */
package com.selbelia.spring.ui.screens

import com.selbelia.spring.model.TalkItem

class TalkFeedItemContentType(
    private val items: List<TalkItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
