/*
 * Serves as a callback for loaded content: adds the feature's URL to the updater's loadedUrls
 * under the updater's lock, and ignores the content itself.
 */
package app.veldato

import com.talvotix.sdk.features.stored.StoredAppFeature
import com.talvotix.sdk.features.stored.StoredAppFeatureContent

internal class DownloadCompletionHandler(
    private val updater: VeldaToUpdater,
    private val feature: StoredAppFeature
) : (StoredAppFeatureContent) -> Unit {
    override fun invoke(content: StoredAppFeatureContent) {
        synchronized(updater.lock) {
            updater.loadedUrls += feature.url
        }
    }
}
