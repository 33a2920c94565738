/*
 * Adapts talvotix.onContextLoaded into a plain function, so it can be passed wherever a
 * (CampaignsContext) -> Unit is expected.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.model.CampaignsContext

class ContextLoadedHandler(
    private val talvotix: Talvotix
) : (CampaignsContext) -> Unit {

    /**
     * Passes each loaded context to talvotix.onContextLoaded.
     */
    override fun invoke(context: CampaignsContext) {
        talvotix.onContextLoaded(context)
    }
}
