package com.talvotix.sdk.network

import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.analytics.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
        talvotix.analyticsTracker.startTracker()

        assertEquals("level_start", sdk.awaitEvents(EventType.SESSION_EVENT.key).single().get("event_name").asString)
        assertEquals(1, sdk.server.requests("reissueToken").size)
        assertEquals(1, sdk.server.requests("getToken").size)
        assertNotEquals(oldToken, authManager.currentToken)
    }
}
