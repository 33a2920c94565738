/*
 * Captures Map<String, String> for Gson, keeping the generic types that erasure would otherwise
 * drop.
 */
package com.talvotix.sdk.features.stored

import com.google.gson.reflect.TypeToken

internal class LoadEtagsTypeToken : TypeToken<Map<String, String>>()
