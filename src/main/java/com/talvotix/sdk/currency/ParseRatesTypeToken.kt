/*
 * Gson type token for Map<String, String?>, whose values may be null.
 */
package com.talvotix.sdk.currency

import com.google.gson.reflect.TypeToken

class ParseRatesTypeToken : TypeToken<Map<String, String?>>()
