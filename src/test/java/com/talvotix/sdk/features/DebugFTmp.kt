package com.talvotix.sdk.features

import com.talvotix.sdk.TalvotixRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugFTmp {
    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun a1() = dbg("a1")
    @Test
    fun a2() = dbg("a2")

    fun dbg(n: String) {
        val t = sdk.createInitialized()
        System.err.println("DBG $n init values=" + t.features.values() + " stored=" + t.storedAppFeatures.values())
        val t2 = sdk.createLoaded()
        System.err.println("DBG $n loaded values=" + t2.features.values() + " stored=" + t2.storedAppFeatures.values())
    }
}
