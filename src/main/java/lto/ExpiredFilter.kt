/*
 * Returns true once the offer's end time is already past.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

object ExpiredFilter : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.endTimeMillis < System.currentTimeMillis()
    }
}
