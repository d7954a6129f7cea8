/*
 * Supplies a content-type function that returns null for every item.
 */
package com.selbelia.spring.ui.screens

// Content type used when items declare none
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
