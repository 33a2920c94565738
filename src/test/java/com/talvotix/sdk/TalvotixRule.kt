/*
 * Gives each Robolectric test a fresh SDK environment as a JUnit rule. before() clears static
 * session state, starts a StandInServer on a free port, writes a copy of the test context with the
 * server's base URL filled in, and points the SDK's API and currency-rate URLs at it. after()
 * stops the server. create, createInitialized and createLoaded build Talvotix instances to
 * successively later stages, each calling the previous one and then waiting. All waiting goes
 * through waitUntil, which pumps the main looper between checks.
 */
package com.talvotix.sdk

import android.app.Application
import android.os.Looper
import app.session.SessionState
import app.session.SharedState
import com.google.gson.JsonObject
import com.talvotix.sdk.network.NetworkClient
import io.reactivex.subjects.BehaviorSubject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import currency.baseUrl as currencyRatesUrl

/**
 * Test support for the job tests under Robolectric, as a JUnit rule (`@get:Rule val sdk = TalvotixRule()`).
 * Before each test it clears the session state that an earlier test's Talvotix left in the process,
 * starts the stand-in server (stubs/server) with the test context and points the SDK's URL settings at
 * it; after the test it stops the server. Talvotix keeps no singleton: each create makes a new
 * instance on the test's application.
 */
class TalvotixRule : ExternalResource() {

    /**
     * This is set anew in every before(), and reading it before the first before() throws because
     * it is lateinit.
     */
    lateinit var server: StandInServer
        private set

    /**
     * It is read on each access, so it always returns the current test's application.
     */
    val app: Application
        get() = RuntimeEnvironment.getApplication()

    /** The default config asset is the test context; currency exchange is off unless a test copies it on. */
    val config = TalvotixConfig(
        applicationName = "TalvotixTest",
        defaultConfig = CONTEXT_ASSET,
        defaultCurrencyFile = RATES_ASSET,
        isSandbox = false,
    )

    override fun before() {
        resetSessionState()
        // The context file is created empty and handed to the server first, because its text needs
        // the server's base URL, which with port 0 is only known after start().
        val context = File.createTempFile("context", ".json").apply { deleteOnExit() }
        server = StandInServer(0, context, File(STAND_IN_DIR, "currency-rates.json"), File(STAND_IN_DIR, "files")).start()
        // The stored-feature URLs of the test context name the stand-in by a placeholder host.
        context.writeText(File(ASSETS_DIR, CONTEXT_ASSET).readText().replace(PLACEHOLDER, server.baseUrl()))
        // These are shared settings, so every Talvotix created afterwards in this test talks to
        // this server.
        NetworkClient.apiUrl = server.baseUrl()
        currencyRatesUrl = server.ratesUrl()
    }

    override fun after() {
        server.stop()
    }

    /**
     * config defaults to the rule's config, and tests pass config.copy(...) to change a single
     * setting.
     */
    fun create(config: TalvotixConfig = this.config): Talvotix = Talvotix.createInstance(app, config)

    /** Created, and initSdk has completed: the stored and default contexts are set. */
    fun createInitialized(config: TalvotixConfig = this.config): Talvotix {
        val talvotix = create(config)
        var initialized = false
        // The callback may run later, so the flag is polled through waitUntil.
        talvotix.initSdk { initialized = true }
        waitUntil("initSdk") { initialized }
        return talvotix
    }

    /** Initialized, and initialSetup has loaded the stand-in's context. */
    fun createLoaded(config: TalvotixConfig = this.config): Talvotix {
        val talvotix = createInitialized(config)
        var loaded = false
        // The subscription is made before initialSetup so the load's emission is not missed.
        talvotix.observeConfigLoaded().subscribe { loaded = true }
        talvotix.initialSetup()
        waitUntil("the context from the stand-in") { loaded }
        return talvotix
    }

    /** Runs the main looper's due tasks until the condition holds; the SDK's io and network work runs on other threads. */
    fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // If the condition already holds, this returns at once without idling the looper.
        while (!condition()) {
            // check throws IllegalStateException naming what was awaited once timeoutMillis has
            // passed, so a missing result fails the test instead of hanging it.
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Runs the tasks due on the main looper so callbacks posted there can change the
            // condition.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The result that a call with a result callback (saveState, restoreState) hands its callback. */
    fun await(call: ((Result<Boolean>) -> Unit) -> Unit): Result<Boolean> {
        var result: Result<Boolean>? = null
        // The call receives a callback that stores its result, and after waitUntil returns, result
        // is no longer null.
        call { result = it }
        waitUntil("the result") { result != null }
        return result!!
    }

    /** The events of this model that the stand-in received, once there are at least count. */
    fun awaitEvents(model: String, count: Int = 1): List<JsonObject> {
        // Returns all events of the model received so far, which can be more than count.
        waitUntil("$count $model event(s) at the stand-in") { server.events(model).size >= count }
        return server.events(model)
    }

    /** The params of the requests of this method that the stand-in received, once there are at least count. */
    fun awaitRequests(method: String, count: Int = 1): List<JsonObject> {
        waitUntil("$count $method request(s) at the stand-in") { server.requests(method).size >= count }
        return server.requests(method)
    }

    /**
     * Robolectric keeps static state between tests, so SessionState would stay started on an earlier
     * test's application and replay its last state and subscribers (an earlier Talvotix) to this test.
     */
    private fun resetSessionState() {
        // Both flags go back to false so the next Talvotix starts a session of its own instead of
        // finding one already started.
        SessionState.started.set(false)
        SharedState.sessionInitialized.set(false)
        SessionState.hasCustomSessionMergePauseTime = false
        // Both subjects are static BehaviorSubjects, and their private value and subscribers
        // fields are reset by reflection because the subject offers no public way to clear a value
        // or drop observers.
        listOf(SessionState.sessionStarted, SessionState.foreground).forEach { subject ->
            fun field(name: String) = BehaviorSubject::class.java.getDeclaredField(name).apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            (field("value").get(subject) as AtomicReference<Any?>).set(null)
            @Suppress("UNCHECKED_CAST")
            (field("subscribers").get(subject) as AtomicReference<Any?>).set(field("EMPTY").get(null))
        }
    }

    companion object {
        const val CONTEXT_ASSET = "test-context.json"
        const val RATES_ASSET = "test-currency-rates.json"
        /**
         * This is the host text in the context asset that before() replaces with the server's base
         * URL.
         */
        private const val PLACEHOLDER = "http://stand-in.invalid"
        /**
         * These are relative paths, resolved against the working directory of the test run.
         */
        private val ASSETS_DIR = File("src/test/assets")
        private val STAND_IN_DIR = File("src/test/stand-in")
    }
}
