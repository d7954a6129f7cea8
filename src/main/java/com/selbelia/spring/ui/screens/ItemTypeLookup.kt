/*
 * Adapts a per-item content-type function to index lookup; a null type passes through unchanged.
 */
package com.selbelia.spring.ui.screens

// Maps an index to the content type of the item at that position.
class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
