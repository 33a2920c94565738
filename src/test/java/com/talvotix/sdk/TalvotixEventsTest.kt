/*
 * Checks that a custom event carries the game mode, max level and level set before it, and that
 * events wait in the tracker until the group size allows sending. The first request at the server
 * is the context load. Only after tweakAnalyticsConfig sets groupSize to 1 do the queued
 * SessionEvent and the email mapping arrive.
 */
package com.talvotix.sdk

import com.talvotix.sdk.model.AnalyticsConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 10: custom events carry the game context, and setUserEmail maps the email; both wait for a
 * group of ten events unless tweakAnalyticsConfig makes the group smaller.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixEventsTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun customEventsCarryTheGameContextOnceTheGroupIsSmall() {
        val talvotix = sdk.createLoaded()
        talvotix.setGameMode("hard")
        talvotix.setGameMaxLevel(9)
        talvotix.setGameLevel(4)
        talvotix.trackCustomEvent("level_start", mapOf("boss" to "dragon"))
        sdk.awaitRequests("getContext")
        // The context request having arrived shows the server is reachable, while the absence of
        // any SessionEvent shows the event is still held back for a full group.
        assertTrue(sdk.server.events("SessionEvent").isEmpty())

        talvotix.tweakAnalyticsConfig(AnalyticsConfiguration(groupSize = 1, syncIntervalInSeconds = 5))
        talvotix.setUserEmail("player@example.com")

        val event = sdk.awaitEvents("SessionEvent").single()
        assertEquals("level_start", event["event_name"].asString)
        assertEquals("dragon", event["custom_params"].asJsonObject["boss"].asString)
        // asString also reads JSON numbers, so 9 and 4 are compared as text whichever JSON type
        // the event uses.
        assertEquals(listOf("hard", "9", "4"), listOf("mode", "maxLevel", "level").map { event[it].asString })
        assertEquals("player@example.com", sdk.awaitEvents("MailingListStatusesMapping").single()["email"].asString)
    }
}
