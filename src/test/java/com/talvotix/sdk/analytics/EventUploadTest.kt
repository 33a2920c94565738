/*
 * Checks the upload of queued analytics events. Events of one type go up in one store request and,
 * once accepted, are removed from memory and from that type's file. An events file that cannot be
 * dispatched is deleted when the SDK starts. A rejected upload keeps its events for the next send.
 * The tests trigger sending through analyticsTracker.startTracker and onAppBackground.
 */
package com.talvotix.sdk.analytics

import com.talvotix.sdk.TalvotixRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Queued analytics events going up to the stand-in with the store method. */
@RunWith(RobolectricTestRunner::class)
class EventUploadTest {

    @get:Rule
    val sdk = TalvotixRule()

    /**
     * This key names SESSION_EVENT both in store requests and in the file under analytics/.
     */
    private val model = EventType.SESSION_EVENT.key

    @Test
    fun `events of one type go up in one store call and are removed once accepted`() {
        val talvotix = sdk.createInitialized()
        repeat(3) { talvotix.trackCustomEvent("level_start", mapOf("level" to it)) }
        talvotix.analyticsTracker.startTracker()

        val received = sdk.awaitEvents(model, 3)
        // The levels 0, 1 and 2 arrive in the order they were tracked.
        assertEquals(listOf(0, 1, 2), received.map { it.getAsJsonObject("custom_params").get("level").asInt })
        assertEquals(1, sdk.server.requests("store").count { it.get("model").asString == model })

        val handler = talvotix.analyticsTracker.handlers.getValue(EventType.SESSION_EVENT)
        val file = File(sdk.app.filesDir, "analytics/$model")
        // Both the in-memory list and the file must be empty, and after removal the file holds an
        // empty JSON array.
        sdk.waitUntil("the sent events removed") { handler.eventsList.isEmpty() && file.readText() == "[]" }
    }

    @Test
    fun `a stored events file whose events can't be dispatched is dropped`() {
        val file = File(sdk.app.filesDir, "analytics/analytics_events")
        file.parentFile!!.mkdirs()
        // simpleEvents is null, so the file cannot be dispatched and createInitialized must then
        // delete it.
        file.writeText("""{"simpleEvents": null}""")
        sdk.createInitialized()
        sdk.waitUntil("the broken file dropped") { !file.exists() }
    }

    @Test
    fun `a failed upload keeps the events for the next try`() {
        val talvotix = sdk.createInitialized()
        // The next store request answers 400, so the first upload is rejected.
        sdk.server.failNext("store", 400)
        talvotix.trackCustomEvent("level_start")
        talvotix.analyticsTracker.startTracker()

        sdk.awaitRequests("store")
        val handler = talvotix.analyticsTracker.handlers.getValue(EventType.SESSION_EVENT)
        // isSyncing stays true until the failed upload has finished, so the test waits for it
        // before checking the kept event.
        sdk.waitUntil("the failed upload") { !handler.isSyncing.get() }
        assertEquals(0, sdk.server.events(model).size)
        assertEquals(1, handler.eventsList.size)

        talvotix.onAppBackground()
        assertEquals("level_start", sdk.awaitEvents(model).single().get("event_name").asString)
        // A second store request for the model shows the kept event went up on the retry that
        // onAppBackground triggered.
        assertEquals(2, sdk.server.requests("store").count { it.get("model").asString == model })
    }
}
