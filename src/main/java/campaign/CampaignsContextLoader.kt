/*
 * Loads the campaigns context with at most one load in flight. update takes a snapshot of the
 * request and, when the loader is idle, sets it to LOADING and asks for a token.
 * TokenFetchResultHandler then calls loadCampaigns. The result goes to CampaignsContextReceiver
 * and a failure goes to ContextRequestErrorHandler. Each path that ends a load calls
 * processPendingRequest, which either starts the queued request or returns the loader to IDLE.
 */
package campaign

import app.ads.AdsRevenueTracker
import app.campaign.AcquisitionCostGetter
import app.session.SessionMonitor
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.config.AcquisitionCost
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

internal class CampaignsContextLoader(
    val networkClient: NetworkClient,
    val authManager: AuthorizationManager,
    val localStorage: LocalStorage,
    sessionCounter: SessionMonitor,
    val config: UserConfig,
    val acquisitionCostProvider: AcquisitionCostGetter,
    val adsRevenueAccumulator: AdsRevenueTracker
) {

    /**
     * Serialized so that emissions from different threads reach observers one at a time.
     */
    val observeLoadedDataUpdates: Subject<CampaignsContext> = PublishSubject.create<CampaignsContext>().toSerialized()

    private val lock = Any()
    private var state: LoadState = LoadState.IDLE
    private var pendingRequest: ContextRequest? = null
    private var ready: Boolean = true

    init {
        // In the first session counted for this version, the used default campaigns set is emptied
        // before any request sends it.
        if (sessionCounter.storage.versionSessionCounter == 0) {
            config.storage.setUsedDefaultCampaigns(mutableSetOf())
        }
    }

    /**
     * Requests the context with the current media source, acquisition cost and ads revenue. While
     * a load runs, the request waits in pendingRequest, and a newer one takes its place.
     */
    fun update() {
        val request = ContextRequest(
            localStorage.getMediaSource(),
            acquisitionCostProvider() as AcquisitionCost,
            adsRevenueAccumulator.getStats()
        )
        synchronized(lock) {
            if (state == LoadState.LOADING) {
                // There is one slot only: while load A runs, calls B and then C leave only C
                // queued, and B is never sent.
                pendingRequest = request
                return
            }
            state = LoadState.LOADING
        }
        Logger.log("Start context loading.")
        authManager.fetchAuthorizationToken(TokenFetchResultHandler(this, request))
    }

    /**
     * usedDefaultCampaigns is read when this runs, not when update was called.
     */
    fun loadCampaigns(token: String, request: ContextRequest) {
        val observable = networkClient
            .requestCampaigns(
                token,
                config.storage.usedDefaultCampaigns,
                request.mediaSource,
                request.acquisitionCost,
                request.adsRevenueStats
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val contextReceiver = CampaignsContextReceiver(this)
        val errorHandler = ContextRequestErrorHandler(this, token, request)
        observable.subscribe(
            Consumer { response -> contextReceiver.invoke(response) },
            Consumer { throwable -> errorHandler.invoke(throwable) }
        )
    }

    // Takes the queued request, or marks the loader idle when none is queued.
    fun processPendingRequest() {
        // Clearing the slot while state stays LOADING, inside one locked block, keeps a concurrent
        // update from starting a second load.
        val request = synchronized(lock) {
            val pending = pendingRequest
            if (pending != null) {
                pendingRequest = null
            } else {
                state = LoadState.IDLE
            }
            pending
        }
        if (request != null) {
            Logger.log("Start context loading.")
            authManager.fetchAuthorizationToken(TokenFetchResultHandler(this, request))
        }
    }
}
