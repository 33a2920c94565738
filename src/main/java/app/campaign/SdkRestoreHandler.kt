/*
 * After a state restore, resets the auth token, refreshes talvotix and signals a new session
 * start. It then forces each analytics handler to sync and completes the LTO offers selected by a
 * ValidityFilter built on the same manager.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.state.model.RestoreResult
import app.session.SessionState
import lto.ValidityFilter

class SdkRestoreHandler(
    private val talvotix: Talvotix
) : (RestoreResult) -> Unit {

    override fun invoke(result: RestoreResult) {
        talvotix.getAuthManager().resetToken()
        talvotix.update()
        SessionState.sessionStarted.onNext(Unit)
        // Push any pending analytics events after the restore
        for (handler in talvotix.analyticsTracker.handlers.values) {
            handler.forceSync()
        }
        val ltoManager = talvotix.ltoCampaignManager
        ltoManager.completeOffers(
            ValidityFilter(ltoManager)
        )
    }
}
