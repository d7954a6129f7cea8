/*
 * Adapts a per-talk span function to the index-based span lookup of a lazy staggered grid, looking
 * each talk up by index.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.selbelia.spring.model.TalkItem

class TalkFeedItemSpan(
    private val span: (TalkItem) -> StaggeredGridItemSpan,
    private val items: List<TalkItem>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
