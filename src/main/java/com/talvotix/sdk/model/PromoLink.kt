/*
 * Promo destination that is a plain URL rather than an app.
 */
package com.talvotix.sdk.model

data class PromoLink(val url: String) : PromoDestination()
