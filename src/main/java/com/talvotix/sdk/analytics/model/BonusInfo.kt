package com.talvotix.sdk.analytics.model

/**
 * Additional information on the bonus
 * */
data class BonusInfo(
    /**
     * Name of the bonus (ex: energy, diamonds, etc…)
     */
    val name: String,

    /**
     * Quantity of the bonus
     */
    val quantity: Int,

    /**
     * Final balance
     * */
    val finalBalance: Int,

    /**
     * Group of the bonus
     */
    val group: String? = null,
)
