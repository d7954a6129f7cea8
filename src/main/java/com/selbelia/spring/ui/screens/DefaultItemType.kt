/*
 * Ignores its argument, so all items report one content type.
 */
package com.selbelia.spring.ui.screens

// Default content type: every item gets null.
object DefaultItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
