/*
 * Gson model of a purchased product ID, read from the JSON "key" field.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class PurchasedItem {

	@SerializedName("key")
	lateinit var product: String
}
