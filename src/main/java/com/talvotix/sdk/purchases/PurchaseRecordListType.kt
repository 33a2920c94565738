/*
 * Captures List<PurchaseRecord> as a runtime type for Gson list deserialization.
 */
package com.talvotix.sdk.purchases

import com.google.gson.reflect.TypeToken

internal class PurchaseRecordListType : TypeToken<List<PurchaseRecord>>()
