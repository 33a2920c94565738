/*
 * Specializes FileCache with the fixed names purchases and trusted_records, adding nothing else.
 */
package app.purchases

import android.content.Context
import app.core.FileCache

class TrustedPurchaseRecordStorage(context: Context) : FileCache(context, "purchases", "trusted_records")
