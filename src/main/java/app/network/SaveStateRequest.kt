/*
 * Builds the save call for a given token, keeping the state and id so a retry can resend the same
 * payload with a new token.
 */
package app.network

import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.RestoreStateResponse
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class SaveStateRequest(
    private val repository: GaladrielStateRepository,
    private val state: String,
    private val stateId: Int?
) : (String) -> Single<GaladrielResponse<RestoreStateResponse>> {
    /**
     * The network call is subscribed on the io scheduler.
     */
    override fun invoke(token: String) =
        repository.networkClient.saveState(token, state, stateId).subscribeOn(Schedulers.io())
}
