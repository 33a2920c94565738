package app.network

import android.os.Handler
import android.os.Looper
import com.talvotix.sdk.network.jwt.DecodeException
import com.talvotix.sdk.network.jwt.JwtDecoder
import com.talvotix.sdk.utils.Logger
import kotlin.jvm.internal.Ref

/**
 * Handler that resets sync state and triggers restore when auth token changes.
 */
internal class AuthTokenHandler(val manager: StateSyncManager) : (String) -> Unit {

    override fun invoke(token: String) {
        if (!manager.localPrefs.isSyncStateEnabled) return

        // A token that fails to decode is logged and treated like a token without an issuer, so
        // the handler returns below.
        val payload = try {
            JwtDecoder.decodePayload(token)
        } catch (e: DecodeException) {
            Logger.logError("Can't decode jwt.", e)
            null
        }

        // Without a client id in the issuer there is nothing to compare, so no state is reset.
        val clientId = payload?.issuer?.clientId ?: return
        // The common client id takes precedence over the token client id when deciding whether the
        // client changed.
        val newClientId = payload.issuer.commonClientId ?: clientId
        // The token carries the id of the current mode, so it is compared with that mode's id.
        val isSandbox = manager.generalPrefs.isSandbox
        val currentClientId = if (isSandbox) {
            manager.clientProvider.getClientIdSandbox()
        } else {
            manager.clientProvider.getClientId()
        }
        val shouldRestore = newClientId != currentClientId

        Logger.log(
            "handleAuthToken shouldRestore=$shouldRestore. " +
                "CurrentClientId=$currentClientId | TokenClientId=$clientId | CommonClientId=${payload.issuer.commonClientId}"
        )

        if (!shouldRestore) return

        // The new client id is set before sync is marked pending and counters are reset.
        manager.clientProvider.changeId(newClientId, isSandbox)
        manager.localPrefs.isPendingRestore = true

        manager.analyticsTracker.handlers.values.forEach { it.reset() }
        manager.campaignsTracker.resetSessionCounters()
        manager.campaignsTracker.scheduleDailyReset()

        // Version-scoped counters are cleared only when the version session counter is zero.
        manager.campaignsTracker.handleVersionChange()

        // The counter starts at zero, so the first retry waits 2 s. Retries are posted to the main
        // thread.
        val attempts = Ref.IntRef()
        val handler = Handler(Looper.getMainLooper())
        manager.restoreState(null, true, RestoreRetryCallback(attempts, handler, manager))
    }
}
