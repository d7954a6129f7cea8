/*
 * The lowerCamel spelling of the palette in Color.kt: each name is the same value as its UpperCamel
 * twin. They live in their own file because a property's JVM getter name ignores the first
 * letter's case, so both spellings cannot share one file.
 */
package com.selbelia.spring.ui.theme

val springYellow = SpringYellow
val springYellowDeep = SpringYellowDeep
val springCharcoal = SpringCharcoal
val springDarkRoom = SpringDarkRoom
val springLiveRed = SpringLiveRed
val springSlate = SpringSlate
val springCobalt = SpringCobalt
