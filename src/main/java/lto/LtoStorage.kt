/*
 * EventCountersStorage under "lto.prefs" that puts the counter before the event in keys, and reads
 * reward counts per offer.
 */
package lto

import android.app.Application
import com.talvotix.sdk.core.storage.EventCountersStorage

internal class LtoStorage(context: Application) : EventCountersStorage(context, "lto.prefs") {
    override fun buildKey(event: String, counter: String) : String {
        // For example, counter "a1" with event "open" gives "a1.open".
        return "$counter.$event"
    }

    fun getCampaignRewardsCount(offerName: String): Int = prefs.getInt("rewards.$offerName", 0)

}
