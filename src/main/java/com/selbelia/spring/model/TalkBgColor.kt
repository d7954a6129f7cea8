/*
 * Fixed palette of talk backgrounds, each pairing a display label with a packed ARGB value.
 */
package com.selbelia.spring.model

enum class TalkBgColor(val label: String, val argbHex: Long) {
    /**
     * The u suffix makes the literal unsigned, so toLong keeps it positive with full alpha.
     */
    GRAY("Charcoal", 0xFF4A4E57u.toLong()),
    YELLOW("Amber", 0xFFE5A429u.toLong()),
    GREEN("Sage", 0xFF2F7D63u.toLong()),
    BLUE("Cobalt", 0xFF366294u.toLong()),
    PURPLE("Plum", 0xFF6B4C8Cu.toLong()),
}
