package io.github.jalviza.komuxer.amf.elements.primitives

import io.github.jalviza.komuxer.amf.elements.AmfElement

/**
 * An AMF0 Number (marker 0x00): an IEEE 754 double.
 *
 * @property value The number
 */
data class AmfNumber(val value: Double) : AmfElement()
