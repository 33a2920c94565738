/*
 * Saves a changed advertising id and forces a new authorization token, and treats the id as null
 * while limit ad tracking is on.
 */
package campaign

import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info
import com.talvotix.sdk.utils.Logger

internal class AdsIdResultHandler(
    private val fetcher: AdvertisingIdFetcher
) : (Info) -> Unit {

    override fun invoke(info: Info) {
        val currentId = if (info.isLimitAdTrackingEnabled) null else info.id
        Logger.log("Handle ads result: $info")
        val prevId = fetcher.prefs.prefs.getString("ads_id", null)
        // Any change is written, including one to or from null, while an equal value skips the
        // token reset.
        if (prevId != currentId) {
            fetcher.prefs.adsId = currentId
            fetcher.authManager.resetTokenAndForceUpdate()
        }
    }
}
