/*
 * Holds the settings of one LTO campaign. The start, end and forced-finish timestamps stay private
 * and are read only through getters that shift them when the timezone is CLIENT.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.ActivationPeriod
import com.talvotix.sdk.utils.extensions.timeZoneOffsetInSeconds

/**
 * dailyActivationLimit is the only var, so it is the one field that can change after construction.
 */
class LtoContext(val triggers: List<Trigger>,
                          val spots: List<Spot>,
                          val tag: LtoTag,
                          val badge: BadgeCreativeInfo?,
                          val duration: Long,
                          private val startsAt: Long?,
                          private val endsAt: Long?,
                          val activationDelay: Long,
                          val activationLimit: Int?,
                          var dailyActivationLimit: Int?,
                          val appVersionLimit: VersionLimit?,
                          val impressionPerActivationLimit: Int?,
                          private val finishAt: Long?,
                          val timezone: Timezone?,
                          val periodLimit: ActivationPeriod?,
                          val stopOnProductPurchase: Boolean?,
                          val stopRewardAfterWatchingCount: Int?,
                          val canBeUpdatedWhileActive: Boolean) {

    private fun getTimeByTimezone(timestamp: Long?): Long? {
        // For CLIENT, timeZoneOffsetInSeconds is subtracted: an offset of 3600 turns 10000 into
        // 6400. Any other or null timezone returns the value unchanged, and null stays null.
        return if (timezone == Timezone.CLIENT) timestamp?.minus(timeZoneOffsetInSeconds) else timestamp
    }

    /**
     * These getters recompute on every read, so the current offset is applied each time.
     */
    val startTimeLimitSec: Long? get() = getTimeByTimezone(startsAt)
    val endTimeLimitSec: Long? get() = getTimeByTimezone(endsAt)
    val forcedFinishTimeSec: Long? get() = getTimeByTimezone(finishAt)

}
