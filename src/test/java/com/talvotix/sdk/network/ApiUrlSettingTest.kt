package com.talvotix.sdk.network

import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.network.jwt.JwtDecoder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NetworkClient.apiUrl points the SDK's calls at the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ApiUrlSettingTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun `a token request reaches the stand-in through the setting and comes back parsed`() {
        val talvotix = sdk.create()
        var result: Result<String>? = null
        talvotix.getAuthManager().fetchAuthorizationToken { result = it }
        // The callback sets result later, so the server's record is read only after it is set.
        sdk.waitUntil("the token") { result != null }

        // single() fails the test if getToken arrived zero times or more than once.
        val request = sdk.server.requests("getToken").single()
        assertEquals(talvotix.getClientId(), request.get("clientId").asString)
        assertEquals("TalvotixTest", request.getAsJsonObject("application").get("name").asString)
        assertEquals(talvotix.getClientId(), JwtDecoder.decodePayload(result!!.getOrThrow()).issuer.clientId)
    }
}
