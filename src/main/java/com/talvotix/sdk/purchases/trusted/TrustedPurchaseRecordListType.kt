/*
 * Gives Gson the full List<TrustedPurchaseRecord> type, which a plain class literal loses to
 * erasure.
 */
package com.talvotix.sdk.purchases.trusted

import com.google.gson.reflect.TypeToken

class TrustedPurchaseRecordListType : TypeToken<List<TrustedPurchaseRecord>>() {
}
