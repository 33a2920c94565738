/*
 * Gson type token that captures the generic type Map<String, String>.
 */
package com.talvotix.sdk.currency

import com.google.gson.reflect.TypeToken

class LoadDataTypeToken : TypeToken<Map<String, String>>()
