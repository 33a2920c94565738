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
    private val isWaitImageResult: Ref.BooleanRef,
    private val isImpressionShown: Ref.BooleanRef,
    private val presenter: SimpleCampaignPresenter,
    private val campaign: Campaign,
    private val callback: CampaignPresenterCallback,
    private val activity: Activity,
    private val creative: ImageCreative,
    private val closeBtnTimeout: Int,
    private val clickListener: () -> Unit,
) : (Bitmap) -> Unit {
    override fun invoke(image: Bitmap) {
        // The loaded image is dropped unless isWaitImageResult is still set when the load finishes.
        if (isWaitImageResult.element) {
            // isImpressionShown is set before any presenter state changes.
            isImpressionShown.element = true
            // Any dialog already shown is closed before the new campaign and callback replace the
            // stored ones.
            if (presenter.isCampaignPresented) {
                presenter.closePresentedDialog()
            }
            presenter.presentedCampaign = campaign
            presenter.presentedCampaignCallback = callback
            // The impression is reported before the creative is shown.
            callback.onCampaignImpression(campaign.type)
            presenter.showImageCreative(activity, campaign, creative, image, closeBtnTimeout, callback, clickListener)
        }
    }
}
