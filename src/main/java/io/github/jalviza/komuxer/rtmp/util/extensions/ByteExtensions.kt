package io.github.jalviza.komuxer.rtmp.util.extensions

/**
 * Shifts this byte, widened to an [Int] with its sign, left by [bitCount] bits.
 */
infix fun Byte.shl(bitCount: Int): Int = toInt() shl bitCount

/**
 * Shifts this byte, widened to an [Int] with its sign, right by [bitCount] bits, copying the sign
 * bit; callers mask the result to the bits they need.
 */
infix fun Byte.shr(bitCount: Int): Int = toInt() shr bitCount
