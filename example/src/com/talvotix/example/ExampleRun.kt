/*
 * The server starts once for the class, and its address goes into NetworkClient.apiUrl before the
 * application starts, so every SDK request of the run reaches it. run then drives the main looper
 * through waitUntil until each expected state appears, and reads the events the server recorded at
 * the end.
 */
package com.talvotix.example

import android.os.Looper
import android.widget.Button
import com.talvotix.sdk.R
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.network.NetworkClient
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.server.StandInServer
import java.io.File

/**
 * Runs the example under Robolectric (`mvn -B test -Pexample`): the stand-in server answers with the
 * example's context, the app starts, the activity shows the campaign found, the user taps its button
 * and leaves, and the run prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {

    companion object {
        private lateinit var server: StandInServer

        // Runs in Robolectric's sandbox before the application is created.
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // Serves the example's own context file, the same asset the app names as its default
            // config.
            server = StandInServer(0, File("example/assets/example-context.json"), null, null).start()
            NetworkClient.apiUrl = server.baseUrl()
            println("[run] stand-in server at ${server.baseUrl()}")
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.stop()
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        // Opening the activity earlier would ask for a campaign before the context has arrived.
        waitUntil("the context from the stand-in") { app.isConfigLoaded }

        // setup drives create, start and resume, so onResume has already asked for the campaign
        // and presented it when this returns.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("the activity shows a campaign", activity.get().campaign != null && dialog != null && dialog.isShowing)
        println("[run] the user taps \"${dialog.findViewById<Button>(R.id.btnYes).text}\"")
        dialog.findViewById<Button>(R.id.btnYes).performClick()
        println("[run] the user leaves the app")
        activity.pause().stop()

        // The button's click and the click of the product it chose.
        waitUntil("the impression and the clicks at the stand-in") {
            server.events("Impression").isNotEmpty() && server.events("Click").size >= 2
        }
        val campaign = activity.get().campaign
        // Null when the campaign found is not an InAppCampaign.
        val products = (campaign as? InAppCampaign)?.products?.map { it.productId }
        println("[run] campaign found for \"${ExampleActivity.EVENT}\": ${campaign?.name} (${campaign?.type}), products $products")
        println("[run] events the stand-in received:")
        server.events().forEach { (model, events) ->
            events.forEach { println("  $model $it") }
        }
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // A 20-second limit: a context that never arrives, for example, ends the run with an
        // IllegalStateException from check instead of hanging it.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Idling the main looper runs the callbacks the SDK posted to it; the short sleep
            // leaves time for background work before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
