/*
 * Event extended with a show-on-start flag, a priority launch flag, and activation limits per
 * global, session, day and period.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Trigger : Event() {

	@SerializedName("is_showing")
	var showOnStart = false

	/**
	 * Defaults to false when absent, while every limit below defaults to null.
	 */
	@SerializedName("is_priority_launch")
	var isPriorityLaunch: Boolean? = false

	@SerializedName("activation_global_limit")
	var activationGlobalLimit: Int? = null

	@SerializedName("activation_session_limit")
	var activationSessionLimit: Int? = null

	@SerializedName("activation_daily_limit")
	var activationDailyLimit: Int? = null

	@SerializedName("activation_period_limit")
	var activationPeriodLimit: Int? = null

	@SerializedName("activation_period")
	var activationPeriodInMinutes: Long? = null
}
