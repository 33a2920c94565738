/*
 * Builds and starts the SDK once per process in onCreate, before any activity exists, so
 * ExampleActivity can read talvotix. isConfigLoaded turns true inside the config-loaded
 * subscription, and ExampleRun polls it before opening the activity.
 */
package com.talvotix.example

import android.app.Application
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig

/**
 * The app's part at start: it creates the SDK with its bundled config asset, initializes it and
 * loads the server's context.
 */
class ExampleApplication : Application() {

    lateinit var talvotix: Talvotix
        private set

    /** True once the server's context is loaded, so event campaigns can be found. */
    var isConfigLoaded = false
        private set

    override fun onCreate() {
        super.onCreate()
        talvotix = Talvotix.createInstance(
            this,
            TalvotixConfig(
                applicationName = "Talvotix Example",
                defaultConfig = "example-context.json",
                isSandbox = false,
            )
        )
        talvotix.observeConfigLoaded().subscribe {
            isConfigLoaded = true
            log("context loaded from the server")
        }
        talvotix.initSdk { log("SDK initialized, client id ${talvotix.getClientId()}") }
        talvotix.initialSetup()
    }

    companion object {
        /**
         * Writes to standard output with an [example] prefix, so these lines appear in the run's
         * output.
         */
        fun log(message: String) = println("[example] $message")
    }
}
