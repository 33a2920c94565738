/*
 * Builds the restore call for a given token, keeping the state id so a retry can send the same
 * call with a new token.
 */
package app.network

import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.RestoreStateResponse
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class RestoreStateRequest(
    private val repository: GaladrielStateRepository,
    private val stateId: Int?
) : (String) -> Single<GaladrielResponse<RestoreStateResponse>> {
    /**
     * The network call is subscribed on the io scheduler.
     */
    override fun invoke(token: String) =
        repository.networkClient.restoreState(token, stateId).subscribeOn(Schedulers.io())
}
