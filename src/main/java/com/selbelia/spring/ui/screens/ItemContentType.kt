/*
 * Turns a list index into the content type that contentType gives its item.
 */
package com.selbelia.spring.ui.screens

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
