/*
 * Checks model rules with fixed numbers: Sp costs and bounds, reading the media provider from its
 * backend text, and cutting text by code points.
 */
package com.selbelia.spring.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun spEconomyRoundsDownAndChecksBounds() {
        assertEquals(9_000, SpEconomy.tapLoveX10SpCost())
        // 100,000 gives 83,333: the fraction is dropped, not rounded.
        assertEquals(83_333, SpEconomy.djPayoutIdr(100_000))
        assertTrue(SpEconomy.canExchange(100_000, 100_000))
        assertFalse(SpEconomy.canExchange(99_999, 200_000))
        assertFalse(SpEconomy.canSendMemeGift(6_000, 5_999))
    }

    @Test
    fun mediaProviderIsReadFromItsWireValue() {
        assertEquals(LiveMediaProvider.ECHO, LiveMediaProvider.fromBackend(" ECHO "))
        assertTrue(runCatching { LiveMediaProvider.fromBackend(null) }.isFailure)
    }

    @Test
    fun textIsCutByCodePoints() {
        // The emoji is two UTF-16 chars but one code point, so keeping two code points keeps it
        // whole.
        assertEquals("a\uD83D\uDE00", "a\uD83D\uDE00b".takeCodePoints(2))
        assertEquals(300, clampCastDurationSec(500))
    }
}
