/*
 * Sends the campaigns request with a fetched token. On failure it logs the error and calls
 * processPendingRequest, so the loader does not stay LOADING.
 */
package campaign

import com.talvotix.sdk.utils.Logger

internal class TokenFetchResultHandler(
    private val loader: CampaignsContextLoader,
    private val request: ContextRequest
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            loader.loadCampaigns(result.getOrNull()!!, request)
            return
        }
        Logger.logError("Failed to fetch authorization token.", result.exceptionOrNull())
        loader.processPendingRequest()
    }
}
