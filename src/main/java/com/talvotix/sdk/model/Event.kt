/*
 * Holds one event's configuration as Gson maps it from JSON: positioning rules (global, session,
 * app version, daily and in-session), its parameters, and caps on how often it may trigger, in
 * total, per session, per day, within a period and by clicks. The reward and bonus caps have
 * private setters, so outside code can only read them while Gson still fills them through their
 * fields.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.EventParam

open class Event {
    /**
     * lateinit with no default, so reading id before Gson or a caller sets it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("id")
    lateinit var id: String

    @SerializedName("global")
    var global: Positioning? = null

    @SerializedName("session")
    var session: Positioning? = null

    @SerializedName("app_version")
    var version: Positioning? = null

    @SerializedName("daily")
    var daily: Positioning? = null

    @SerializedName("event_in_session")
    var eventInSession: SessionPositioning? = null

    @SerializedName("params")
    var params: List<EventParam>? = null

    @SerializedName("global_limit")
    var globalLimit: Int? = null

    @SerializedName("session_limit")
    var sessionLimit: Int? = null

    @SerializedName("daily_limit")
    var dailyLimit: Int? = null

    @SerializedName("period_limit")
    var periodLimit: Int? = null

    /**
     * Stored under the JSON key period, and the property name gives its unit as minutes.
     */
    @SerializedName("period")
    var periodInMinutes: Long? = null

    @SerializedName("global_click_limit")
    var globalClickLimit: Int? = null

    /**
     * This and the caps below have private setters, so only Gson or this class can assign them.
     */
    @SerializedName("global_rv_limit")
    var globalRewardLimit: Int? = null
        private set

    @SerializedName("session_rv_limit")
    var sessionRewardLimit: Int? = null
        private set

    @SerializedName("daily_rv_limit")
    var dailyRewardLimit: Int? = null
        private set

    @SerializedName("global_bonus_limit")
    var globalBonusLimit: Int? = null
        private set

    @SerializedName("session_bonus_limit")
    var sessionBonusLimit: Int? = null
        private set

    @SerializedName("daily_bonus_limit")
    var dailyBonusLimit: Int? = null
        private set
}
