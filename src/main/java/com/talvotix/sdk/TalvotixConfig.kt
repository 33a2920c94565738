package com.talvotix.sdk

/**
 * An Object encapsulating Talvotix Client Configuration
 */
data class TalvotixConfig(

  /**
   * The name of the application
   */
  val applicationName: String,

  /**
   * Default Talvotix config
   */
  val defaultConfig: String,

  /**
   * An application defined user identifier.
   */
  val userId: String? = null,

  /**
   * If true, currency exchange is enabled
   */
  val enableCurrencyExchange: Boolean = false,

  /**
   * Path of the default currency file, if any
   */
  val defaultCurrencyFile: String? = null,

  /**
   * use this path instead of the default path for the sync state.
   */
  val syncStateFilePath: String? = null,

  /**
   * Whether sandbox mode is enabled.
   */
  val isSandbox: Boolean
)
