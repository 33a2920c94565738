package campaign

/**
 * Function object that starts a new advertising id lookup on its fetcher.
 */
internal class AdsIdRefreshAction(val fetcher: AdvertisingIdFetcher) : () -> Unit {
    override fun invoke() {
        fetcher.fetchAdvertisingId()
    }
}
