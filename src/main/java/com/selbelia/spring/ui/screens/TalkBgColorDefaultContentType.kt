/*
 * Function object that ignores its argument and returns null for any input.
 */
package com.selbelia.spring.ui.screens

// Default content type for list items: every item reports null.
internal class TalkBgColorDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
