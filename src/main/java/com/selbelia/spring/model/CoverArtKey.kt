/*
 * A fixed set of keys that CastItem uses for DJ avatars and covers.
 */
package com.selbelia.spring.model

enum class CoverArtKey {
    BANNER_LIVE,
    ASMR_NIGHT,
    ACOUSTIC_STAGE,
    TALK_ABSTRACT
}
