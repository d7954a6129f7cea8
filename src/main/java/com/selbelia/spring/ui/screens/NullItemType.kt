/*
 * Ignores its argument, so every item reports one content type.
 */
package com.selbelia.spring.ui.screens

// Default content type: every item gets null.
object NullItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
