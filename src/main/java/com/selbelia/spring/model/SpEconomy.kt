/*
 * Fixed gift costs and conversion ratios, with helpers that turn a top-up price into credited SP,
 * turn SP into a DJ payout, and check exchange and meme-gift limits.
 */
package com.selbelia.spring.model

object SpEconomy {
    const val MOONLIGHT_GIFT_SP_COST: Int = 50_000
    const val ROSE_GIFT_SP_COST: Int = 5_000
    const val SHOOTING_STAR_GIFT_SP_COST: Int = 25_000
    const val ENCORE_GIFT_SP_COST: Int = 10_000
    const val MEME_GIFT_MIN_SP: Int = 5_000
    const val MEME_GIFT_MAX_IMAGE_BYTES: Int = 5 * 1024 * 1024

    const val TOP_UP_CREDIT_NUMERATOR: Int = 9
    const val TOP_UP_CREDIT_DENOMINATOR: Int = 10

    const val DJ_PAYOUT_NUMERATOR: Int = 5
    const val DJ_PAYOUT_DENOMINATOR: Int = 6
    const val MIN_DJ_EXCHANGE_SP: Int = 100_000

    const val TAP_LOVE_X10_PRICE_IDR: Int = 10_000

    fun spCreditedForTopUp(priceIdr: Int): Int {
        require(priceIdr >= 0) { "Top-up price cannot be negative" }
        // Multiplies in Long before dividing and rounds down, so a price of 10,000 credits 9,000.
        return ((priceIdr.toLong() * TOP_UP_CREDIT_NUMERATOR) / TOP_UP_CREDIT_DENOMINATOR).toInt()
    }

    /**
     * At the fixed price of 10,000 this returns 9,000.
     */
    fun tapLoveX10SpCost(): Int = spCreditedForTopUp(TAP_LOVE_X10_PRICE_IDR)

    fun djPayoutIdr(spAmount: Int): Int {
        require(spAmount >= 0) { "Exchange amount cannot be negative" }
        // Long math rounds down, so 100,000 SP pays out 83,333.
        return ((spAmount.toLong() * DJ_PAYOUT_NUMERATOR) / DJ_PAYOUT_DENOMINATOR).toInt()
    }

    fun canExchange(spAmount: Int, availableSp: Int): Boolean {
        // Both bounds are inclusive, so exchanging exactly 100,000 with enough balance passes.
        return spAmount >= MIN_DJ_EXCHANGE_SP && spAmount <= availableSp
    }

    fun canSendMemeGift(spAmount: Int, availableSp: Int): Boolean {
        return spAmount >= MEME_GIFT_MIN_SP && spAmount <= availableSp
    }
}
