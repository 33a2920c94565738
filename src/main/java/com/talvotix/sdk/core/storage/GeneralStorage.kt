package com.talvotix.sdk.core.storage

import com.google.gson.reflect.TypeToken

/**
 * The anonymous TypeToken keeps the Map<String, Long> type that erasure would otherwise lose for
 * Gson.
 */
internal class GeneralStorage {

    //region TypeTokens for serialization purposes
    private val productsByDate = object : TypeToken<Map<String, Long>>() {}
    //endregion
}
