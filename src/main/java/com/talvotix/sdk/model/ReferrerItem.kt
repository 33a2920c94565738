/*
 * Gson model of a referrer ID, read from the JSON "key" field.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class ReferrerItem {

	@SerializedName("key")
	lateinit var id: String
}
