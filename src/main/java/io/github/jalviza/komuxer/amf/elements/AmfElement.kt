package io.github.jalviza.komuxer.amf.elements

/**
 * A value of the AMF0 data model, as carried in FLV script data (onMetaData).
 */
abstract class AmfElement
