package io.github.jalviza.komuxer.amf.elements.containers

import io.github.jalviza.komuxer.amf.elements.AmfElement

/**
 * An AMF0 ECMA array (marker 0x08): named properties in insertion order. onMetaData is sent as one.
 *
 * @property properties The properties, by name
 */
data class AmfEcmaArray(val properties: Map<String, AmfElement>) : AmfElement() {

    /**
     * Returns the property named [key], or null if there is none.
     */
    operator fun get(key: String): AmfElement? = properties[key]
}
