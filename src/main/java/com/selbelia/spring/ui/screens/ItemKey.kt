/*
 * Turns a list index into a key by passing that item to key.
 */
package com.selbelia.spring.ui.screens

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
