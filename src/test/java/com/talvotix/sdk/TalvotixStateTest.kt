/*
 * Checks saving and restoring state. The saved copy of the sync-state file comes back on restore,
 * the restore is announced on observeRestoredStateEvent, and the SDK then requests a new token and
 * context. The second test checks that resetState drops offers, the subscription status, reward
 * counters and the loaded context.
 */
package com.talvotix.sdk

import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.state.model.RestoreResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Job 15: saveState and restoreState through Talvotix, and what the SDK does after a restore (the
 * StateSyncManager's rules and authorizeUser's sign-in: app.network.StateSyncTest). Job 17: resetState.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixStateTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun aRestoredStateIsAnnouncedAndTheSdkReloadsItsContext() {
        val stateFile = File(sdk.app.filesDir, "game-state.json")
        // syncStateFilePath names the file whose contents are saved and restored.
        val talvotix = sdk.createLoaded(sdk.config.copy(syncStateFilePath = stateFile.path))
        talvotix.setSyncStateEnabled(true)
        stateFile.writeText("level 1")
        // sdk.await supplies the result callback, and getOrThrow rethrows a failure so a failed
        // save fails the test.
        assertTrue(sdk.await { talvotix.saveState(3, it) }.getOrThrow())

        stateFile.writeText("level 12")
        val restored = talvotix.observeRestoredStateEvent().test()
        // The counts are taken before the restore, so the waits below look for one request more
        // than each count.
        val tokens = sdk.server.requests("getToken").size
        val contexts = sdk.server.requests("getContext").size
        assertTrue(sdk.await { talvotix.restoreState(3, it) }.getOrThrow())

        // The file holds the text saved with 3 again, not the later change.
        assertEquals("level 1", stateFile.readText())
        assertEquals(listOf(RestoreResult(3)), restored.values())
        // After the restore the SDK asks for a new token and loads the context with it.
        sdk.awaitRequests("getToken", tokens + 1)
        sdk.awaitRequests("getContext", contexts + 1)
    }

    @Test
    fun resetStateForgetsOffersStatusesCountersAndTheStoredContext() {
        val talvotix = sdk.createLoaded()
        talvotix.campaign("store_open")
        talvotix.campaign("rv_request")
        talvotix.trackRewardGranted("coins_rv")
        talvotix.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        // Waiting for the loaded context makes the false isConfigLoaded after the reset show that
        // the reset cleared it.
        sdk.waitUntil("the stored context") { talvotix.isConfigLoaded() }
        assertEquals(1, talvotix.limitedOffers.size)
        // The granted reward has already used up rv_coins's limit, which sets the counter that the
        // reset must clear.
        assertNull(talvotix.campaign("rv_request"))

        talvotix.resetState()

        assertTrue(talvotix.limitedOffers.isEmpty())
        assertEquals(SubscriptionState.INACTIVE, talvotix.subscriptionStatus)
        assertFalse(talvotix.isConfigLoaded())
        // rv_coins is offered again, so the reward count was cleared.
        assertEquals("rv_coins", talvotix.campaign("rv_request")?.name)
    }
}
