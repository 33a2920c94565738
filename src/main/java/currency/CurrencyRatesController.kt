package currency

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.loadStringFromFile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.TreeMap

// Tests and the example point this at the stand-in server (stubs/server).
internal var baseUrl = "https://cdn.example/media/remote-constant/currency-rates.json"
internal const val FILENAME = "currency_rates"

/**
 * Provides currency conversion rates.
 *
 * Rates are read from an asset, a local cache or the server on the io scheduler.
 */
internal class CurrencyRatesController (
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val prefs: GeneralStorage,
    private val enabled: Boolean,
    private val assetName: String?) {

    /**
     * Keys compare case-insensitively, so "usd" and "USD" address the same rate.
     */
    val rates = TreeMap<String, Double>(String.CASE_INSENSITIVE_ORDER)
    /**
     * Filled only from the asset and kept apart from rates loaded from the cache or the server.
     */
    val customRates = TreeMap<String, Double>(String.CASE_INSENSITIVE_ORDER)
    /**
     * Lazy, so it is first touched inside the io callables and never at construction.
     */
    private val storage = lazy { RatesDatabase(context) }

    private fun readAssetRates(): Map<String, Double> {
        val content = assetName?.let { context.assets.loadStringFromFile(it) }

        return if (content != null) {
            parseRates(content)
        } else {
            emptyMap()
        }
    }

    private fun readCachedRates(): Map<String, Double> {
        val json = storage.value.load()

        // A null or empty cache gives an empty map, which the cached-rates load ignores.
        return if (json?.isNotEmpty() == true) {
            try {
                val type = object : TypeToken<Map<String, Double>>() {}.type
                JsonFacade.fromJson<Map<String, Double>>(json, type) ?: emptyMap()
            } catch (e: Exception) {
                Logger.logError("Can't parse currency rates: $json", e)
                emptyMap()
            }
        } else {
            emptyMap()
        }
    }

    private fun downloadRemoteRates(): Map<String, Double> {
        try {
            val etag = prefs.remoteRatesEtag ?: ""

            val request = Request.Builder()
                .url(baseUrl)
                .addHeader("If-None-Match", etag)
                .addHeader("Cache-Control", "no-store")
                .build()

            val response = httpClient.newCall(request).execute()

            // Not modified or failed: the answer is closed, and the empty result leaves the rates,
            // the cache and the ETag untouched.
            if (!response.isSuccessful) return response.use { emptyMap() }

            val body = response.body ?: return emptyMap()
            val remoteJson = body.byteStream().bufferedReader().use { it.readText() }

            val parsedRates = parseRates(remoteJson)

            // The cache is written before the ETag, so a failed save keeps the old ETag and the
            // next request downloads again.
            storage.value.save(parsedRates)
            prefs.remoteRatesEtag = response.header("ETag")

            return parsedRates
        } catch (e: Throwable) {
            Logger.logError("Error while download remote currency file.", e)
        }

        return emptyMap()
    }

    private fun parseRates(json: String): Map<String, Double> {
        return try {
            val type = object : TypeToken<Map<String, Double>>() {}.type
            JsonFacade.fromJson<Map<String, Double>>(json, type) ?: emptyMap()
        } catch (e: Exception) {
            Logger.logError("Can't parse currency rates: $json", e)
            emptyMap()
        }
    }

    /**
     * Loads the asset, cached and remote rates when exchange is enabled.
     */
    fun setup() {
        if (!enabled) return
        loadAssetRates()
        loadCachedRates()
        fetchRemoteRates()
    }

    /**
     * Asynchronously load rates from the configured asset.
     */
    fun loadAssetRates() {
        // With no asset configured, customRates keeps its current contents.
        if (assetName == null) return
        
        // The maps are plain TreeMaps, so every write happens on the main thread.
        Single.fromCallable { readAssetRates() }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess =  {
            customRates.clear()
            customRates.putAll(it)
        })
    }

    /**
     * Asynchronously load rates from cache. Ignored if rates are already loaded.
     */
    fun loadCachedRates() {
        Single.fromCallable { readCachedRates() }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess =  {
            if (it.any() && rates.isEmpty()) {
                rates.putAll(it)
            }
        })
    }

    /**
     * Asynchronously load rates from the server and save them to the cache.
     */
    fun fetchRemoteRates() {
        Single.fromCallable { downloadRemoteRates() }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess =  {
            if (it.any()) {
                // Replaces everything, so currencies absent from the response are dropped.
                rates.clear()
                rates.putAll(it)
            }
        })
    }
}
