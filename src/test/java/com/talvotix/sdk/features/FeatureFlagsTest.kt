/*
 * Checks that features.getLong follows subscriptionStatus at once: bonus_coins switches to the
 * option triggered by a paid subscription and back again. Each switch emits exactly one update.
 */
package com.talvotix.sdk.features

import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.model.config.SubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The test context's bonus_coins: 100 by default, 500 for the option whose trigger is a paid subscription. */
@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun optionWhoseTriggerMatchesWinsUntilTheStatusChangesBack() {
        val talvotix = sdk.createLoaded()
        val updates = talvotix.features.observeUpdate().test()
        // Counting starts here, so any value delivered on subscribing does not count toward the
        // two switches asserted at the end.
        val before = updates.valueCount()
        assertEquals(100L, talvotix.features.getLong("bonus_coins"))

        talvotix.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        assertEquals(500L, talvotix.features.getLong("bonus_coins"))

        talvotix.subscriptionStatus = SubscriptionState.EXPIRED_PAID
        assertEquals(100L, talvotix.features.getLong("bonus_coins"))
        assertEquals(before + 2, updates.valueCount())
    }
}
