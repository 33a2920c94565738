package com.talvotix.sdk.network

import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.analytics.EventType
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthorizationManager against the stand-in server, as Talvotix creates it. */
@RunWith(RobolectricTestRunner::class)
class AuthorizationTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun `a token is fetched once and kept`() {
        val authManager = sdk.create().getAuthManager()
        val results = mutableListOf<String>()
        // Two callers while the request is in flight share it.
        repeat(2) { authManager.fetchAuthorizationToken { results += it.getOrThrow() } }
        sdk.waitUntil("the token") { results.size == 2 }
        assertEquals(1, sdk.server.requests("getToken").size)
        val token = authManager.currentToken
        assertEquals(listOf(token, token), results)

        // A later caller gets the kept token without a request.
        authManager.fetchAuthorizationToken { results += it.getOrThrow() }
        sdk.waitUntil("the kept token") { results.size == 3 }
        assertEquals(token, results[2])
        assertEquals(1, sdk.server.requests("getToken").size)
    }

    @Test
    fun `an expired token is reissued and the call goes through with the new one`() {
        val talvotix = sdk.createInitialized()
        val authManager = talvotix.getAuthManager()
        var oldToken: String? = null
        authManager.fetchAuthorizationToken { oldToken = it.getOrThrow() }
        sdk.waitUntil("the first token") { oldToken != null }
        sdk.server.expireTokens()

        talvotix.trackCustomEvent("level_start")
        // Sending the event meets code 3. The SDK must then reissue and resend, which the single
        // delivered event and the request counts below confirm.
        talvotix.analyticsTracker.startTracker()

        assertEquals("level_start", sdk.awaitEvents(EventType.SESSION_EVENT.key).single().get("event_name").asString)
        assertEquals(1, sdk.server.requests("reissueToken").size)
        // There is still one getToken: the expired token was renewed through reissueToken, not
        // replaced by a fresh getToken.
        assertEquals(1, sdk.server.requests("getToken").size)
        assertNotEquals(oldToken, authManager.currentToken)
    }

    @Test
    fun `a failed token request names neither the sign-in nor the device id`() {
        val talvotix = sdk.create()
        Settings.Secure.putString(sdk.app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        talvotix.stateController.localPrefs.isSyncStateEnabled = true
        // With a device id and a sign-in set, the token request holds user-1 and device-1, which
        // the error message must not repeat.
        talvotix.stateController.localPrefs.setExternalAuth("google", "user-1")
        sdk.server.stop()
        var result: Result<String>? = null
        talvotix.getAuthManager().fetchAuthorizationToken { result = it }
        sdk.waitUntil("the failure") { result != null }

        val message = result!!.exceptionOrNull()!!.message!!
        // The message mentions RequestBody yet neither value, so it names the body without
        // printing its contents.
        assertTrue(message, "RequestBody" in message)
        assertFalse(message, "user-1" in message || "device-1" in message)
    }

    @Test
    fun `a revoked token reported after the stored token was cleared still ends in a new token`() {
        val authManager = sdk.create().getAuthManager()
        var token: String? = null
        authManager.fetchAuthorizationToken { token = it.getOrThrow() }
        sdk.waitUntil("the first token") { token != null }
        authManager.shouldReissueToken(token!!)
        sdk.server.failNext("reissueToken", 5)

        var result: Result<String>? = null
        authManager.fetchAuthorizationToken { result = it }
        // Cleared elsewhere, as a restore does, while the reissue is under way.
        authManager.resetToken()
        sdk.waitUntil("the new token") { result != null }
        assertEquals(authManager.currentToken, result!!.getOrThrow())
        // Two getToken requests were made: the first token, and the one that followed the failed
        // reissue.
        assertEquals(2, sdk.server.requests("getToken").size)
    }

    @Test
    fun `a caller that fetches again from its failure callback gets the next request's result`() {
        val authManager = sdk.create().getAuthManager()
        sdk.server.stop()
        var retried: Result<String>? = null
        // The inner fetch starts from inside the outer failure callback. With the server still
        // stopped, it can only fail too, and waiting for it shows it is answered rather than
        // dropped.
        authManager.fetchAuthorizationToken { authManager.fetchAuthorizationToken { retried = it } }

        sdk.waitUntil("the retry's result") { retried != null }
        assertTrue(retried!!.isFailure)
    }
}
