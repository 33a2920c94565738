/*
 * Runs for each fetched token: builds the first request for it and wraps that request in the
 * repository's expired-token retry, passing along the request builder so a retry can rebuild the
 * call for a new token.
 */
package app.network

import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.RestoreStateResponse
import io.reactivex.Single

internal class TokenRetryMapper(
    private val repository: GaladrielStateRepository,
    private val tokenRequest: (String) -> Single<GaladrielResponse<RestoreStateResponse>>
) : (String) -> Single<GaladrielResponse<RestoreStateResponse>> {
    override fun invoke(token: String) =
        repository.retryOnExpiredToken(tokenRequest.invoke(token), token, tokenRequest)
}
