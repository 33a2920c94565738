/*
 * A FileCache that CurrencyRatesController loads cached rates from and saves downloaded rates to.
 */
package currency

import android.content.Context
import app.core.FileCache

class RatesDatabase(context: Context) : FileCache(context, "rates", FILENAME)
