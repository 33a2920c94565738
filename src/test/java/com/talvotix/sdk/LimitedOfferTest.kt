/*
 * Tests the limited-time offer weekend_sale from the test context from start to end. A lookup by
 * its trigger event launches it into the SDK's limitedOffers list, and from then on its spot
 * answers as a placement until the offer ends. The tests end it in three ways: time passing on the
 * Robolectric main looper, a purchase of its product, and completeOffer. Completions are observed
 * through observeCompleteOfferEvents. launchOffer is the shared first step, and the last test
 * reads a saved offer back in a second instance.
 */
package com.talvotix.sdk

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.presenter.LtoBadgePresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The offer rules of the test context's weekend_sale: launched by the trigger store_open into the spot
 * main_spot for 60 minutes, stopped by a purchase of pack_sale, at most one activation; its tag hides
 * the timer and its badge leaves that to the tag. Its badge image is the stand-in's files/badge.png (red),
 * its placeholder the asset spot.gif (blue).
 */
@RunWith(RobolectricTestRunner::class)
class LimitedOfferTest {

    @get:Rule
    val sdk = TalvotixRule()

    /**
     * The trigger lookup must return the offer, and single() fails if no offer or more than one
     * offer is active.
     */
    private fun launchOffer(talvotix: Talvotix): LtoInfo {
        assertEquals(OFFER, talvotix.campaign(TRIGGER)?.name)
        return talvotix.limitedOffers.single()
    }

    @Test
    fun triggerLaunchesAnOfferWhoseSpotThenAnswersAsAPlacement() {
        val talvotix = sdk.createLoaded()
        // Before the launch, the spot answers with nothing.
        assertNull(talvotix.campaign(SPOT, silent = true))

        val offer = launchOffer(talvotix)
        assertEquals(OFFER, offer.campaignName)
        assertEquals(SPOT, offer.spot)
        // The spot's image is its default_content entry.
        assertEquals("spot.gif", offer.badgeCreative.placeholder)
        assertEquals(OFFER, talvotix.campaign(SPOT, silent = true)?.name)
    }

    @Test
    fun aBadgeThatSaysNothingOfTheTimerLeavesItHiddenByTheTag() {
        assertFalse(launchOffer(sdk.createLoaded()).badgeCreative.hasTimer)
    }

    @Test
    fun badgeShowsTheServedImageAndThePlaceholderWhenTheImageIsMissing() {
        val badge = launchOffer(sdk.createLoaded()).badgeCreative
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each view gets fixed 4x2 layout params so that the decoded bitmap has pixels to read,
        // and the list of two is destructured into the two views.
        val (image, missing) = List(2) { ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(4, 2) } }
        LtoBadgePresenter.presentBadgeImage(activity, image, badge.resource.url, badge.placeholder)
        // missing.png is not served, so the presenter falls back to the placeholder asset.
        LtoBadgePresenter.presentBadgeImage(activity, missing, sdk.server.fileUrl("missing.png"), badge.placeholder)
        // Images load asynchronously, so the test polls until both views have a drawable.
        sdk.waitUntil("the badge image and the placeholder") { image.drawable != null && missing.drawable != null }

        // A red top-left pixel means the served image was used, and a blue one means the
        // placeholder was used.
        assertEquals(Color.RED, (image.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        assertEquals(Color.BLUE, (missing.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun offerExpiresAfterItsDuration() {
        val talvotix = sdk.createLoaded()
        // The subscription starts before the launch, so the later completion is recorded.
        val completed = talvotix.observeCompleteOfferEvents().test()
        launchOffer(talvotix)

        // After 59 minutes the offer is still active, and one more minute reaches its 60-minute
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertEquals(1, talvotix.limitedOffers.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(talvotix.limitedOffers.isEmpty())
        assertEquals(OFFER, completed.values().single().campaignName)
        // Once the offer has expired, its spot no longer answers.
        assertNull(talvotix.campaign(SPOT, silent = true))
    }

    @Test
    fun purchaseOfItsProductCompletesTheOffer() {
        val talvotix = sdk.createLoaded()
        val completed = talvotix.observeCompleteOfferEvents().test()
        launchOffer(talvotix)

        // A purchase of an unrelated product leaves the offer running.
        talvotix.trackExternalInApp("gift_50", "0.99", "USD")
        assertEquals(1, talvotix.limitedOffers.size)
        talvotix.trackExternalInApp("pack_sale", "1.99", "USD")
        assertTrue(talvotix.limitedOffers.isEmpty())
        assertEquals(OFFER, completed.values().single().campaignName)
    }

    @Test
    fun activationLimitStopsASecondLaunch() {
        val talvotix = sdk.createLoaded()
        launchOffer(talvotix)
        // completeOffer ends the offer by hand, and that uses up its one activation.
        talvotix.completeOffer(OFFER)
        assertTrue(talvotix.limitedOffers.isEmpty())
        // The offer has no activation delay: a millisecond after the completion only its limit of one
        // activation can stop the launch.
        val completedAt = System.currentTimeMillis()
        // Polls until the clock has moved past the completion, so no equal-millisecond timestamp
        // can hold the launch back.
        sdk.waitUntil("the activation delay") { System.currentTimeMillis() > completedAt }

        // The lookup result is ignored, and the check below is that no offer was launched.
        talvotix.campaign(TRIGGER)
        assertTrue(talvotix.limitedOffers.isEmpty())
    }

    @Test
    fun aSavedOfferIsRestoredOnTheNextStart() {
        val first = sdk.createLoaded()
        val offer = launchOffer(first)
        // Polls the campaigns/lto file until the save, which may be asynchronous, contains the
        // offer.
        sdk.waitUntil("the saved offer") { File(sdk.app.filesDir, "campaigns/lto").readText().contains(OFFER) }

        // The second instance starts in the same app files, so it reads the saved offer.
        val next = sdk.createLoaded()
        val restored = next.limitedOffers.single()
        // An equal endTimeMillis shows that the restore keeps the original end rather than
        // starting a new duration.
        assertEquals(
            listOf(offer.campaignName, offer.spot, offer.endTimeMillis),
            listOf(restored.campaignName, restored.spot, restored.endTimeMillis)
        )
        assertEquals(OFFER, next.campaign(SPOT, silent = true)?.name)
        // The restored offer still expires at its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60))
        assertTrue(next.limitedOffers.isEmpty())
    }

    private companion object {
        const val OFFER = "weekend_sale"
        const val TRIGGER = "store_open"
        const val SPOT = "main_spot"
    }
}
