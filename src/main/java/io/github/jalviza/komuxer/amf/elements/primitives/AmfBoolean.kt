package io.github.jalviza.komuxer.amf.elements.primitives

import io.github.jalviza.komuxer.amf.elements.AmfElement

/**
 * An AMF0 Boolean (marker 0x01).
 *
 * @property value The boolean
 */
data class AmfBoolean(val value: Boolean) : AmfElement()
