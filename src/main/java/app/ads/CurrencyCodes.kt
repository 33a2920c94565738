/*
 * The set is built once, when the object is first used, from the JVM's list of currencies.
 */
package app.ads

import java.util.Currency

/**
 * The upper-case ISO 4217 codes an ads revenue currency is checked against.
 */
internal object CurrencyCodes {
    val codes: Set<String> = Currency.getAvailableCurrencies().map { it.currencyCode }.toSet()
}
