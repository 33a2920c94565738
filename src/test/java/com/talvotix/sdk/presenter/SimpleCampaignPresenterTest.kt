/*
 * Shows in-app and promo campaigns through SimpleCampaignPresenter on a Robolectric activity and
 * checks the dialogs it builds. The cases are a system alert's texts and buttons, an image popup
 * with a dimmed background and a delayed close button, the fallback dim colour and cutout padding,
 * closing by back press, and refusing a campaign with no products. Campaigns are parsed from JSON
 * as the SDK parses them. Every presenter callback appends to one list, so the order of
 * impression, click and close calls can be asserted.
 */
package com.talvotix.sdk.presenter

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Log
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView
import com.talvotix.sdk.R
import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignModel
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.utils.JsonFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SimpleCampaignPresenterTest {

    @get:Rule
    val sdk = TalvotixRule()

    /**
     * JUnit makes a new instance of the class per test, so each test gets its own activity and
     * presenter.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val presenter = SimpleCampaignPresenter()
    private val events = mutableListOf<String>()
    /**
     * Each callback appends one word, so the assertions check both which callbacks ran and in what
     * order.
     */
    private val callback = object : CampaignPresenterCallback {
        override fun onCampaignImpression(type: CampaignType) { events += "impression" }
        override fun onCampaignImpressionFail(campaignType: CampaignType, reason: String) { events += "fail $reason" }
        override fun onCampaignClose(type: CampaignType) { events += "close" }
        override fun onCampaignClick(type: CampaignType) { events += "click" }
        override fun onDialogClose() { events += "dialogClose" }
    }

    /** A 40x60 PNG creative in a temporary file. */
    private fun pngFile() = File.createTempFile("creative", ".png").apply {
        deleteOnExit()
        // PNG is lossless, so the quality argument of 100 has no effect.
        outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Parsed as the SDK parses the context's campaigns. */
    private fun inAppCampaign(creative: String, nested: String = PRODUCT) = Campaign.createFrom(
        JsonFacade.fromJson(
            """{"campaign_type": "inapp", "name": "offer", "info": {"creative": $creative}, "nested_campaigns": [$nested]}""",
            CampaignModel::class.java
        )!!,
        userId = "user"
    ) as InAppCampaign

    @Test
    fun systemAlertShowsItsTextsAndReportsTheActionAndCloseTaps() {
        val campaign = inAppCampaign(
            """{"type": "system_alert", "info": {"title": "Level offer", "body": "Coins for you", "action_btn": "Buy", "close_btn": "Later"}}"""
        )
        val clicked = mutableListOf<String>()
        // The click lambda receives the product tied to the action button, here the only one,
        // coins_100.
        presenter.presentInAppCampaign(activity, campaign, callback = callback) { clicked += it.productId }

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Level offer", dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Coins for you", dialog.findViewById<TextView>(R.id.message).text.toString())
        // The impression is reported as soon as the dialog shows, before any tap.
        assertEquals(listOf("impression"), events)

        dialog.findViewById<View>(R.id.btnYes).performClick()
        assertEquals(listOf("coins_100"), clicked)
        // The action tap reports a click but does not close the dialog, so no close event appears
        // yet.
        assertEquals(listOf("impression", "click"), events)

        dialog.findViewById<View>(R.id.btnNo).performClick()
        assertFalse(dialog.isShowing)
        // Declining closes the dialog, reports dialogClose before close, and leaves the presenter
        // free for another campaign.
        assertEquals(listOf("impression", "click", "dialogClose", "close"), events)
        assertFalse(presenter.isCampaignPresented)
    }

    @Test
    fun imageWithDimmedBackgroundShowsThePopupAndItsCloseButtonAfterTheTimeout() {
        val image = pngFile()
        val campaign = inAppCampaign(
            """{"type": "image", "info": {"portrait": "${image.absolutePath}", "close_button_show_timeout": 2},
               "background": {"color": "#000000", "opacity": 50}}"""
        )
        presenter.presentInAppCampaign(activity, campaign, callback = callback) {}

        // The image dialog may appear later than the present call, so the test waits for it
        // instead of asserting at once.
        sdk.waitUntil("the image creative") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog.findViewById<View>(R.id.dimView))
        assertNotNull(dialog.findViewById<ImageView>(R.id.imageView).drawable)
        assertEquals(listOf("impression"), events)

        val close = dialog.findViewById<View>(R.id.btnClose)
        assertFalse(close.isShown)
        // Robolectric's paused main looper runs delayed posts only when its clock is advanced. Two
        // seconds matches close_button_show_timeout 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(close.isShown)
        close.performClick()
        assertFalse(dialog.isShowing)
        // There is no click event: closing an image popup reports only dialogClose and then close.
        assertEquals(listOf("impression", "dialogClose", "close"), events)
    }

    @Test
    fun aMalformedBackgroundColorDimsInBlackAndACutoutMovesOnlyTheCloseButtonsTop() {
        val image = pngFile()
        val campaign = inAppCampaign(
            """{"type": "image", "info": {"portrait": "${image.absolutePath}"}, "background": {"color": "dark", "opacity": 50}}"""
        )
        presenter.presentInAppCampaign(activity, campaign, callback = callback) {}

        sdk.waitUntil("the image creative") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // "dark" is not a colour string, so the dim falls back to black. Opacity 50 gives alpha
        // 127, half of 255 with the fraction dropped.
        assertEquals(Color.argb(127, 0, 0, 0), (dialog.findViewById<View>(R.id.dimView).background as ColorDrawable).color)

        val close = dialog.findViewById<View>(R.id.btnClose)
        // These paddings are recorded before the insets arrive, so the check below sees any change
        // the cutout makes to them.
        val padding = listOf(close.paddingStart, close.paddingEnd, close.paddingBottom)
        dialog.findViewById<View>(R.id.content)
            .dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(DisplayCutout(Rect(0, 24, 0, 0), emptyList())).build())
        assertEquals(24, close.paddingTop)
        // Only the top padding follows the cutout; start, end and bottom keep their layout values.
        assertEquals(padding, listOf(close.paddingStart, close.paddingEnd, close.paddingBottom))
    }

    @Test
    fun backClosesAnExternalPromoImageAsItsCloseButtonDoes() {
        val image = pngFile()
        val campaign = Campaign.createFrom(
            JsonFacade.fromJson(
                """{"campaign_type": "external", "name": "promo", "info": {"promoted_link": "https://example.com",
                   "creative": {"type": "image", "info": {"portrait": "${image.absolutePath}", "close_button_show_timeout": 0}}}}""",
                CampaignModel::class.java
            )!!,
            userId = "user"
        ) as PromoCampaign
        presenter.presentPromoCampaign(activity, campaign, callback = callback) {}
        sdk.waitUntil("the image creative") { ShadowDialog.getLatestDialog()?.isShowing == true }

        // This is a back press alone, with no tap on btnClose.
        ShadowDialog.getLatestDialog().onBackPressed()
        // Runs whatever the back press posted to the main looper before the events are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The back press gives the same three events, in the same order, as the close button in
        // the image test.
        assertEquals(listOf("impression", "dialogClose", "close"), events)
    }

    @Test
    fun campaignWithoutProductsLogsAndShowsNothing() {
        val campaign = inAppCampaign(
            """{"type": "system_alert", "info": {"body": "Coins for you", "action_btn": "Buy", "close_btn": "Later"}}""",
            nested = ""
        )
        // nested = "" leaves nested_campaigns empty, so the action button has no product.
        presenter.presentInAppCampaign(activity, campaign, callback = callback) {}

        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(events.isEmpty())
        // The refusal shows only in the error log: no dialog and no callback, not even an
        // impression failure.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("Product info is missed") })
    }

    private companion object {
        /**
         * product_context is an empty object, so every campaign built with this product carries an
         * empty context.
         */
        const val PRODUCT = """{"name": "offer_coins", "product_id": "coins_100", "type": "consumable_product_id", "product_context": {}}"""
    }
}
