/*
 * Starts an advertising id lookup through the action's fetcher, whatever Boolean arrives.
 */
package campaign

internal class AdsIdSavedHandler(
    private val refreshAction: AdsIdRefreshAction
) : (Boolean) -> Unit {

    override fun invoke(saved: Boolean) {
        refreshAction.fetcher.fetchAdvertisingId()
    }
}
