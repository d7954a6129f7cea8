/*
 * Adapts a per-item key function to index lookup; out-of-range indexes throw.
 */
package com.selbelia.spring.ui.screens

// Maps an index to the key of the item at that position.
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
