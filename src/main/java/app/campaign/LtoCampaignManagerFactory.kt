/*
 * Builds a new LtoManager on each call from talvotix's context, campaigns tracker and three
 * storages, all read from talvotix at call time.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import lto.LtoManager

internal class LtoCampaignManagerFactory(
    private val talvotix: Talvotix
) : () -> LtoManager {

    override fun invoke(): LtoManager {
        return LtoManager(
            talvotix.appContext,
            talvotix.campaignsTracker,
            talvotix.ltoPrefsStorage,
            talvotix.generalStorage,
            talvotix.localPrefsStorage
        )
    }
}
