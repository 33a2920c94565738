/*
 * Holds install-level SDK settings in the "sdk.local.prefs" file that PrefsStorage opens: the
 * restore flag, media source, subscription and authorization states, referrer, external auth and
 * client IDs. Each accessor reads prefs directly, using a default when the key is missing, and
 * writes with an asynchronous apply(). Because nothing is cached here, a refreshPrefs() call in
 * the base class shows up on the next read.
 */
package com.talvotix.sdk.core.storage

import android.app.Application
import androidx.core.content.edit
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState

internal class LocalStorage(context: Application) : PrefsStorage(context, "local.prefs") {

    var isPendingRestore: Boolean
        get() = prefs.getBoolean("pending_restore", false)
        set(value) = prefs.edit { putBoolean("pending_restore", value) }

    fun getMediaSource(): MediaSource = MediaSource(
        prefs.getString("source_network_name", null),
        prefs.getString("source_campaign_name", null),
        prefs.getString("source_ad_group", null)
    )

    /**
     * A null field removes its key, because putString with null acts as remove, so getMediaSource
     * then returns null for that field.
     */
    fun setMediaSource(value: MediaSource) {
        prefs.edit().putString("source_network_name", value.network).apply()
        prefs.edit().putString("source_campaign_name", value.campaign).apply()
        prefs.edit().putString("source_ad_group", value.adGroup).apply()
    }

    /**
     * A missing key reads as INACTIVE's string value, and the non-null setter cannot store null,
     * so the !! does not throw.
     */
    var subscriptionState: String
        get() = prefs.getString("subscription_state", SubscriptionState.INACTIVE.stringValue)!!
        set(state) = prefs.edit().putString("subscription_state", state).apply()

    var authorizationStatus: String
        get() = prefs.getString("authorization_status", AuthorizationStatus.UNKNOWN.stringValue)!!
        set(state) = prefs.edit().putString("authorization_status", state).apply()

    @Suppress("unused")
    var isSyncStateEnabled: Boolean
        get() = prefs.getBoolean("sync_state_enabled", false)
        set(isEnabled) = prefs.edit { putBoolean("sync_state_enabled", isEnabled) }

    @Suppress("unused")
    var referrer: String?
        get() = prefs.getString("referrer", null)
        set(source) = prefs.edit().putString("referrer", source).apply()

    fun setExternalAuth(provider: String, token: String) {
        prefs.edit().putString("external_auth_provider", provider).apply()
        prefs.edit().putString("external_auth_token", token).apply()
    }

    fun getExternalAuth(): Pair<String, String>? {
        val provider = prefs.getString("external_auth_provider", null)
        val token = prefs.getString("external_auth_token", null)
        // A pair comes back only when both values are non-empty, so provider "x" with an empty
        // token yields null.
        return if (provider.isNullOrEmpty() || token.isNullOrEmpty()) {
            null
        } else {
            provider to token
        }
    }

    /**
     * An unset client ID reads as an empty string, not null.
     */
    var clientId: String
        get() = prefs.getString("client_id", "")!!
        set(value) = prefs.edit().putString("client_id", value).apply()

    val clientIdSandbox: String?
        get() = prefs.getString("client_id_sandbox", null)

    fun setClientIdSandbox(value: String) {
        prefs.edit().putString("client_id_sandbox", value).apply()
    }
}
