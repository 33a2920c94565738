/*
 * Closes a campaign dialog through the presenter, then reports the close with the campaign's type.
 */
package app.campaign.ui

import android.app.Dialog
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.presenter.CampaignPresenterCallback
import com.talvotix.sdk.presenter.SimpleCampaignPresenter

/**
 * Closes the dialog and reports the campaign close to the callback.
 */
internal class CloseDialogAction(
    private val presenter: SimpleCampaignPresenter,
    private val dialog: Dialog,
    private val callback: CampaignPresenterCallback,
    private val campaign: Campaign,
) : () -> Unit {
    override fun invoke() {
        // closeDialog is not a Dialog method, so it is resolved with the presenter as the
        // receiver.
        with(presenter) { dialog.closeDialog() }
        // Runs after the dialog is closed, so the callback hears of the close only once closing
        // has been done.
        callback.onCampaignClose(campaign.type)
    }
}
