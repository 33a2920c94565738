/*
 * Returns true when the app's current version falls outside the campaign's inclusive version
 * range; a campaign without a range returns false.
 */
package lto

import app.core.Version
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.utils.extensions.versionName

internal class VersionRangeFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        val range = ltoInfo.campaign?.ltoContext?.appVersionLimit ?: return false
        val current = Version(owner.context.versionName)
        // A missing bound leaves that side open; e.g. from 2.0 with no upper bound accepts 3.1,
        // giving false.
        val isVersionMin = range.versionFrom
            ?.let { current.compareTo(Version(it)) >= 0 }
            ?: true
        val isVersionMax = range.versionTo
            ?.let { current.compareTo(Version(it)) <= 0 }
            ?: true
        return !(isVersionMin && isVersionMax)
    }
}
