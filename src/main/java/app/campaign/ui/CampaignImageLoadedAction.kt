package app.campaign.ui

import android.app.Activity
import android.graphics.Bitmap
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.presenter.CampaignPresenterCallback
import com.talvotix.sdk.presenter.SimpleCampaignPresenter
import kotlin.jvm.internal.Ref

/**
 * Custom callback type used after the creative image has been loaded.
 */
internal class CampaignImageLoadedAction(
    private val presentedFlag: Ref.BooleanRef,
    private val shownFlag: Ref.BooleanRef,
    private val presenter: SimpleCampaignPresenter,
    private val campaign: Campaign,
    private val callback: CampaignPresenterCallback,
    private val activity: Activity,
    private val creative: ImageCreative,
    private val style: Int,
    private val onShown: () -> Unit,
) : (Bitmap) -> Unit {
    override fun invoke(image: Bitmap) {
        // The loaded image is dropped unless presentedFlag is still set when the load finishes.
        if (presentedFlag.element) {
            // shownFlag is set before any presenter state changes.
            shownFlag.element = true
            // Any dialog already shown is closed before the new campaign and callback replace the
            // stored ones.
            if (presenter.isCampaignPresented) {
                presenter.closePresentedDialog()
            }
            presenter.presentedCampaign = campaign
            presenter.presentedCampaignCallback = callback
            // The impression is reported before the creative is shown.
            callback.onCampaignImpression(campaign.type)
            presenter.showImageCreative(activity, campaign, creative, image, style, callback, onShown)
        }
    }
}
