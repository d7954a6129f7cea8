/*
 * Supplies no key for feed entries: every entry maps to null.
 */
package com.selbelia.spring.ui.screens

object LiveFeedDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(`it`: Any?) = null
}
