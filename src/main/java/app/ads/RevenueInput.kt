/*
 * Raw revenue report; amount, precision and currency may each be null.
 */
package app.ads

import java.math.BigDecimal

internal data class RevenueInput(
    val revenue: BigDecimal?,
    val precision: String?,
    val currency: String?
)
