/*
 * Checks setup, lifecycle, identity and settings on real Talvotix instances. initialSetup and
 * resetAndForceUpdate each cause one context load. Activity start and stop open and close
 * sessions, and the client id derives from the user id. Settings change the token request and
 * events, and they are still read by a later instance created in the same test.
 */
package com.talvotix.sdk

import android.app.Activity
import android.provider.Settings
import app.core.nameBasedUuid
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Jobs 1-3 of the SDK as one whole: create and initialize, the app's lifecycle, identity and settings. */
@RunWith(RobolectricTestRunner::class)
class TalvotixSetupTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun initialSetupLoadsTheRemoteConfigAndResetForcesAnotherLoad() {
        val talvotix = sdk.createInitialized()
        assertFalse(talvotix.isConfigLoaded())
        var loads = 0
        talvotix.observeConfigLoaded().subscribe { loads++ }
        talvotix.initialSetup()
        sdk.waitUntil("the stand-in's context") { loads == 1 && talvotix.isConfigLoaded() }

        // resetAndForceUpdate clears the loaded flag before returning and starts a second
        // getContext, which is counted below.
        talvotix.resetAndForceUpdate()
        assertFalse(talvotix.isConfigLoaded())
        sdk.waitUntil("the context loaded again") { loads == 2 && talvotix.isConfigLoaded() }
        assertEquals(2, sdk.server.requests("getContext").size)
    }

    @Test
    fun initSdkOnAnInitializedSdkCompletesAtOnce() {
        val talvotix = sdk.createInitialized()
        var completed = false
        talvotix.initSdk { completed = true }
        // There is no waitUntil here: on an already initialized SDK the callback runs before
        // initSdk returns.
        assertTrue(completed)
    }

    @Test
    fun activityStartAndStopDriveSessionsAndForegroundAndBackground() {
        val talvotix = sdk.createLoaded()
        val numbers = mutableListOf<Int>()
        talvotix.observeSessionNumberChanged().subscribe { numbers += it }
        // With a merge interval of 0, any return from background starts a new session.
        talvotix.setSessionMergeInterval(0)

        // setup() creates, starts and resumes the activity, which brings the app to the
        // foreground.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(1, talvotix.getSessionNumber())
        activity.pause().stop()
        // onAppForeground opened the session (AppLaunch), onAppBackground closes it and sends both.
        sdk.awaitEvents("AppLaunch")
        assertEquals(1, sdk.awaitEvents("StartEndSession").single()["sessionNumber"].asInt)

        // Back at once: with a merge interval of 0 that is a new session.
        Robolectric.buildActivity(Activity::class.java).setup()
        // numbers holds 1 from the first foreground and 2 from the return.
        assertEquals(listOf(1, 2), numbers)
        assertEquals(2, talvotix.getSessionNumber())
    }

    @Test
    fun clientIdComesFromTheUserIdAndReachesTheTokenRequest() {
        val talvotix = sdk.createLoaded(sdk.config.copy(userId = "player-1"))
        // The client id is the name-based UUID of the user id, so the same userId always gives the
        // same id.
        assertEquals("player-1".nameBasedUuid().toString(), talvotix.getClientId())
        assertEquals(talvotix.getClientId(), sdk.awaitRequests("getToken").last()["clientId"].asString)
    }

    @Test
    fun observeClientChangedGivesASubscriberAfterCreateTheCreatedClientId() {
        val talvotix = sdk.create()
        // A new subscriber gets the current client id straight after create, without initSdk.
        assertEquals(listOf(talvotix.getClientId()), talvotix.observeClientChanged().test().values())
    }

    @Test
    fun settingsReachTheTokenRequestTheEventsAndTheNextInstance() {
        val talvotix = sdk.createLoaded()
        // Each setting that changes the token resets it; the next token request carries the setting.
        fun tokenRequestAfter(change: () -> Unit): JsonObject {
            change()
            sdk.waitUntil("a new token") { talvotix.getAuthManager().currentToken.isNotEmpty() }
            return sdk.server.requests("getToken").last()
        }
        assertFalse(tokenRequestAfter { talvotix.setTurnOffGeoIP(true) }["isGeoIP"].asBoolean)
        assertTrue(tokenRequestAfter { talvotix.setBasicIntegration(true) }["isBasicIntegration"].asBoolean)
        assertEquals("adjust-1", tokenRequestAfter { talvotix.setAdjustId("adjust-1") }["adId"].asString)
        // ANDROID_ID is set before setSyncStateEnabled so the token request it causes carries the
        // id.
        Settings.Secure.putString(sdk.app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        assertEquals("android-1", tokenRequestAfter { talvotix.setSyncStateEnabled(true) }["androidId"].asString)

        talvotix.setFirebaseAppInstanceId("firebase-1")
        // Going to the background sends the queued FirebaseMapping event.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals("firebase-1", sdk.awaitEvents("FirebaseMapping").single()["app_instance_id"].asString)

        talvotix.setGdprGranted(false)
        // Logs are cleared right before logging is turned off, so only logs written after that are
        // checked.
        ShadowLog.clear()
        talvotix.setLoggingEnabled(false)
        try {
            // The next instance reads the GDPR, basic-integration, geo-IP and sync-state settings
            // that this instance saved.
            val next = sdk.create()
            assertFalse(next.isGdprGranted())
            assertTrue(next.isBasicIntegration() && next.getTurnOffGeoIP() && next.isSyncStateEnabled())
            assertTrue(ShadowLog.getLogs().none { it.tag.startsWith("[Talvotix]") })
        } finally {
            // Logging is turned back on in finally, so it is restored even when an assertion above
            // fails.
            talvotix.setLoggingEnabled(true)
        }
    }
}
