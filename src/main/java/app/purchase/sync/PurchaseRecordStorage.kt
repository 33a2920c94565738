/*
 * Supplies the file cache through which PurchaseSyncManager loads and saves purchase records.
 */
package app.purchase.sync

import android.content.Context
import app.core.FileCache

internal class PurchaseRecordStorage(context: Context) :
    FileCache(context, "purchases", "purchase_records")
