/*
 * On a package-install broadcast, completes the LTO offers matching the new package, then passes
 * the package name to the campaign update handler.
 */
package app.campaign

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.utils.Logger
import lto.PromoPackageFilter

class PackageAddedReceiver(
    private val talvotix: Talvotix
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        // Reads the name from the scheme-specific part of the intent's data URI; with no intent or
        // no data, nothing happens.
        val pkgName = intent?.data?.encodedSchemeSpecificPart ?: return

        Logger.log("New package added: $pkgName")

        talvotix.ltoCampaignManager.completeOffers(PromoPackageFilter(pkgName))

        talvotix.campaignUpdateHandler.onNewPackageInstall(pkgName)
    }
}
